package org.rallavan.server.grizzly;

import org.rallavan.servlet.tda.TDAConfiguration;

/**
 * The per-request configuration of the Grizzly server; it carries nothing yet.
 */
public class GrizzlyTDAConfiguration implements TDAConfiguration {
}
