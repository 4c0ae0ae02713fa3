package org.rallavan.servlet.tda;

@SuppressWarnings("restriction")
public interface JsonSender {
	void send(String json);

}
