/*
 * Configuration that writes each named stream to its own file under a root directory, with a
 * shared default.log as fallback. The constructor takes the root from the streamlogger.root
 * property, or the current directory when the property is absent. Only a given root is created if
 * missing and emptied of all its contents; the default file is then opened. streamSink caches one
 * FileConsumer per stream name so repeated lookups share a writer.
 */
package org.pelmeren.streamedlogger.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.pelmeren.streamedlogger.StreamedLoggerConfig;

public class FileStreamedLoggerConfig extends StreamedLoggerConfig {

    private File root;
    /**
     * Maps a stream name to its writer; a stream whose file failed to open maps to defaultFile, so
     * that open is not retried.
     */
    private Map<String, FileConsumer> open = new ConcurrentHashMap<>();
    private FileConsumer defaultFile;

    public FileStreamedLoggerConfig(Properties config, Callable<String> streamIdentifier) throws IOException {
        super(config, streamIdentifier);
        String root = config.getProperty("streamlogger.root");
        File tmp;
        if (root == null) {
            tmp = new File(".");
        } else {
            tmp = new File(root);
            assertCleanDirectory(tmp);
        }
        // Canonical form so every stream file resolves against one fixed absolute path.
        this.root = tmp.getCanonicalFile();
        defaultFile = new FileConsumer(new File(this.root, "default.log"));
    }

    @Override
    public synchronized Consumer<String> streamSink(String stream) {

        // default.log is excluded because opening a second writer on that file would truncate the
        // default log.
        if (wantStreams && stream != null && !stream.equals("default.log")) {
            if (open.containsKey(stream)) {
                return open.get(stream);
            } else {
                FileConsumer ret;
                try {
                    ret = new FileConsumer(new File(root, stream));
                } catch (Exception ex) {
                    // Any failure, for example a stream name whose parent directories do not
                    // exist, routes that stream to the default file.
                    ret = defaultFile;
                }
                open.put(stream, ret);
                return ret;
            }
        } else {
            return defaultFile;
        }
    }

    /**
     * Makes sure dir exists as a directory, then deletes everything below it but not dir itself;
     * it throws RuntimeException if creation or any deletion fails.
     */
    private void assertCleanDirectory(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("Cannot create directory " + dir);
            }
        } else {
            if (!dir.isDirectory()) {
                throw new RuntimeException("File '" + dir + "' is not a directory");
            }
        }
        FileFilter anyFile = new FileFilter() {
            @Override
            public boolean accept(File dir) {
                return true;
            }
        };
        Comparator<? super File> pathLengthComparator = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.getPath().length() > o2.getPath().length()) {
                    return -1;
                } else if (o1.getPath().length() == o2.getPath().length()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        };

        List<File> ret = new ArrayList<>();
        findRecursive(ret, anyFile, dir, dir, true);
        // Sorts longest paths first so that children are deleted before their parent, which must
        // be empty to delete: root/a/b.log sorts ahead of root/a because a child path always
        // extends its parent's path.
        Collections.sort(ret, pathLengthComparator);
        for (File f: ret) {
            if (!f.delete()) {
                throw new RuntimeException("Could not delete: " + f);
            }
        }
    }

    /**
     * Selects only directories, so findRecursive descends only into subdirectories.
     */
    static FileFilter isdirectory = new FileFilter() {
        @Override
        public boolean accept(File path) {
            return path.isDirectory();
        }
    };

    /**
     * Adds every entry of dir that matches the filter, then, when recurse is set, descends into
     * each subdirectory; under is passed along unchanged. A null listing adds nothing.
     */
    private static void findRecursive(List<File> ret, FileFilter filter, File under, File dir, boolean recurse)
    {
        File[] contents = dir.listFiles(filter);
        if (contents == null) {
            return;
        }
        for (File f: contents) {
            ret.add(f);
        }
        if (recurse) {
            File[] subdirs = dir.listFiles(isdirectory);
            for (File d: subdirs) {
                findRecursive(ret, filter, under, d, recurse);
            }
        }
    }
}
