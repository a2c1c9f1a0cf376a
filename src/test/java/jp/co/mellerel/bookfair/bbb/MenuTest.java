/*
 * Checks the menu: a tap or the menu key toggles it, the menu key closes the thumbnail list first,
 * and the contents, help, thumbnail, site and update buttons each do their job. SiteViewer turns
 * on the site and update buttons, and NoThumbViewer gives a book that has no thumbnail data.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.viewer.MenuView;
import jp.co.mellerel.book.html.viewer.ThumbView;
import jp.co.mellerel.util.LoadingView;
import jp.co.mellerel.util.TRIBrowser;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * SITE_URL and HAS_UPDATE_BUTTON decide whether the site and update buttons are added to the
	 * menu.
	 */
	public static class SiteViewer extends ViewerMain {
		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			s.SITE_URL = "http://publisher.example/";
			s.HAS_UPDATE_BUTTON = true;
			return s;
		}
	}

	/** A book without thumbnail data: its table of contents is not a book. */
	public static class NoThumbViewer extends ViewerMain {
		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			// The table name points at default.html, so the book has no thumbnail height, and the
			// thumbnail button is expected to do nothing.
			s.XML_NAME = "default.html";
			return s;
		}
	}

	@Test
	public void tapTogglesTheMenu() {
		ViewerMain activity = Viewer.start();
		MenuView menu = Viewer.findOne(activity, MenuView.class);

		// A drag that starts and ends at the same point within 50 ms counts as a tap.
		Viewer.drag(activity, 150, 200, 150, 200, 50);
		assertEquals(View.VISIBLE, menu.getVisibility());
		Viewer.drag(activity, 150, 200, 150, 200, 50);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void menuKeyTogglesTheMenuOrClosesTheThumbnailList() {
		ViewerMain activity = Viewer.start();
		MenuView menu = Viewer.findOne(activity, MenuView.class);
		ThumbView thumbs = Viewer.findOne(activity, ThumbView.class);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.thumbButton.performClick();
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		// While the thumbnail list is open, the menu key closes only that list and leaves the menu
		// visible. The next press closes the menu.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, thumbs.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void contentsAndHelpButtons() {
		ViewerMain activity = Viewer.start();
		MenuView menu = Viewer.findOne(activity, MenuView.class);
		// The book is turned to p2 first, so that the contents button's return to p1 can be seen.
		Viewer.drag(activity, 300, 200, 100, 200, 1000);

		menu.contentsButton.performClick();
		Viewer.settle();
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		menu.helpButton.performClick();
		TRIBrowser browser = Viewer.findOne(activity, TRIBrowser.class);
		assertEquals(View.VISIBLE, browser.getVisibility());
		// The help page is opened from help.html in the app's files directory.
		assertEquals("file://" + activity.getFileStreamPath("help.html").getAbsolutePath(), browser.getUrl());
	}

	@Test
	public void thumbnailButtonNeedsThumbnailHeight() {
		NoThumbViewer activity = Viewer.start(NoThumbViewer.class).get();

		Viewer.findOne(activity, MenuView.class).thumbButton.performClick();
		assertEquals(View.GONE, Viewer.findOne(activity, ThumbView.class).getVisibility());
	}

	@Test
	public void siteAndUpdateButtonsOnlyWhenSet() {
		MenuView plain = Viewer.findOne(Viewer.start(), MenuView.class);
		// A null parent means the button was never added to the menu.
		assertNull(plain.updateButton.getParent());
		assertNull(plain.siteButton.getParent());

		SiteViewer activity = Viewer.start(SiteViewer.class).get();
		MenuView menu = Viewer.findOne(activity, MenuView.class);
		menu.siteButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://publisher.example/", intent.getDataString());

		// The book is turned to p2 first, so the update's return to p1 can be seen.
		Viewer.drag(activity, 300, 200, 100, 200, 1000);
		menu.updateButton.performClick();
		// Two LoadingViews exist while the update runs. After it settles, one is left.
		assertEquals("loader shown", 2, Viewer.find(activity.getWindow().getDecorView(), LoadingView.class).size());
		Viewer.settle();
		assertEquals(1, Viewer.find(activity.getWindow().getDecorView(), LoadingView.class).size());
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
		// The site button is still in the menu after the update.
		assertTrue(menu.siteButton.getParent() != null);
	}
}
