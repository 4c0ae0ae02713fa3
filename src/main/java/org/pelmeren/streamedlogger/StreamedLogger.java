/*
 * Implements SLF4J's Logger for one module name. Every logging call goes through item(), which
 * drops events below the threshold fixed at construction, asks the config for the current stream
 * name and builds a StreamLogItem. process() then looks up the sink for that stream and has this
 * logger's Output format the item into it. Marker arguments are accepted but ignored.
 */
package org.pelmeren.streamedlogger;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.pelmeren.streamedlogger.api.Config;
import org.pelmeren.streamedlogger.api.Level;
import org.pelmeren.streamedlogger.api.LogItem;

public class StreamedLogger implements Logger
{
    /**
     * Shared with every logger from the same factory; supplies the threshold, the stream name per
     * call, the sink per stream and the streamed flag.
     */
    private final Config config;
    private final String module;
    /**
     * Each logger owns its own Output, so the synchronized format only serializes calls made
     * through this one logger, and two loggers can format at the same time.
     */
    private final Output output;
    /**
     * Read once in the constructor, so a later setLevel on the config affects only loggers created
     * after it; an existing logger keeps the threshold it started with.
     */
    private final Level level;

    public StreamedLogger(Config config,String module)
    {
        this.config = config;
        this.module = module;
        output = new Output(config.isStreamed());
        level = config.level(module);
    }

    public String getName() { return module; }

    /**
     * Error, warn and info always report true; debug and trace report whether this logger's
     * threshold lets them through.
     */
    @Override public boolean isErrorEnabled() { return true; }
    @Override public boolean isErrorEnabled(Marker m) { return true; }
    @Override public boolean isWarnEnabled() { return true; }
    @Override public boolean isWarnEnabled(Marker m) { return true; }
    @Override public boolean isInfoEnabled() { return true; }
    @Override public boolean isInfoEnabled(Marker m) { return true; }

    /**
     * Uses the same test as item(), so this answers exactly whether debug(...) calls will reach
     * the output.
     */
    @Override public boolean isDebugEnabled() { return !Level.DEBUG.isNotAsSeriousAs(level); }
    @Override public boolean isDebugEnabled(Marker m) { return !Level.DEBUG.isNotAsSeriousAs(level); }
    @Override public boolean isTraceEnabled() { return !Level.TRACE.isNotAsSeriousAs(level); }
    @Override public boolean isTraceEnabled(Marker m) { return !Level.TRACE.isNotAsSeriousAs(level); }

    /**
     * All five level families follow one pattern: the one- and two-argument forms wrap their
     * values into an array for item(), while the Object... form passes the caller's array through
     * as is.
     */
    @Override public void error(String msg) { process(item(Level.ERROR,null,msg)); }
    @Override public void error(String format,Object arg) { process(item(Level.ERROR,null,format,arg)); }
    @Override public void error(String format,Object first,Object second) { process(item(Level.ERROR,null,format,first,second)); }
    @Override public void error(String format,Object...args) { process(item(Level.ERROR,null,format,args)); }
    /**
     * With a Throwable the format gets no arguments, so StreamLogItem returns it without
     * placeholder substitution, and Output appends the stack trace.
     */
    @Override public void error(String format,Throwable t) { process(item(Level.ERROR,t,format)); }
    /**
     * The Marker is dropped; marker overloads log exactly like their unmarked twins.
     */
    @Override public void error(Marker m,String msg) { process(item(Level.ERROR,null,msg)); }
    @Override public void error(Marker m,String format,Object arg) { process(item(Level.ERROR,null,format,arg)); }
    @Override public void error(Marker m,String format,Object first,Object second) { process(item(Level.ERROR,null,format,first,second)); }
    @Override public void error(Marker m,String format,Object...args) { process(item(Level.ERROR,null,format,args)); }
    @Override public void error(Marker m,String format,Throwable t) { process(item(Level.ERROR,t,format)); }

    @Override public void warn(String msg) { process(item(Level.WARN,null,msg)); }
    @Override public void warn(String format,Object arg) { process(item(Level.WARN,null,format,arg)); }
    @Override public void warn(String format,Object first,Object second) { process(item(Level.WARN,null,format,first,second)); }
    @Override public void warn(String format,Object...args) { process(item(Level.WARN,null,format,args)); }
    @Override public void warn(String format,Throwable t) { process(item(Level.WARN,t,format)); }
    @Override public void warn(Marker m,String msg) { process(item(Level.WARN,null,msg)); }
    @Override public void warn(Marker m,String format,Object arg) { process(item(Level.WARN,null,format,arg)); }
    @Override public void warn(Marker m,String format,Object first,Object second) { process(item(Level.WARN,null,format,first,second)); }
    @Override public void warn(Marker m,String format,Object...args) { process(item(Level.WARN,null,format,args)); }
    @Override public void warn(Marker m,String format,Throwable t) { process(item(Level.WARN,t,format)); }

