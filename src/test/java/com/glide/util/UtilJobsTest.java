/*
 * Checks configuration, logging and string helpers against files in a per-test temporary directory
 * and against static state. The configuration test points glide.home at that directory and
 * reloads, so later GlideProperties calls read its properties file; a GlideProperty view then sees
 * a later set and notifies its listener. The logging test attaches listeners, a gate, a file
 * handler and a java.util.logging handler to static loggers, and removes the listeners and the
 * handler before its assertions, so the order of add, log and remove calls matters.
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.glide.logging.LogMessage;
import com.glide.logging.MemoryLogger;

/**
 * Jobs U1-U3: configuration, logging, string helpers.
 */
public class UtilJobsTest {

	@TempDir
	Path fTmp;

	/** U1: configuration from a glide.home, typed views with listeners, the denylist, a rewritten file. */
	@Test
	public void configuration() throws Exception {
		// The file goes to properties/glide.properties under the directory that becomes
		// glide.home, and it is written before reload.
		Path props = Files.createDirectories(fTmp.resolve("properties"));
		Files.write(props.resolve("glide.properties"),
				Arrays.asList("u1.name=first", "u1.count=7", "glide.properties.blacklist=u1.secret", "u1.secret=s"));
		GlideProperties.set("glide.home", fTmp.toString());
		GlideProperties.reload();
		assertEquals("first", GlideProperties.get("u1.name"));
		// getInt parses the stored text "7"; the 0 is the fallback.
		assertEquals(7, GlideProperties.getInt("u1.count", 0));
		GlideProperty count = new GlideProperty("u1.count", 0);
		List<String> seen = new ArrayList<>();
		// The listener receives the name, the old value and the new value; setting "9" gives
		// exactly one call, recorded as "u1.count:7>9".
		count.registerListener((n, o, v) -> seen.add(n + ":" + o + ">" + v));
		GlideProperties.set("u1.count", "9");
		assertEquals(9, count.getInt());
		assertEquals(Arrays.asList("u1.count:7>9"), seen);
		// A key named in glide.properties.blacklist can still be read from Java, but getFromJS
		// returns null for it.
		assertEquals("s", GlideProperties.get("u1.secret"));
		assertNull(GlideProperties.getFromJS("u1.secret"));

		File f = props.resolve("glide.properties").toFile();
		// The writer keeps the changed key on its own line, drops the deleted key's line and
		// appends the new key after a blank line, as the expected line list shows.
		GlidePropertiesWriter w = new GlidePropertiesWriter(f);
		w.setProperty("u1.name", "second");
		w.deleteProperty("u1.secret");
		w.setProperty("u1.new", "x");
		w.save();
		assertEquals(Arrays.asList("u1.name=second", "u1.count=7", "glide.properties.blacklist=u1.secret", "", "u1.new=x"),
				Files.readAllLines(f.toPath()));
	}

