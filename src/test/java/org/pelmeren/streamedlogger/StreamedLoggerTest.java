/*
 * Tests the streamed logger in two ways. The first test sends SLF4J calls through
 * StreamedLoggerFactory with a file config and checks levels and per-stream files. The second
 * checks that two threads sharing one Output each format their own times. The factory's binder is
 * saved first and put back after each test, so a test that changes it leaves no trace for the
 * others.
 */
package org.pelmeren.streamedlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.pelmeren.streamedlogger.api.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.StaticLoggerBinder;

public class StreamedLoggerTest {
	private final StaticLoggerBinder saved = StaticLoggerBinder.getSingleton();

	@After
	public void restoreBinder() {
		StreamedLoggerFactory.binder = saved;
	}

	@Test
	public void slf4jReachesTheStreamedLoggerWritingOneFilePerStreamAtTheLevelOfTheLongestPrefix() throws Exception {
		File root = new File(Files.createTempDirectory("logs").toFile(), "out");
		Properties props = new Properties();
		props.put("streamlogger.config", "org.pelmeren.streamedlogger.impl.FileStreamedLoggerConfig");
		props.put("streamlogger.root", root.getPath());
		props.put("streamlogger.defaultLevel", "WARN");
		// The longest matching prefix decides the level: com.x.y.Z gets DEBUG, com.x.Other gets
		// ERROR so its warn is dropped, and com.other falls back to the WARN default so its info
		// is dropped.
		props.put("streamlogger.levelOf.com.x", "ERROR");
		props.put("streamlogger.levelOf.com.x.y", "DEBUG");
		// The stream supplier reads this one-element array, so the test can switch streams
		// mid-run; a null stream sends lines to default.log.
		String[] stream = { "s1" };
		StreamedLoggerFactory.init(props, () -> stream[0]);

		Logger deep = LoggerFactory.getLogger("com.x.y.Z");
		assertTrue(deep instanceof StreamedLogger);
		deep.debug("debug {} {}", "is", "on");
		LoggerFactory.getLogger("com.x.Other").warn("not written");
		LoggerFactory.getLogger("com.other").info("not written");
		stream[0] = null;
		LoggerFactory.getLogger("com.other").warn("to default", new RuntimeException("boom"));

		String s1 = new String(Files.readAllBytes(new File(root, "s1").toPath()));
		assertTrue(s1, s1.matches("\\d{8}-\\d\\d:\\d\\d:\\d\\d\\.\\d{3}          com\\.x\\.y\\.Z/\\S+ DEBUG: debug is on\n"));
		String dflt = new String(Files.readAllBytes(new File(root, "default.log").toPath()));
		assertTrue(dflt, dflt.contains("         com.other/main WARN: to default\njava.lang.RuntimeException: boom"));
		// Only s1 and default.log exist, so the dropped lines created no file.
		assertEquals(2, root.list().length);
	}

	@Test
	public void twoThreadsFormattingThroughOneOutputEachGetTheirOwnGmtTime() throws Exception {
		Output out = new Output(true);
		StreamLogItem early = new StreamLogItem(null, "m", Level.INFO, null, "x", null), late = new StreamLogItem(null, "m", Level.INFO, null, "x", null);
		early.when().setTime(0);
		late.when().setTime(4102444799999L);
		AtomicInteger wrong = new AtomicInteger();
		// Each formatted line must begin with its own item's GMT time, and any line showing the
		// other thread's time is counted.
		Thread t = new Thread(() -> { for (int i = 0; i < 100000; i++) out.format(early, s -> { if (!s.startsWith("19700101-00:00:00.000 ")) wrong.incrementAndGet(); }); });
		t.start();
		for (int i = 0; i < 100000; i++)
			out.format(late, s -> { if (!s.startsWith("20991231-23:59:59.999 ")) wrong.incrementAndGet(); });
		t.join();
		assertEquals(0, wrong.get());
	}
}
