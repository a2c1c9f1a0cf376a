/*
 * Checks ViewerMain's start-up on the bundled book. Page 1 must be shown, and the retained
 * InstanceState must hold the page lists, thumbnail data and page number read from the assets. A
 * page list XML that cannot be found must still end the load. Viewer.start drives the lifecycle
 * and settles the main looper before any assertion runs.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.book.html.InstanceState;
import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.loader.BookLoader;
import jp.co.mellerel.util.LoadingView;

@RunWith(RobolectricTestRunner.class)
public class ViewerMainTest {
	/**
	 * Overrides createSetting so XML_NAME names a page list absent from the assets, which makes
	 * the load fail.
	 */
	public static class NoPageList extends ViewerMain {
		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			s.XML_NAME = "missing.xml";
			return s;
		}
	}

	@Test
	public void opensTheBundledBookOnPage1() {
		ViewerMain activity = Viewer.start();

		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		// The retained instance is read here to see the state the activity would carry across a
		// configuration change; pageNumber is zero-based, so 0 is the page 1 shown above.
		InstanceState state = (InstanceState) activity.onRetainNonConfigurationInstance();
		assertEquals(0, state.pageNumber);
		assertEquals(3, state.pageList_tate.size());
		assertEquals("file:///android_asset/p3/index.html", state.pageList_tate.get(2).path());
		assertEquals(2, state.pageList_yoko.size());
		assertEquals("file:///android_asset/thumbs/index.html", state.thumbViewData_tate.path());
		assertEquals(160, state.thumbViewData_yoko.height());
		// only the page views' own loading view is left
		assertEquals(1, Viewer.find(activity.getWindow().getDecorView(), LoadingView.class).size());
		assertTrue(activity.getFileStreamPath("default.html").exists());
		assertTrue(activity.getFileStreamPath("help.html").exists());
	}

	@Test
	public void aMissingPageListEndsTheLoadWithoutPages() {
		ViewerMain activity = Viewer.start(NoPageList.class).get();

		// No BookLoader remaining in the view tree means the load ended even though there were no
		// pages.
		assertTrue(Viewer.find(activity.getWindow().getDecorView(), BookLoader.class).isEmpty());
	}
}
