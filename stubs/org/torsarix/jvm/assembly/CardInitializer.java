// Stand-in for the FL runtime's card initializer, listed on a package and handed to the visitor.
package org.torsarix.jvm.assembly;

public interface CardInitializer {
}
