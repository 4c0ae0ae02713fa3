/*
 * Reads logging settings from Properties: whether streams are used, a default level and levels per
 * module-name prefix, plus an optional callable that names the current stream. It is abstract, and
 * the factory creates it through a (Properties, Callable) constructor.
 */
package org.pelmeren.streamedlogger;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.pelmeren.streamedlogger.api.Config;
import org.pelmeren.streamedlogger.api.Level;

public abstract class StreamedLoggerConfig implements Config
{
    protected final boolean wantStreams;
    protected final Callable<String> streamIdentifier;
    protected Level defaultLevel;
    protected Map<String,Level> levels;
    
    public StreamedLoggerConfig(
        Properties props,    
        Callable<String> streamIdentifier)
    {
        levels = new TreeMap<String,Level>(new ReverseStringOrder());
        String wantStreams = props.getProperty("streamlogger.usestreams");
        // Any value but "false" in any letter case, and an absent property, turns streams on.
        this.wantStreams = !"false".equalsIgnoreCase(wantStreams);
        this.streamIdentifier = streamIdentifier;

        defaultLevel = Level.valueOf((String)props.getOrDefault("streamlogger.defaultLevel","INFO"));
        for (Map.Entry<Object,Object> entry : props.entrySet()) {
            String key = (String)entry.getKey();
            if (!key.startsWith("streamlogger.levelOf.")) continue;
            String value = (String)entry.getValue();
            // 21 is the length of "streamlogger.levelOf.", so "streamlogger.levelOf.org.db" sets
            // the level for prefix "org.db".
            levels.put(key.substring(21),Level.valueOf(value));
        }
    }
    
    @Override
    public Level level(String module) {
        // keys are in descending order, so the longest matching prefix is found first
        for (Map.Entry<String,Level> entry : levels.entrySet()) {
            
            String key = entry.getKey();
            // Keys are plain string prefixes, not dotted segments: key "org.d" also matches module
            // "org.db".
            if (module.startsWith(key))
                return entry.getValue();
        }
        return defaultLevel;
    }
    
    @Override public String call() throws Exception {
        // Without an identifier every item gets a null stream name.
        if (streamIdentifier == null) return null;
        return streamIdentifier.call();
    }
    public boolean isStreamed() { return wantStreams; }
    
    /**
     * Existing StreamedLogger instances keep the level they read when they were created.
     */
    public void setLevel(String logger,Level level) {
        levels.put(logger, level);
    }
}
