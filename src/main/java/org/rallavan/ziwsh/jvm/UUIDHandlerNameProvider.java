/*
 * Names handlers with random UUID strings, so each name is unique in practice.
 */
package org.rallavan.ziwsh.jvm;

import java.util.UUID;

import org.rallavan.ziwsh.intf.HandlerNameProvider;

public class UUIDHandlerNameProvider implements HandlerNameProvider {
	@Override
	public String newName() {
		return UUID.randomUUID().toString();
	}
}
