/*
 * Tests two Util helpers. is2file copies a stream into an internal file: it copies again after a
 * failed copy and skips a written one while the version is unchanged. showToast, called from
 * background threads, must get every toast shown on the main looper. Both tests use the
 * Robolectric application context.
 */
package jp.co.mellerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFailedCopyIsDoneAgainAndAWrittenOneOnlyOnAVersionUp() throws Exception {
		byte[] data = "copied data".getBytes("UTF-8");
		// Every read throws, so the copy fails partway.
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("storage full");
			}
		};

		// false means no file was written, which leaves the next call free to copy again.
		assertFalse(Util.is2file(context, broken, "data.txt", Context.MODE_PRIVATE, false));
		assertTrue("tried again", Util.is2file(context, new ByteArrayInputStream(data), "data.txt", Context.MODE_PRIVATE, false));
		assertArrayEquals(data, Files.readAllBytes(context.getFileStreamPath("data.txt").toPath()));
		// With the copy done and the version unchanged, the call writes nothing and returns false.
		assertFalse("same version", Util.is2file(context, new ByteArrayInputStream(data), "data.txt", Context.MODE_PRIVATE, false));
	}

	@Test
	public void toastsFromOtherThreadsAreEachShown() throws Exception {
		Thread.currentThread().setName("main"); // a device's main thread, which Util.showToast looks for
		// showToast is given an activity through setActivity before any thread calls it.
		Util.setActivity(Robolectric.buildActivity(Activity.class).get());
		for(final String text : new String[] { "first", "second" }) {
			Thread thread = new Thread() {
				public void run() {
					Util.showToast(text);
				}
			};
			thread.start();
			// join keeps the calls in order; the toasts wait on the main looper until it is idled
			// below.
			thread.join();
		}
		// Runs the toasts posted from the threads, which have not been shown until now.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast("first"));
		assertTrue(ShadowToast.showedToast("second"));
	}
}
