/*
 * Declares one operation that binds a string label to a thread.
 */
package org.pelmeren.streamedlogger.api;

public interface LabelBinder {
    void bindLabelToThread(String label);
}