    @Override public void info(String msg) { process(item(Level.INFO,null,msg)); }
    @Override public void info(String format,Object arg) { process(item(Level.INFO,null,format,arg)); }
    @Override public void info(String format,Object first,Object second) { process(item(Level.INFO,null,format,first,second)); }
    @Override public void info(String format,Object...args) { process(item(Level.INFO,null,format,args)); }
    @Override public void info(String format,Throwable t) { process(item(Level.INFO,t,format)); }
    @Override public void info(Marker m,String msg) { process(item(Level.INFO,null,msg)); }
    @Override public void info(Marker m,String format,Object arg) { process(item(Level.INFO,null,format,arg)); }
    @Override public void info(Marker m,String format,Object first,Object second) { process(item(Level.INFO,null,format,first,second)); }
    @Override public void info(Marker m,String format,Object...args) { process(item(Level.INFO,null,format,args)); }
    @Override public void info(Marker m,String format,Throwable t) { process(item(Level.INFO,t,format)); }

    @Override public void debug(String msg) { process(item(Level.DEBUG,null,msg)); }
    @Override public void debug(String format,Object arg) { process(item(Level.DEBUG,null,format,arg)); }
    @Override public void debug(String format,Object first,Object second) { process(item(Level.DEBUG,null,format,first,second)); }
    @Override public void debug(String format,Object...args) { process(item(Level.DEBUG,null,format,args)); }
    @Override public void debug(String format,Throwable t) { process(item(Level.DEBUG,t,format)); }
    @Override public void debug(Marker m,String msg) { process(item(Level.DEBUG,null,msg)); }
    @Override public void debug(Marker m,String format,Object arg) { process(item(Level.DEBUG,null,format,arg)); }
    @Override public void debug(Marker m,String format,Object first,Object second) { process(item(Level.DEBUG,null,format,first,second)); }
    @Override public void debug(Marker m,String format,Object...args) { process(item(Level.DEBUG,null,format,args)); }
    @Override public void debug(Marker m,String format,Throwable t) { process(item(Level.DEBUG,t,format)); }

    @Override public void trace(String msg) { process(item(Level.TRACE,null,msg)); }
    @Override public void trace(String format,Object arg) { process(item(Level.TRACE,null,format,arg)); }
    @Override public void trace(String format,Object first,Object second) { process(item(Level.TRACE,null,format,first,second)); }
    @Override public void trace(String format,Object...args) { process(item(Level.TRACE,null,format,args)); }
    @Override public void trace(String format,Throwable t) { process(item(Level.TRACE,t,format)); }
    @Override public void trace(Marker m,String msg) { process(item(Level.TRACE,null,msg)); }
    @Override public void trace(Marker m,String format,Object arg) { process(item(Level.TRACE,null,format,arg)); }
    @Override public void trace(Marker m,String format,Object first,Object second) { process(item(Level.TRACE,null,format,first,second)); }
    @Override public void trace(Marker m,String format,Object...args) { process(item(Level.TRACE,null,format,args)); }
    @Override public void trace(Marker m,String format,Throwable t) { process(item(Level.TRACE,t,format)); }

    /**
     * Returns null for filtered levels, which process() treats as nothing to log. The threshold
     * check comes first, so suppressed calls never invoke the stream identifier or allocate an
     * item.
     */
    private LogItem item(Level level,Throwable t,String format,Object...args) {
        if (level.isNotAsSeriousAs(this.level)) return null;
        String stream = null;
        // The stream name is read on the logging thread at call time; any Throwable from the
        // identifier, including an Error, is swallowed and the item carries a null stream.
        try {
            stream = config.call();
        } catch (Throwable e) {
        }
        // Time and thread name are captured here, in StreamLogItem's constructor, on the caller's
        // thread.
        return new StreamLogItem(stream,module,level,t,format,args);
    }
    
    private void process(LogItem item) {
        // item() returns null for levels below this logger's threshold
        if (item == null) return;
        // The sink is chosen per item, so consecutive calls on one logger go to different sinks
        // when the stream name changes between them.
        Consumer<String> sink = config.streamSink(item.streamName());
        output.format(item, sink);
    }
}
