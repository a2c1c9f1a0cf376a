/*
 * Opens the menu, the thumbnail list and the help browser on p2 in portrait, then switches to
 * landscape. The recreated activity is expected to show the landscape page l2 with the same page
 * number, both page lists, a landscape thumbnail height of 160, the same open views and the same
 * browser URL.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.mellerel.book.html.InstanceState;
import jp.co.mellerel.book.html.viewer.MenuView;
import jp.co.mellerel.book.html.viewer.ThumbView;
import jp.co.mellerel.util.TRIBrowser;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {
	@Test
	public void rotationKeepsTheState() {
		ActivityController<ViewerMain> controller = Viewer.start(ViewerMain.class);
		ViewerMain before = controller.get();
		Viewer.drag(before, 300, 200, 100, 200, 1000);
		// A tap without any movement opens the menu.
		Viewer.drag(before, 150, 200, 150, 200, 50);
		MenuView menu = Viewer.findOne(before, MenuView.class);
		menu.thumbButton.performClick();
		menu.helpButton.performClick();
		Viewer.settle();
		String help = Viewer.findOne(before, TRIBrowser.class).getUrl();

		RuntimeEnvironment.setQualifiers("+land");
		// The controller recreates the activity, so get() now returns the new instance.
		controller.configurationChange();
		ViewerMain after = controller.get();
		Viewer.settle();

		assertEquals("file:///android_asset/l2/index.html", Viewer.shownUrl(after));
		InstanceState state = (InstanceState) after.onRetainNonConfigurationInstance();
		// pageNumber is zero based: 1 after one turn, which is shown as l2 in landscape.
		assertEquals(1, state.pageNumber);
		assertEquals(3, state.pageList_tate.size());
		assertEquals("file:///android_asset/l2/index.html", state.pageList_yoko.get(1).path());
		assertEquals(160, state.thumbViewData_yoko.height());
		assertEquals(View.VISIBLE, Viewer.findOne(after, MenuView.class).getVisibility());
		assertEquals(View.VISIBLE, Viewer.findOne(after, ThumbView.class).getVisibility());
		TRIBrowser browser = Viewer.findOne(after, TRIBrowser.class);
		assertEquals(View.VISIBLE, browser.getVisibility());
		assertEquals(help, browser.getUrl());
	}
}
