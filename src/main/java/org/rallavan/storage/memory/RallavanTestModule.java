package org.rallavan.storage.memory;

/**
 * The "rallavan" module of the FL test runner (ConfigureTests names it): the tests' data is kept
 * in this process's memory.
 */
public class RallavanTestModule extends MemoryTDAStorage {
}