	/** U2: listeners, gates, a file log, counted events and the stack text of a warning. */
	@Test
	public void logging() throws Exception {
		List<String> heard = new ArrayList<>();
		ILogInfoListener info = heard::add;
		ILogErrorListener err = new ILogErrorListener() {
			// substring(0, 6) keeps the first six characters; "u2 bad" is exactly six long, so the
			// listener records "E u2 bad".
			public void logErrorMessage(String m) { heard.add("E " + m.substring(0, 6)); }
			public void logErrorMessage(String m, Throwable t) { heard.add("E2 " + m); }
		};
		Log.addInfoListener(info);
		Log.addErrorListener(err);
		boolean[] closed = { false };
		// The one-element array lets the gate lambda see later changes; while closed[0] is true,
		// "u2 gated" is dropped and never reaches the listener.
		Log.addLogGate(() -> closed[0]);
		Log.info("u2 one");
		closed[0] = true;
		Log.info("u2 gated");
		closed[0] = false;
		Log.error("u2 bad");
		Log.removeInfoListener(info);
		Log.removeErrorListener(err);
		assertEquals(Arrays.asList("u2 one", "E u2 bad"), heard);

		File logFile = fTmp.resolve("u2.log").toFile();
		// The handler is activated twice with deActivate in between, and both messages must be in
		// the file, so reactivating appends rather than truncates.
		LogFileHandler fh = new LogFileHandler(logFile.getPath());
		assertTrue(fh.activate());
		Log.info("u2 to file");
		fh.deActivate();
		assertTrue(fh.activate());
		Log.info("u2 again");
		fh.deActivate();
		String logged = new String(Files.readAllBytes(logFile.toPath()));
		assertTrue(logged.contains("u2 to file") && logged.contains("u2 again"), logged);

		MemoryLogger mem = new MemoryLogger();
		// With THRESHOLD(3) and seven identical events, the memory logger ends up with exactly
		// three messages.
		EventCountingLogger ecl = new EventCountingLogger("u2:THRESHOLD(3)", mem);
		for (int i = 0; i < 7; i++)
			ecl.info("k", "event");
		assertEquals(3, mem.getLogMessages().size());

		List<String> records = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { records.add(new java.util.logging.SimpleFormatter().formatMessage(r)); }
			public void flush() { }
			public void close() { }
		};
		// Attaching to the "glide" logger exposes the output of Log.warn, DebugLogger and
		// ContextLogger; formatMessage fills in parameters without the SimpleFormatter line
		// layout.
		Logger.getLogger("glide").addHandler(h);
		Log.warn(new IllegalStateException("u2 warn"));
		// The warning's text must include a stack frame from this test class.
		assertTrue(records.get(records.size() - 1).contains("UtilJobsTest"), records.toString());
		// With glide.rest.debug set to true, the debug line has {0} replaced by 5 and carries the
		// prefix "REST API - U2 : ".
		GlideProperties.set("glide.rest.debug", "true");
		DebugLogger.getLogger(DebugLogProperty.REST_DEBUG_PROPERTY, "U2").debug("u2 debug {0}", 5);
		ContextLogger cl = ContextLogger.getLogger("u2");
		// The debug record must end up second to last, so the two identical cl.log calls together
		// add exactly one record.
		cl.addFilter("+UtilJobsTest");
		cl.start(1);
		cl.log("u2 ctx");
		cl.log("u2 ctx");
		Logger.getLogger("glide").removeHandler(h);
		assertTrue(records.get(records.size() - 2).endsWith("REST API - U2 : u2 debug 5"), records.toString());
		assertTrue(records.get(records.size() - 1).contains("ContextLogger u2: u2 ctx; context:"), records.toString());

		// There is no assertion here: the sequence stop, start, suspend, resume, resume passes as
		// long as nothing throws.
		StopWatch sw = new StopWatch();
		sw.stop();
		sw.start(); // restarts a stopped watch, which suspend then needs
		sw.suspend();
		sw.resume();
		sw.resume();
	}

	/** U3: string, template, HTML, URL and CSV helpers. */
	@Test
	public void strings() throws Exception {
		// split trims the space after each comma, so "a, b,c" joins as "a|b|c".
		assertEquals("a|b|c", StringUtil.join(StringUtil.split("a, b,c"), "|"));
		// Arguments after the template come in name, value pairs; the int 3 is rendered as "3".
		ParamString ps = new ParamString("Hi ${user}, ${n} new", "user", "ann", "n", 3);
		assertEquals("Hi ann, 3 new", ps.resolve());
		assertEquals("a\\.b\\*", RegexUtil.escapeRegex("a.b*"));
		assertEquals("&lt;b&gt;x&lt;/b&gt; &amp;", StringUtil.escapeHTML("<b>x</b> &"));
		// Angle brackets are escaped, while "see [c" comes back unchanged on the next line.
		assertEquals("x &lt;y&gt;", StringUtil.getHTMLValue("x <y>"));
		assertEquals("see [c", StringUtil.getHTMLValue("see [c"));
		// The empty y parameter is dropped from toString, and the space decoded from %20 is
		// written back as "+".
		GlideURL url = new GlideURL("home.do?x=a%20b&y=");
		assertEquals("a b", url.get("x"));
		assertEquals("home.do?x=a+b", url.toString());
		assertEquals(Arrays.asList("1", "2", "3"), CsvUtil.toStringList("1,2,3"));
		assertEquals("1,2", CsvUtil.toCsv(Arrays.asList("1", "2")));
		assertEquals("x", CsvUtil.fromCsv("a\n1,x", true, ",").get(0).get("1"));
		// The separator is a regular expression, so "|" is passed escaped.
		assertEquals("a|c", CsvUtil.removeIfExists("a|b|c", "\\|", "b"));
		// 255 becomes lowercase hex padded with zeros to width 4.
		assertEquals("00ff", StringUtil.hexFormat(255, 4));
	}
}
