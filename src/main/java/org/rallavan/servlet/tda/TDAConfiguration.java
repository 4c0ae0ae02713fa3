package org.rallavan.servlet.tda;

/**
 * The server's per-request configuration, handed to handlers whose constructor asks for it.
 */
public interface TDAConfiguration {
}
