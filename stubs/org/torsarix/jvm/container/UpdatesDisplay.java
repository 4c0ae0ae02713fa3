// Stand-in for the FL runtime's card whose display can be updated (it cannot be had here); the
// project only hands it on.
package org.torsarix.jvm.container;

public interface UpdatesDisplay {
}
