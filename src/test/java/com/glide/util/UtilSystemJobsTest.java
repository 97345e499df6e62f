/*
 * Checks four groups of utility behaviour against concrete inputs: refusing unsafe URLs, hosts,
 * class names and paths; reading headers and parameters from a servlet request; running shell
 * commands with exit codes, separate output streams, a timeout and a background mode; and writing,
 * reading, copying and streaming files. Each test method stands alone. The state they touch beyond
 * their own locals is the temporary folder fTmp, which commands and files write into, and the
 * global GlideProperties whitelist, which securityChecks sets and then empties again.
 */
package com.glide.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs U9, U10, U12, U13: security checks, servlet request helpers, OS commands, files.
 */
public class UtilSystemJobsTest {

	/**
	 * JUnit gives each test method a fresh temporary directory and removes it afterwards, so
	 * files() sees only what it writes itself there.
	 */
	@TempDir
	Path fTmp;

	/** U9: unsafe input, URLs, hosts, class names and paths are refused. */
	@Test
	public void securityChecks() throws Exception {
		// A javascript: scheme is insecure, while an https URL with a query string is not.
		assertTrue(SecurityUtils.isUrlInsecure("javascript:alert(1)"));
		assertFalse(SecurityUtils.isUrlInsecure("https://x.example/home.do?x=1"));
		assertEquals("&lt;script&gt;alert(1)&lt;/script&gt;", SecurityUtils.escapeScript("<script>alert(1)</script>"));
		// Scheme and host are stripped and the leading slash goes too, so only the relative path
		// home.do remains.
		assertEquals("home.do", SecurityUtils.enforceRelativeURL("http://evil.example/home.do"));
		// The whitelist is a global property, so it is emptied again right after the two checks to
		// keep it from reaching other tests.
		GlideProperties.set("glide.security.url.whitelist", "good.example");
		assertTrue(SecurityUtils.isURLWhiteListed("https://good.example/a"));
		assertFalse(SecurityUtils.isURLWhiteListed("https://bad.example/a"));
		GlideProperties.set("glide.security.url.whitelist", "");

		// Matching on the host ignores case: the mixed-case spelling is refused as well, and a
		// host not on the list passes without an exception.
		HostBlacklist bl = HostBlacklist.from(Arrays.asList("blocked.example"), null);
		assertThrows(SecurityException.class, () -> bl.validateURI(new URI("http://blocked.example/x", false)));
		assertThrows(SecurityException.class, () -> bl.validateURI(new URI("http://Blocked.Example/x", false)));
		bl.validateURI(new URI("http://fine.example/x", false));

		WhitelistedClassLoader wl = WhitelistedClassLoader.get();
		assertEquals(java.util.Date.class, wl.getClass("java.util.Date"));
		assertEquals(int[].class, wl.getClass("[I"));
		assertThrows(IllegalAccessException.class, () -> wl.getClass("java.io.File"));
		assertFalse(WhitelistedClassLoader.newInstance(Collections.emptySet()).isAllowed("java.util.HashMap"));

		// A plain relative path is accepted; a path whose .. steps climb above its start, an
		// absolute path and a bare .. each throw IllegalArgumentException.
		FileUtil.validatePath("logs/agent.log");
		assertThrows(IllegalArgumentException.class, () -> FileUtil.validatePath("logs/../../etc/passwd"));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.validatePath("/etc/passwd"));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.validatePath(".."));
	}

	/** U10: helpers on a servlet request. */
	@Test
	public void httpRequestHelpers() {
		// The proxy looks headers up in a HashMap, which is case-sensitive, so a helper sees a
		// header only when it asks with exactly this spelling.
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept-Encoding", "gzip, deflate");
		headers.put("user-agent", "Mozilla/5.0 Firefox/120.0");
		Map<String, String[]> params = new HashMap<>();
		params.put("user_password", new String[] { "pw" });
		params.put("name", new String[] { "n1" });
		// The handler answers five methods by name and returns null for every other call; a helper
		// calling a method with a primitive result, such as getContentLength, would get a
		// NullPointerException from the proxy when it unboxes that null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getHeader": return headers.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameterValues": return params.get(a[0]);
					case "getRemoteAddr": return "10.1.2.3";
					case "getProtocol": return "HTTP/1.1";
					default: return null;
					}
				});
		// gzip inside Accept-Encoding is enough for shouldZip to return true.
		assertTrue(HTTPUtil.shouldZip(req));
		// The dump lists one parameter per line, name before user_password, with the password
		// shown as eight asterisks; replaceAll folds whatever indentation the dump uses into two
		// spaces, so only names, values and their order are compared.
		assertEquals("\n  name=n1\n  user_password=********", HTTPUtil.dumpParameters(req).replaceAll("\n\\s+", "\n  "));
		assertEquals("10.1.2.3", HTTPUtil.getClientIP(req).toString());
		// The space in the file name is percent-encoded as %20 inside a filename* value tagged
		// utf-8.
		assertEquals("filename*=utf-8''a%20b.txt", HTTPUtil.getAttachmentFileName(req, "a b.txt"));
		// The *. pattern matches a host under corp.example but not a host in another domain.
		assertTrue(HTTPUtil.hostAddressMatch("sub.corp.example", "*.corp.example"));
		assertFalse(HTTPUtil.hostAddressMatch("www.example", "*.corp.example"));
	}

	/** U12: commands with output, errors and a timeout. */
	@Test
	public void commands() throws Exception {
		ProcessRunner pr = new ProcessRunner();
		// The command runs through a shell, so ; and 1>&2 work; exit code 3 is returned, and
		// stdout and stderr are captured apart.
		assertEquals(3, pr.runCommand("echo out; echo err 1>&2; exit 3"));
		assertEquals("out", pr.getOutput().trim());
		assertEquals("err", pr.getError().trim());
		ProcessRunner slow = new ProcessRunner();
		long t0 = System.currentTimeMillis();
		// With a one-second limit the sleep is cut short and 124 is returned; the ten-second bound
		// on elapsed time shows the full twenty seconds were not waited out.
		assertEquals(124, slow.runCommand("sleep 20", Duration.ofSeconds(1)));
		assertTrue(System.currentTimeMillis() - t0 < 10000);
		assertEquals("hi", new ShellCommand().runCommand("echo hi").trim());
		File bg = fTmp.resolve("bg.txt").toFile();
		ProcessRunner background = new ProcessRunner();
		// Without waiting, runCommand returns NO_RC at once; the loop then polls every 50 ms, up
		// to 100 times, about five seconds, for the file the command writes after half a second.
		background.setWaitFor(false);
		assertEquals(ProcessRunner.NO_RC, background.runCommand("sleep 0.5; echo done > " + bg.getPath()));
		for (int i = 0; i < 100 && !bg.exists(); i++)
			Thread.sleep(50);
		assertTrue(bg.exists(), "a command left to run in the background completes");
		// The pattern must accept a version with a two-digit middle part, such as 1.10.2.
		assertTrue(SystemUtil.JAVA_VERSION_EXTRACTOR.matcher("1.10.2").matches());
		assertTrue(SystemUtil.getJavaVersion() >= 17);
		// Rounding with rint leaves the value unchanged, so availableMemoryMB returns a whole
		// number.
		assertEquals(Math.rint(SystemUtil.availableMemoryMB()), SystemUtil.availableMemoryMB(), 0.0);
	}

	/** U13: files and the disk-backed FIFO. */
	@Test
	public void files() throws Exception {
		File f = fTmp.resolve("a.txt").toFile();
		FileUtil.writeFile(f, "line1\nline2\n");
		assertEquals("line1\nline2\n", FileUtil.readFile(f));
		for (int i = 0; i < 20; i++) // most random offsets fall in the first line
			assertTrue(Arrays.asList("line1", "line2").contains(FileUtil.getRandomLine(f)));
		File none = fTmp.resolve("empty.txt").toFile();
		FileUtil.writeFile(none, "");
		// An empty file gives null rather than an empty string; it is then deleted so that only
		// a.txt and b.txt stay for the count below.
		assertNull(FileUtil.getRandomLine(none));
		none.delete();
		File copy = fTmp.resolve("b.txt").toFile();
		// copyFile signals success with true, and readLines returns the copy's lines without their
		// line endings.
		assertTrue(FileUtil.copyFile(f, copy));
		assertEquals(Arrays.asList("line1", "line2"), FileUtil.readLines(copy));
		assertEquals(2, FileUtil.getFilesSortedByFilenameAsc(fTmp.toFile()).size());

		// A second argument of 64 is given here and 1000 bytes are written; all of them must read
		// back in the same order once the output stream is closed.
		DiskBackedFIFO fifo = new DiskBackedFIFO(fTmp.toFile(), 64);
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		try (OutputStream os = fifo.getOutputStream()) {
			os.write(data);
		}
		try (InputStream is = fifo.getInputStream()) {
			assertArrayEquals(data, is.readAllBytes());
		}
		DiskBackedFIFO empty = new DiskBackedFIFO(fTmp.toFile());
		empty.getOutputStream().close();
		// A FIFO closed with nothing written gives -1 on the first read, the end of stream, and
		// does not block.
		assertEquals(-1, empty.getInputStream().read());
	}
}
