/*
 * Read-only view of one log entry: message, time, stream, module, level, throwable and thread
 * name.
 */
package org.pelmeren.streamedlogger.api;

import java.util.Date;

public interface LogItem {

    String message();

    Date when();

    String streamName();

    String module();

    Level level();

    Throwable getThrowable();

    String threadName();

}
