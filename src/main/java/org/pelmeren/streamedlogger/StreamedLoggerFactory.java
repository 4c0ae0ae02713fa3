/*
 * Builds the logger configuration from Properties, or from a properties file via init, and returns
 * a new StreamedLogger on each getLogger call. The config class is loaded by reflection from
 * "streamlogger.config" when set, otherwise the console config is used. Each successful
 * construction replaces the static binder, so the latest factory is the one the SLF4J binder hands
 * out.
 */
package org.pelmeren.streamedlogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.impl.StaticLoggerBinder;
import org.pelmeren.streamedlogger.api.Level;
import org.pelmeren.streamedlogger.impl.ConsoleStreamedLoggerConfig;

public class StreamedLoggerFactory implements ILoggerFactory
{
    /**
     * StaticLoggerBinder.getSingleton reads this and creates a console factory while it is still
     * null.
     */
    public static StaticLoggerBinder binder;
    private final StreamedLoggerConfig config;

    public StreamedLoggerFactory(
        Properties props,
        Callable<String> streamIdentifier)
    {
        String config = (String)props.get("streamlogger.config");
        try {
            if (config == null) 
                this.config = new ConsoleStreamedLoggerConfig(props,streamIdentifier);
            else {
                Class<?> clz = Class.forName(config);
                Constructor<?> ctor = clz.getConstructor(Properties.class,Callable.class);
                // The named class needs a public (Properties, Callable) constructor and must
                // extend StreamedLoggerConfig; any failure, a bad cast included, becomes the
                // RuntimeException below.
                this.config = (StreamedLoggerConfig)ctor.newInstance(props,streamIdentifier);
            }
            binder = new StaticLoggerBinder(this);
        } catch (Exception ex) {
            throw new RuntimeException("Could not configure logger",ex);
        }
        
        
    }
    
    public static StreamedLoggerFactory init(
        File config,
        Callable<String> streamIdentifier)
    throws IOException
    {
        Properties props = new Properties();
        // The reader is closed even if loading fails; the IOException goes to the caller.
        try (FileReader reader = new FileReader(config)) {
            props.load(reader);
        }
        return new StreamedLoggerFactory(props,streamIdentifier);
    }

    public static StreamedLoggerFactory init(
        Properties props,
        Callable<String> streamIdentifier)
    {
        return new StreamedLoggerFactory(props,streamIdentifier);
    }
    
    public StreamedLoggerConfig config() { return config; }

    @Override
    public Logger getLogger(String name)
    {
        // Nothing is cached: each call returns a distinct logger that reads its level now.
        return new StreamedLogger(config,name);
    }

    public void setLevel(String logger,Level level) {
        config.setLevel(logger, level);
    }
}
