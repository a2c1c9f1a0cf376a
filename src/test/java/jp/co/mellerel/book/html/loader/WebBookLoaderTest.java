/*
 * Checks books fetched item by item from the stub server when Setting.SERVER_DATA is on.
 * ServerViewer points BASE_URL at the server, names the table toc.xml and sets the zip password to
 * "pass". toc() writes that table and page() writes one zip per page into the folder the server
 * serves. Each test writes its files before starting the viewer, and extracted items land in the
 * app's files directory, where the test reads them back.
 */
package jp.co.mellerel.book.html.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.book.html.InstanceState;
import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.bookfair.bbb.Viewer;
import jp.co.mellerel.bookfair.bbb.ViewerMain;
import stubs.BookServer;

/** A book from the book server: an app whose Setting has SERVER_DATA. */
@RunWith(RobolectricTestRunner.class)
public class WebBookLoaderTest {
	public static class ServerViewer extends ViewerMain {
		/**
		 * Static because Robolectric builds the activity from its class. It is set in serve() and
		 * must be set again whenever a new server is started.
		 */
		static String baseUrl;

		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			s.SERVER_DATA = true;
			s.BASE_URL = baseUrl;
			s.XML_NAME = "toc.xml";
			s.ZIP_PASS = "pass";
			return s;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BookServer server;

	@Before
	public void serve() throws Exception {
		server = new BookServer(tmp.getRoot(), 0);
		ServerViewer.baseUrl = server.baseUrl();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Each argument is the inner XML of one page element. The whole table is rewritten on every
	 * call.
	 */
	private void toc(String... pages) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<book><pages>\n");
		for(String page : pages) xml.append("<page>").append(page).append("</page>\n");
		Files.write(new File(tmp.getRoot(), "toc.xml").toPath(), xml.append("</pages></book>\n").toString().getBytes("UTF-8"));
	}

	private void page(String name, String text) throws Exception {
		// For example, page("a", "A") writes a.zip with the entry a/index.html containing "A",
		// locked with the same password as ZIP_PASS.
		Viewer.zip(new File(tmp.getRoot(), name + ".zip"), "pass", name + "/index.html", text);
	}

	private static InstanceState state(ViewerMain activity) {
		return (InstanceState) activity.onRetainNonConfigurationInstance();
	}

	@Test
	public void firstRunDownloadsAndShowsTheBook() throws Exception {
		// x.zip is listed but never written, and the portrait list is expected to hold only a and
		// b. c, of type 1, goes to the landscape list, t of type thumb0 gives the portrait
		// thumbnail height 120, and lib of type common is extracted without becoming a page.
		toc("<path>a.zip</path><type>0</type>", "<path>x.zip</path><type>0</type><number>x</number>",
				"<path>b.zip</path><type>0</type>", "<path>c.zip</path><type>1</type>",
				"<path>t.zip</path><type>thumb0</type><height>120</height>", "<path>lib.zip</path><type>common</type>");
		page("a", "A");
		page("b", "B");
		page("c", "C");
		page("t", "T");
		// The entry "../outside.txt" points above the files directory, and the test checks that it
		// is not written there.
		Viewer.zip(new File(tmp.getRoot(), "lib.zip"), "pass", "lib/style.css", "p {}", "../outside.txt", "x");

		ViewerMain activity = Viewer.startAndLoad(ServerViewer.class);
		String files = activity.getFilesDir().getAbsolutePath();
		assertEquals("file://" + files + "/a/index.html", Viewer.shownUrl(activity));
		InstanceState state = state(activity);
		assertEquals(2, state.pageList_tate.size());
		assertEquals("file://" + files + "/c/index.html", state.pageList_yoko.get(0).path());
		assertEquals(120, state.thumbViewData_tate.height());
		assertEquals("A", new String(Files.readAllBytes(new File(files, "a/index.html").toPath())));
		assertTrue(new File(files, "lib/style.css").exists());
		assertFalse(new File(files, "../outside.txt").exists());
	}

	@Test
	public void updatedItemsAreFetchedAgainAndExpiredOnesRemoved() throws Exception {
		toc("<path>a.zip</path><type>0</type><updatedate>2010/01/01 00:00:00</updatedate>", "<path>b.zip</path><type>0</type>");
		page("a", "A");
		page("b", "B");
		ViewerMain first = Viewer.startAndLoad(ServerViewer.class);
		File a = first.getFileStreamPath("a");
		File b = first.getFileStreamPath("b");

		page("a", "A2");
		// a.zip changes on the server, but the local folder is newer than a's updatedate, so the
		// first content is expected to stay.
		Viewer.startAndLoad(ServerViewer.class);
		assertEquals("copy newer than updatedate", "A", new String(Files.readAllBytes(new File(a, "index.html").toPath())));
		// Moves the local folder's time to before a's updatedate, so the next run must download a
		// again.
		a.setLastModified(946684800000L); // 2000/01/01
		// b now carries a limitdate that has passed. The run is expected to delete b's folder and
		// leave one page.
		toc("<path>a.zip</path><type>0</type><updatedate>2010/01/01 00:00:00</updatedate>",
				"<path>b.zip</path><type>0</type><limitdate>2011/01/01 00:00:00</limitdate>");
		ViewerMain activity = Viewer.startAndLoad(ServerViewer.class);
		assertEquals("A2", new String(Files.readAllBytes(new File(a, "index.html").toPath())));
		assertFalse(b.exists());
		assertEquals(1, state(activity).pageList_tate.size());
	}

	@Test
	public void anItemThatFailsToExtractIsFetchedAgain() throws Exception {
		toc("<path>a.zip</path><type>0</type>");
		// This zip is locked with a password other than ZIP_PASS, so extraction fails and the
		// default page is shown. The next run must fetch a again instead of taking it as cached.
		Viewer.zip(new File(tmp.getRoot(), "a.zip"), "other", "a/index.html", "A");
		ViewerMain activity = Viewer.startAndLoad(ServerViewer.class);
		assertEquals("file://" + activity.getFileStreamPath("default.html").getAbsolutePath(), Viewer.shownUrl(activity));

		page("a", "A");
		activity = Viewer.startAndLoad(ServerViewer.class);
		assertEquals("A", new String(Files.readAllBytes(new File(activity.getFilesDir(), "a/index.html").toPath())));
	}

	@Test
	public void offlineTheCachedItemsShowElseTheDefaultPage() throws Exception {
		toc("<path>a.zip</path><type>0</type>", "<path>b.zip</path><type>0</type>");
		page("a", "A");
		// The server is down before anything has been cached, so only the default page can be
		// shown.
		server.stop();
		ViewerMain activity = Viewer.startAndLoad(ServerViewer.class);
		assertEquals("file://" + activity.getFileStreamPath("default.html").getAbsolutePath(), Viewer.shownUrl(activity));

		// A new server may answer on a different address, so baseUrl is set again before the next
		// start.
		server = new BookServer(tmp.getRoot(), 0);
		ServerViewer.baseUrl = server.baseUrl();
		Viewer.startAndLoad(ServerViewer.class);
		server.stop();
		// b.zip was never written, so only a was cached. Offline, the cached a is shown and the
		// list holds one page.
		activity = Viewer.startAndLoad(ServerViewer.class);
		assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/a/index.html", Viewer.shownUrl(activity));
		assertEquals(1, state(activity).pageList_tate.size());
	}
}
