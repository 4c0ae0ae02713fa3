package org.slf4j.impl;

import java.util.Properties;

import org.slf4j.ILoggerFactory;
import org.pelmeren.streamedlogger.StreamedLoggerFactory;
import org.pelmeren.streamedlogger.api.Level;

/**
 * The binding of {@link LoggerFactory} class with an actual instance of
 * {@link ILoggerFactory} is performed using information returned by this class.
 */
public class StaticLoggerBinder
{
    private static Properties consoleProps = new Properties();
    private final StreamedLoggerFactory factory;
    
    public StaticLoggerBinder(StreamedLoggerFactory factory) { this.factory = factory; }

    /**
     * Builds a factory from an empty property set on first use. The factory constructor assigns
     * StreamedLoggerFactory.binder, and that binder is what gets returned.
     */
    public static StaticLoggerBinder getSingleton() { 
        if (StreamedLoggerFactory.binder == null) StreamedLoggerFactory.init(consoleProps, null);
        return StreamedLoggerFactory.binder; 
    }
  
    public String  getLoggerFactoryClassStr() { return StreamedLoggerFactory.class.getName(); }

    public ILoggerFactory getLoggerFactory() { return factory; }

    public static void setLevel(String logger,Level level) {
       getSingleton().factory.setLevel(logger, level);
    }
}
