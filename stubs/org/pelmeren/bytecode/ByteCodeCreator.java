// Stand-in for the FL compiler's class generator: generate gives the bytes of an empty public
// class of the created name (extending Object), which a class loader can define.
package org.pelmeren.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ByteCodeCreator {
	private final String name;

	public ByteCodeCreator(String name) {
		this.name = name;
	}

	public String getCreatedName() {
		return name;
	}

	public byte[] generate() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(0xCAFEBABE);
		dos.writeShort(0);
		dos.writeShort(52);
		dos.writeShort(5); // constant pool: 1 this class, 2 its name, 3 super class, 4 its name
		dos.writeByte(7);
		dos.writeShort(2);
		dos.writeByte(1);
		dos.writeUTF(name.replace('.', '/'));
		dos.writeByte(7);
		dos.writeShort(4);
		dos.writeByte(1);
		dos.writeUTF("java/lang/Object");
		dos.writeShort(0x21); // public super
		dos.writeShort(1);
		dos.writeShort(3);
		dos.writeShort(0); // interfaces
		dos.writeShort(0); // fields
		dos.writeShort(0); // methods
		dos.writeShort(0); // attributes
		return baos.toByteArray();
	}
}
