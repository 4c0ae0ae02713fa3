/*
 * Configuration that sends every stream to standard output, with the instance itself serving as
 * the single shared sink.
 */
package org.pelmeren.streamedlogger.impl;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.pelmeren.streamedlogger.StreamedLoggerConfig;

public class ConsoleStreamedLoggerConfig extends StreamedLoggerConfig implements Consumer<String> {

    public ConsoleStreamedLoggerConfig(Properties config, Callable<String> streamIdentifier) {
        super(config, streamIdentifier);
    }

    @Override
    public Consumer<String> streamSink(String stream) {
        // Ignores the stream name, so all streams go through accept below.
        return this;
    }

    @Override
    public void accept(String t) {
        // Uses print, not println, so any line breaks must already be in the text.
        System.out.print(t);
    }

}
