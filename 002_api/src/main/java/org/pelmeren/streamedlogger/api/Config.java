/*
 * Logging settings contract that is also a Callable returning a String, with per-class level and
 * stream sink lookups.
 */
package org.pelmeren.streamedlogger.api;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public interface Config extends Callable<String>
{
	public boolean suppressAll();
	
	public boolean isStreamed();
	
	public Consumer<String> streamSink(String className);
	
	public Level level(String loggedClassName);
}
