package org.rallavan.ziwsh.jvm;

/**
 * Marks a class whose instances are data, sent by value.
 */
public interface IsData {
}
