/*
 * Checks the splash that covers the viewer at start when Setting.SPLASH.TIME is 2000 ms. After one
 * second of main looper time the splash is visible and no page view exists yet. After two more
 * seconds the splash has been removed from the HtmlBookViewController and the first page is shown.
 */
package jp.co.mellerel.book.html.viewer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.bookfair.bbb.Viewer;
import jp.co.mellerel.bookfair.bbb.ViewerMain;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {
	public static class SplashViewer extends ViewerMain {
		@Override
		protected Setting createSetting() {
			Setting s = super.createSetting();
			// SPLASH is set through the class, so these values would reach later tests;
			// putSplashBack resets them after each test.
			Setting.SPLASH.TIME = 2000;
			Setting.SPLASH.URL = "file:///android_asset/help/help.html";
			return s;
		}
	}

	@After
	public void putSplashBack() {
		Setting.SPLASH.TIME = 0;
		Setting.SPLASH.URL = "file:///android_asset/splash/splash.html";
	}

	@Test
	public void splashCoversTheLoaderUntilItsTimeThenTheBookShows() {
		// The activity is built step by step so that the test decides how far the main looper
		// runs.
		SplashViewer activity = Robolectric.buildActivity(SplashViewer.class).create().start().resume().visible().get();
		SplashView splash = Viewer.findOne(activity, SplashView.class);
		HtmlBookViewController cont = Viewer.findOne(activity, HtmlBookViewController.class);

		// One second is shorter than the 2000 ms splash time.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(null, Viewer.pageView(activity));
		// The looper has now run three seconds in all, which is past the 2000 ms splash time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, Viewer.find(cont, SplashView.class).size());
		assertEquals("file:///android_asset/p1/index.html", Viewer.shownUrl(activity));
	}
}
