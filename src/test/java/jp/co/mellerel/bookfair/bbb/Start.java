package jp.co.mellerel.bookfair.bbb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.mellerel.book.html.InstanceState;

/** Starts the app in its host and prints what it shows: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ViewerMain activity = Viewer.start();
		InstanceState state = (InstanceState) activity.onRetainNonConfigurationInstance();
		System.out.println("page shown: " + Viewer.shownUrl(activity));
		// pageNumber is zero-based, so 1 is added for display.
		System.out.println("page " + (state.pageNumber + 1) + " of " + state.pageList_tate.size() + " (portrait), " + state.pageList_yoko.size() + " (landscape)");
	}
}
