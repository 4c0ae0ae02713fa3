/*
 * Consumer that appends each string to a file, which FileWriter truncates when it opens it at
 * construction.
 */
package org.pelmeren.streamedlogger.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Consumer;

public class FileConsumer implements Consumer<String> {
    private final FileWriter out;

    public FileConsumer(File file) throws IOException {
        out = new FileWriter(file);
    }

    @Override
    public void accept(String t) {
        try {
            out.append(t);
            // Flushing after each append puts every entry on disk at once.
            out.flush();
        } catch (IOException ex) {
            // write failures are ignored
        }
    }

}
