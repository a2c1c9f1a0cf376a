/*
 * Tests Downloader against a local BookServer that serves a 50,000-byte book.zip from a temporary
 * folder. It covers saving to a file path, to an internal app file and into memory, and sending
 * credentials, a user agent and a cookie. It also covers failure on a 404, on a halted downloader
 * and on a connection broken mid-body. Downloads finish asynchronously, so each test waits on the
 * Result latch before reading its fields. serve runs before each test and stop after it, so every
 * test gets its own server on a free port.
 */
package jp.co.mellerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private final byte[] body = new byte[50000];
	private BookServer server;

	/** The outcome of one download. */
	private static class Result implements Downloader.Listener {
		/**
		 * downloadDidFinish counts this down once, and download blocks on it for up to 10 seconds.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		boolean success;
		byte[] data;
		/**
		 * Only the last reported value is kept, so the tests check the final progress.
		 */
		double progress;

		public void downloadDidFinish(String url, boolean success, byte[] data, String savePath) {
			this.success = success;
			this.data = data;
			done.countDown();
		}

		public void downloadProgress(double loaded) {
			progress = loaded;
		}
	}

	@Before
	public void serve() throws Exception {
		// The cast wraps, so the body repeats the bytes 0 to 255 and a misplaced or dropped byte
		// breaks the comparisons.
		for(int i = 0; i < body.length; i++) body[i] = (byte) i;
		Files.write(new File(tmp.getRoot(), "book.zip").toPath(), body);
		server = new BookServer(tmp.getRoot(), 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * baseUrl ends in "?p=", so the name selects the served file. A null savePath keeps the data
	 * in memory, and local true writes to an internal file resolved through getFileStreamPath. The
	 * assertion fails if nothing finishes within 10 seconds.
	 */
	private Result download(Downloader dl, String name, String savePath, boolean local) throws Exception {
		Result result = new Result();
		dl.download(server.baseUrl() + name, savePath, local, result);
		assertTrue(result.done.await(10, TimeUnit.SECONDS));
		return result;
	}

	@Test
	public void downloadsIntoAFileAnInternalFileAndMemory() throws Exception {
		Downloader dl = new Downloader(context);
		File file = new File(tmp.getRoot(), "saved/book.zip");

		Result result = download(dl, "book.zip", file.getPath(), false);
		assertTrue(result.success);
		// A full download of a known-length body must end at exactly 1.0.
		assertEquals(1.0, result.progress, 0);
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		// With local true, the bare name "book.zip" lands in the app's files folder, as the next
		// line reads it back.
		assertTrue(download(dl, "book.zip", "book.zip", true).success);
		assertArrayEquals(body, Files.readAllBytes(context.getFileStreamPath("book.zip").toPath()));
		assertArrayEquals(body, download(dl, "book.zip", null, false).data);
	}

	@Test
	public void sendsBasicAuthenticationUserAgentAndCookie() throws Exception {
		// From here on the server answers 401 to any request whose Authorization header differs
		// from the one built from these credentials.
		server.requireLogin("reader", "secret");
		Downloader dl = new Downloader(context, "reader", "secret");
		dl.setUserAgent("BookFair/1.0");
		dl.setCookie("session=42");

		assertTrue(download(dl, "book.zip", null, false).success);
		assertEquals("BookFair/1.0", server.lastHeaders.getFirst("User-Agent"));
		assertEquals("session=42", server.lastHeaders.getFirst("Cookie"));
		// This value must equal what requireLogin built; a mismatch would already have failed the
		// download with 401.
		assertEquals("Basic cmVhZGVyOnNlY3JldA==", server.lastHeaders.getFirst("Authorization"));
	}

	@Test
	public void aDownloadBrokenOffLeavesNoFile() throws Exception {
		// A raw loopback socket with a backlog of 1 is used because a broken chunked body has to
		// be written by hand.
		final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket s = socket.accept();
					s.getInputStream().read(new byte[4096]);
					// a chunked answer, without length, whose second chunk comes later and is broken
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes("UTF-8"));
					s.getOutputStream().flush();
					// The pause lets the Downloader take the first 10-byte chunk (size "a" in hex)
					// before the bad part arrives.
					Thread.sleep(300);
					// "zz" is not a valid hex chunk size, and the close right after it cuts the
					// stream.
					s.getOutputStream().write("zz\r\n".getBytes("UTF-8"));
					s.close();
				} catch(Exception e) {
				}
			}
		}.start();
		File file = new File(tmp.getRoot(), "saved/book.zip");
		Result result = new Result();
		new Downloader(context).download("http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/book.zip", file.getPath(), false, result);
		assertTrue(result.done.await(10, TimeUnit.SECONDS));
		socket.close();

		assertFalse(result.success);
		// A download broken off must remove the partly written file.
		assertFalse(file.exists());
		// Without a Content-Length no ratio can be computed; the test only requires the reported
		// progress never to go negative.
		assertFalse("progress without a length", result.progress < 0);
	}

	@Test
	public void missingOrHaltedDownloadsFail() throws Exception {
		Downloader dl = new Downloader(context);
		File file = new File(tmp.getRoot(), "saved/book.zip");

		// BookServer answers 404 for a file absent from its folder.
		assertFalse(download(dl, "missing.zip", null, false).success);
		// After halt, each later download in this test fails and leaves no file, both for a path
		// and for an internal file.
		dl.halt();
		assertFalse(download(dl, "book.zip", file.getPath(), false).success);
		assertFalse(file.exists());
		assertFalse(download(dl, "book.zip", "book.zip", true).success);
		assertFalse("internal file removed", context.getFileStreamPath("book.zip").exists());
	}
}
