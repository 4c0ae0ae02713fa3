// Stand-in for the FL runtime's description of one package in an application assembly.
package org.torsarix.jvm.assembly;

public interface PackageInfo {
}
