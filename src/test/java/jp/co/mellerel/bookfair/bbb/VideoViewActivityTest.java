/*
 * Checks that VideoViewActivity plays the video named by a "uri" or a "path" extra in its launch
 * intent, and that it finishes once playback completes. Each test builds the activity through
 * play, which runs the whole create, start, resume and visible sequence so the VideoView exists
 * and has been started. The test then inspects that view through Robolectric's ShadowVideoView.
 */
package jp.co.mellerel.bookfair.bbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {
	private VideoViewActivity play(String extra, String value) {
		// Robolectric hands this intent to the activity as its launch intent, so the extra is
		// there when the activity reads it during the lifecycle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra(extra, value);
		return Robolectric.buildActivity(VideoViewActivity.class, intent).create().start().resume().visible().get();
	}

	@Test
	public void playsTheUriAndFinishesWhenPlaybackCompletes() {
		VideoViewActivity activity = play("uri", "android.resource://jp.co.mellerel.bookfair.bbb/raw/intro");
		ShadowVideoView video = shadowOf(Viewer.findOne(activity, VideoView.class));

		assertEquals("android.resource://jp.co.mellerel.bookfair.bbb/raw/intro", video.getVideoURIString());
		// START shows that the lifecycle started playback and did not just set the video.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(activity.isFinishing());
		// Robolectric plays no media, so the test fires completion by hand with a null player; the
		// next assertion shows that the listener finishes the activity.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playsThePath() {
		VideoViewActivity activity = play("path", "/data/movie.mp4");

		assertEquals("/data/movie.mp4", shadowOf(Viewer.findOne(activity, VideoView.class)).getVideoPath());
	}
}
