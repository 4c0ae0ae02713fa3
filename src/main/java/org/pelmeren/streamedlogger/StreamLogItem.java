/*
 * Holds one log event. The constructor fixes the creation time and the name of the thread that
 * builds the item, so an item records the thread it is constructed on. The message text is
 * produced only when message() is called, using SLF4J placeholder substitution.
 */
package org.pelmeren.streamedlogger;

import java.util.Date;

import org.slf4j.helpers.MessageFormatter;
import org.pelmeren.streamedlogger.api.Level;
import org.pelmeren.streamedlogger.api.LogItem;

public class StreamLogItem implements LogItem
{
    private final Date when;
    private final String streamName;
    private final String module;
    private final Level level;
    private final String threadName;
    private final String format;
    private final Object[] args;
    private final Throwable t;
    
    public StreamLogItem(
        String streamName, 
        String module,
        Level level,
        Throwable t,
        String format,
        Object[] args)
    {
        this.streamName = streamName;
        when = new Date();
        this.module = module;
        this.level= level;
        threadName = Thread.currentThread().getName();
        this.format = format;
        this.args = args;
        this.t = t;

    }

    @Override public Date when() { return when; }
    @Override public String streamName() { return streamName; }
    @Override public String module() { return module; }
    @Override public Level level() { return level; }
    @Override public Throwable getThrowable() { return t; }
    @Override public String threadName() { return threadName; }
    /**
     * With no arguments the format is returned as written, so a literal "{}" stays; otherwise each
     * "{}" is filled in turn, e.g. "x={}" with [5] gives "x=5".
     */
    @Override public String message() {
        if (args != null && args.length > 0) 
            return MessageFormatter.arrayFormat(format,args).getMessage();
        else return format;
    }
}
