/*
 * Checks that a zip book named by a NewBookLoader.Parameter is extracted and shown, whether the
 * zip is a local file or a file name under the stub server's base URL. ZipViewer replaces the
 * viewer's start with cont.start(parameter) and moves the save directory into a temporary folder.
 * Each test sets the static parameter before calling Viewer.startAndLoad, so the order of those
 * two calls matters. Zips the server should offer are written into the "served" folder. Success is
 * judged by the shown URL: the extracted page under .tmpextractdir/book on success, default.html
 * on failure.
 */
package jp.co.mellerel.book.html.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

/** A zip book by parameter: an app that starts its viewer with HtmlBookViewController.start(Parameter). */
@RunWith(RobolectricTestRunner.class)
public class NewBookLoaderTest {
	/**
	 * The activity is created by Robolectric from its class, so its inputs are static. serve()
	 * sets saveDir before each test, and each test sets parameter before each start.
	 */
	public static class ZipViewer extends ViewerMain {
		static NewBookLoader.Parameter parameter;
		static String saveDir;

		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			s.SAVE_DIR = saveDir;
			return s;
		}

		@Override
		protected void startViewer() {
			// The book comes from the parameter rather than from the Setting, so the book in the
			// app's assets is not loaded.
			cont.start(parameter);
		}
	}

	/**
	 * The pages are p1 of type 0, old of type 0 with a limitdate that has already passed, and p2
	 * of type 1. The tests expect type 0 pages in pageList_tate and type 1 pages in pageList_yoko,
	 * and they expect old to be skipped.
	 */
	private static final String PAGES = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<book><pages>"
			+ "<page><path>p1</path><type>0</type></page>"
			+ "<page><path>old</path><type>0</type><limitdate>2011/01/01 00:00:00</limitdate></page>"
			+ "<page><path>p2</path><type>1</type></page>"
			+ "</pages></book>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BookServer server;
	private File served;

	@Before
	public void serve() throws Exception {
		// BookServer serves the files in this folder; the tests reach them through
		// server.baseUrl().
		served = tmp.newFolder("served");
		server = new BookServer(served, 0);
		ZipViewer.saveDir = tmp.newFolder("save").getAbsolutePath();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String extracted(ViewerMain activity, String page) {
		return "file://" + activity.getFileStreamPath(".tmpextractdir").getAbsolutePath() + "/book/" + page + "/index.html";
	}

	@Test
	public void localZipShowsItsPages() throws Exception {
		// Viewer.zip takes the target file, a password (null for none) and then pairs of entry
		// name and content.
		File zip = Viewer.zip(tmp.newFile("book.zip"), null, "book/pages.xml", PAGES, "book/p1/index.html", "1", "book/p2/index.html", "2");
		ZipViewer.parameter = new NewBookLoader.Parameter(null, zip.getAbsolutePath(), null, null);

		ViewerMain activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals(extracted(activity, "p1"), Viewer.shownUrl(activity));
		// p2 has type 1, so it is the first landscape page rather than a portrait one.
		assertEquals(extracted(activity, "p2"), ((InstanceState) activity.onRetainNonConfigurationInstance()).pageList_yoko.get(0).path());
	}

	@Test
	public void passwordOutsideEntriesAndExpiredItems() throws Exception {
		// The zip is password protected and holds an entry named "../outside.html" that points
		// above the extraction folder. The test checks that this file is not written into the
		// app's files directory.
		File zip = Viewer.zip(tmp.newFile("book.zip"), "secret", "book/pages.xml", PAGES, "book/p1/index.html", "1",
				"book/old/index.html", "old", "../outside.html", "x");
		ZipViewer.parameter = new NewBookLoader.Parameter(null, zip.getAbsolutePath(), "secret", null);

		ViewerMain activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals(extracted(activity, "p1"), Viewer.shownUrl(activity));
		// Only p1 remains in the portrait list: old is dropped by its limitdate, and p2 has type
		// 1.
		assertEquals("expired item skipped", 1, ((InstanceState) activity.onRetainNonConfigurationInstance()).pageList_tate.size());
		assertFalse(activity.getFileStreamPath("outside.html").exists());
	}

	@Test
	public void aFailedOrHaltedExtractionIsDoneAgainNextTime() throws Exception {
		Viewer.zip(new File(served, "book.zip"), "secret", "book/pages.xml", PAGES, "book/p1/index.html", "1");
		// With the wrong password extraction fails and the default page is shown. The second
		// start, with the right password, must extract the book again rather than treat the first
		// attempt as done.
		ZipViewer.parameter = new NewBookLoader.Parameter(server.baseUrl(), "book.zip", "wrong", null);
		ViewerMain activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals("file://" + activity.getFileStreamPath("default.html").getAbsolutePath(), Viewer.shownUrl(activity));
		ZipViewer.parameter = new NewBookLoader.Parameter(server.baseUrl(), "book.zip", "secret", null);
		activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals("after a wrong password", extracted(activity, "p1"), Viewer.shownUrl(activity));

		File zip = Viewer.zip(tmp.newFile("other.zip"), null, "book/pages.xml", PAGES, "book/p1/index.html", "1");
		ZipViewer.parameter = new NewBookLoader.Parameter(null, zip.getAbsolutePath(), null, null);
		// The loader is built directly and halted before load runs. The following start is still
		// expected to extract the book and show p1.
		NewBookLoader halted = new NewBookLoader(activity, ((ZipViewer) activity).createSetting());
		halted.halt();
		halted.load(ZipViewer.parameter);
		activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals("after a halt", extracted(activity, "p1"), Viewer.shownUrl(activity));
	}

	@Test
	public void aServerZipWithoutPagesIsNotKept() throws Exception {
		// This zip has no pages.xml. The default page is expected, and no copy of the zip may stay
		// in the save directory.
		Viewer.zip(new File(served, "book.zip"), null, "book/p1/index.html", "1");
		ZipViewer.parameter = new NewBookLoader.Parameter(server.baseUrl(), "book.zip", null, null);

		ViewerMain activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals("file://" + activity.getFileStreamPath("default.html").getAbsolutePath(), Viewer.shownUrl(activity));
		assertFalse(new File(ZipViewer.saveDir, "book.zip").exists());
	}

	@Test
	public void serverZipIsKeptWhileTheServerAnswersXml() throws Exception {
		File zip = Viewer.zip(new File(served, "book.zip"), null, "book/pages.xml", PAGES, "book/p1/index.html", "1");
		// The served zip's time is set 60000 ms, one minute, into the past before the first
		// download.
		zip.setLastModified(System.currentTimeMillis() - 60000);
		// The fourth argument is sent to the server as the Cookie header, which is checked below.
		ZipViewer.parameter = new NewBookLoader.Parameter(server.baseUrl(), "book.zip", null, "session=42");

		ViewerMain activity = Viewer.startAndLoad(ZipViewer.class);
		assertEquals(extracted(activity, "p1"), Viewer.shownUrl(activity));
		assertEquals("session=42", server.lastHeaders.getFirst("Cookie"));
		File local = new File(ZipViewer.saveDir, "book.zip");
		assertTrue(local.exists());
		// The marker is put into the extraction folder so the second start can show that the
		// folder was neither cleared nor extracted again.
		File marker = new File(activity.getFileStreamPath(".tmpextractdir"), "marker");
		assertTrue(marker.createNewFile());

		activity = Viewer.startAndLoad(ZipViewer.class);
		assertTrue("zip kept", local.exists());
		assertTrue("folder kept", marker.exists());
		assertEquals(extracted(activity, "p1"), Viewer.shownUrl(activity));
		// command:startDL reloads the book. The server has then been asked three times in total
		// over the two starts and the reload.
		Viewer.tapLink(Viewer.pageWebView(activity), "command:startDL");
		Viewer.load(activity);
		assertEquals("reloaded", 3, server.requested.size());
		assertEquals(extracted(activity, "p1"), Viewer.shownUrl(activity));
	}
}
