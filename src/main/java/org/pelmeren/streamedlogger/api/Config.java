/*
 * Contract for logger settings: whether output is split into streams, each stream's text sink, and
 * per-module level.
 */
package org.pelmeren.streamedlogger.api;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public interface Config extends Callable<String> {
    boolean isStreamed();

    Consumer<String> streamSink(String stream);

    Level level(String module);
}
