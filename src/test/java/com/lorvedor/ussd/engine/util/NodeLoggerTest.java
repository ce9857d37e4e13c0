/*
 * Checks that NodeLogger writes each node's messages to log/<node>/trace.log, errors at ERROR
 * followed by their stack trace, and that logging still works with cfg/log4j.properties moved
 * away.
 */
package com.lorvedor.ussd.engine.util;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class NodeLoggerTest {

	@Test
	public void writesEachNodesTraceAndErrorsAtError() throws Exception {
		// A per-run id keeps lines left in the trace file by earlier runs from satisfying the
		// assertions.
		String id = "t" + System.nanoTime();
		NodeLogger.info("unit", "hello " + id);
		NodeLogger.error("unit", new IllegalStateException("boom " + id));
		String trace = new String(Files.readAllBytes(Paths.get("log/unit/trace.log")));
		assertTrue(trace, trace.contains("INFO  unit  - hello " + id));
		assertTrue(trace, trace.contains("ERROR unit  - boom " + id + "\njava.lang.IllegalStateException: boom " + id));
	}

	@Test
	public void aMissingConfigStillGivesALogger() throws Exception {
		Path cfg = Paths.get("cfg/log4j.properties"), away = Paths.get("target/log4j.properties.away");
		Files.move(cfg, away);
		try {
			NodeLogger.info("nocfg", "no config");
		} finally {
			Files.move(away, cfg);
		}
	}
}
