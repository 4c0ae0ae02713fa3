/*
 * Renders one LogItem as text and passes it to a sink: GMT timestamp, module name fitted to 18
 * columns, thread name, level, message, a newline, then any stack trace. When streams are off, the
 * item's stream name, if set, is put in front.
 */
package org.pelmeren.streamedlogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.pelmeren.streamedlogger.api.LogItem;

public class Output
{
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
    private static final int maxNameLength=18;
    private boolean isStreamed;
    
    public Output(boolean isStreamed) {
        this.isStreamed = isStreamed;
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    // One logger is used by many threads, and the SimpleDateFormat is not safe to share.
    public synchronized void format(LogItem item,Consumer<String> sink) {
        
        
        String name=item.module();
        // Padding with 17 spaces makes every name at least 18 long, so the substring is in range;
        // "db" ends as 16 spaces plus "db", while a 25-character name keeps only its last 18.
        if (name.length()<maxNameLength) name = "                 "+name;
        name=name.substring(name.length()-maxNameLength);
        String exInfo = "";
        Throwable ex = item.getThrowable();
        if (ex != null) {
            StringWriter ew = new StringWriter();
            PrintWriter w=new PrintWriter(ew);
            ex.printStackTrace(w);
            exInfo = ew.toString();
        }
        String msg = sdf.format(item.when())+" "+name+
                        "/"+item.threadName()+" "+
                        item.level()+": "+item.message()+"\n"+
                        exInfo;
        if (!isStreamed) {
            String stream = item.streamName();
            if (stream != null) msg=stream+" "+msg;
        }
        sink.accept(msg);
    }
}
