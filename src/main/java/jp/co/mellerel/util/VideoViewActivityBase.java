/*
 * Plays a video named by intent extras inside a full-screen frame, preferring "path" over "uri",
 * and finishes the activity when playback completes. A full-screen white TextView overlay sits
 * above the video and starts invisible. It is shown when the user presses Back or leaves the
 * activity. onResume shows it with a USB-debug warning whenever Util.isUsbDebugMode() is true,
 * unless the subclass's isDevelopMode() returns true.
 */
package jp.co.mellerel.util;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * インテントで動画のパス("path")またはURI("uri")を指定し、 その動画を再生するアクティビティ
 *
 * 画面キャプチャ防止表示(TextView)を重ねており、戻るキーやホームキーで画面を離れるときに表示される。
 * USBデバッグモードがONのときは、開発モードでない限り常に表示される。
 */
public abstract class VideoViewActivityBase extends Activity
{
	private static final String MSG = "画面キャプチャ防止機能が作動中です。\nアプリを再起動してください。";
	private static final String TURN_OFF_USB_DEBUG =
			"画面キャプチャを防止するため、この"
					+ "アプリは\n"
					+ "USBデバッグモードがONのときには\n"
					+ "動作しないようになっています。\n\n"
					+ "USBデバッグモードをOFFにして起動してください。";
	private TextView lockView;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must run before setContentView below, because Android refuses window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// containerレイアウトを追加
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		LinearLayout container = new LinearLayout(this);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.setGravity(Gravity.CENTER);
		layout.addView(container);

		// ムービーを再生
		String path = null, uri = null;
		Bundle bundle = getIntent().getExtras();
		// Any failure while building or starting the video is only logged, so the overlay below is
		// still created and onResume never sees a null lockView.
		try
		{
			if (bundle != null)
			{
				path = bundle.getString("path");
				uri = bundle.getString("uri");
			}
			VideoView video = new VideoView(this);
			video.requestFocus();
			MediaController controller = new MediaController(this);
			video.setMediaController(controller);
			video
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							VideoViewActivityBase.this.finish();
						}
					});
			container.addView(video);
			Log.i("myLog.test", "uri  '" + uri + "'");
			// When both extras are present, path wins. When neither is present, start() runs with
			// no source set.
			if (path != null)
			{
				video.setVideoPath(path);
			} else if (uri != null)
				video.setVideoURI(Uri.parse(uri));
			video.start();
		} catch (Exception e)
		{
			Log.e("myLog", e.toString());
		}

		// キャプチャ防止のオーバーレイを設定
		lockView = new TextView(this)
		{
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// Returning true consumes every touch that reaches the visible overlay, so nothing
				// passes through to the video or its controller. The toast fires only on
				// ACTION_UP, so there is one per tap. It is skipped in debug mode, where the
				// overlay already shows its own text.
				super.onTouchEvent(event);
				// 画面キャプチャ防止機能が作動中

				if (event.getAction() == MotionEvent.ACTION_UP)
					if (!Util.isUsbDebugMode())
						Util.showToast(MSG);
				return true;
			}
		};
		lockView.setTextColor(Color.BLACK);
		lockView.setBackgroundColor(Color.WHITE);
		lockView.setGravity(Gravity.CENTER);
		layout.addView(lockView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// はじめは非表示
		lockView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// With debugging off the text is empty, so the overlay shown after Back or Home is a blank
		// white screen.
		lockView.setText(Util.isUsbDebugMode() ? TURN_OFF_USB_DEBUG : "");
		// USB デバッグモードの場合，画面キャプチャ防止機能を実行できない
		if (Util.isUsbDebugMode())
			lockView.setVisibility(View.VISIBLE);
		else
			lockView.setVisibility(View.INVISIBLE);
		// Checked last so that develop mode overrides the debug-mode decision above.
		if (isDevelopMode())
			lockView.setVisibility(View.INVISIBLE);
	}

	/**
	 * デベロッパーモード フラグ取得
	 */
	protected abstract boolean isDevelopMode();


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			lockView.setVisibility(View.VISIBLE);
		// The overlay is made visible before the default handling, which finishes the activity on
		// Back.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Covers the video before the activity goes to the background.
		lockView.setVisibility(View.VISIBLE);
		super.onUserLeaveHint();
	}

}
