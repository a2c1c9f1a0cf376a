/*
 * Checks the screen-capture lock, a TextView laid over the viewer. Leaving the activity
 * (userLeaving, pause, stop) makes the lock visible, and a tap on it shows a toast. With
 * DEVELOP_MODE the lock stays hidden after a round trip, and the search key shows a toast that
 * starts with the memory figures.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.mellerel.book.html.Setting;

/** The screen-capture lock over the viewer. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
	public static class DevelopViewer extends ViewerMain {
		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			s.DEVELOP_MODE = true;
			return s;
		}
	}

	/**
	 * Finds the lock as the last child of the first view in the content frame. Adding views after
	 * the lock would break this lookup.
	 */
	private static TextView lockView(ViewerMain activity) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (TextView) layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void homeShowsTheLockAndATapOnItToasts() {
		ActivityController<ViewerMain> controller = Viewer.start(ViewerMain.class);
		TextView lock = lockView(controller.get());
		assertEquals(View.INVISIBLE, lock.getVisibility());

		controller.userLeaving().pause().stop();
		assertEquals(View.VISIBLE, lock.getVisibility());
		// A down and an up at the same point 100 ms apart make one tap.
		Viewer.touch(lock, MotionEvent.ACTION_DOWN, 100, 100, 0);
		Viewer.touch(lock, MotionEvent.ACTION_UP, 100, 100, 100);
		assertEquals("画面キャプチャ防止機能が作動中です。\nアプリを再起動してください。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void developModeHidesTheLockAndShowsMemory() {
		ActivityController<DevelopViewer> controller = Viewer.start(DevelopViewer.class);
		TextView lock = lockView(controller.get());

		// Runs the whole way back to resume to show that the lock is still hidden when the
		// activity returns.
		controller.userLeaving().pause().stop().restart().start().resume();
		assertEquals(View.INVISIBLE, lock.getVisibility());
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Memory "));
	}
}
