/*
 * Hosts an HTML book viewer controller full screen, covered by a text overlay that swallows
 * touches while USB debugging is on or after the user leaves the app. onCreate calls the
 * subclass's createSetting first because later steps read DEVELOP_MODE, ORIENTATION and the
 * overlay colors from it. It adds the controller before the overlay so the overlay draws on top.
 * Viewer state crosses configuration changes through onRetainNonConfigurationInstance and
 * startViewer. Develop mode keeps the overlay hidden and lets the Search key report memory against
 * the amount recorded at creation.
 */
package jp.co.mellerel.book.html;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.mellerel.book.html.viewer.HtmlBookViewController;
import jp.co.mellerel.util.Util;

public abstract class ActivityBase extends Activity {

	private static final String MSG = "画面キャプチャ防止機能が作動中です。\nアプリを再起動してください。";
	private static final String TURN_OFF_USB_DEBUG = "画面キャプチャを防止するため、このアプリは\nUSBデバッグモードがONのときには\n" +
														"動作しないようになっています。\n\n" +
														"USBデバッグモードをOFFにして起動してください。";
	/**
	 * These are values for setting.ORIENTATION; 0 and 1 also equal Android's landscape and
	 * portrait request codes, which setOrientation relies on when it passes its argument through
	 * unchanged.
	 */
	public static final int LANDSCAPE = 0;
	public static final int PORTRAIT = 1;
	public static final int FREE = 4;
	protected HtmlBookViewController cont;
	protected Setting setting;
	private TextView lockView;
	private long startAvailMem;
	private FrameLayout layout;

	public abstract void playMovie(String url);
	public abstract void playMovieInRes(String resName);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setting = createSetting();

		if(setting.DEVELOP_MODE) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			startAvailMem = mi.availMem;
		}

		// Util管理用にステータス
		Util.setActivity(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This must come before setContentView below, because Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setOrientation(Util.isPortrait(this) ? PORTRAIT : LANDSCAPE);

		int w = Util.appliFrame(this).width();
		int h = Util.appliFrame(this).height();
		layout = new FrameLayout(this);
		setContentView(layout);
		// The controller is sized from the application frame measured above and is added before
		// the overlay, so the overlay stacks above it.
		cont = new HtmlBookViewController(this,setting, w, h);
		layout.addView(cont);

		startViewer();

		lockView = new TextView(this) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Returning true consumes every touch, so the viewer beneath never receives one
				// while the overlay is shown.
				super.onTouchEvent(event);
				if(event.getAction() == MotionEvent.ACTION_UP) {
					if(!Util.isUsbDebugMode()) {
						Util.showToast(MSG);
					}
				}
				return true;
			}
		};
		lockView.setTextColor(setting.FG_COLOR);
		lockView.setBackgroundColor(setting.BG_COLOR);
		lockView.setGravity(Gravity.CENTER);
		layout.addView(lockView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		lockView.setVisibility(View.INVISIBLE);
	}


	protected  abstract Setting createSetting();

	protected void startViewer() {
		// This is null on a fresh launch; after a configuration change it is the object that
		// cont.getState() returned from onRetainNonConfigurationInstance.
		InstanceState state = (InstanceState) getLastNonConfigurationInstance();
		if (state != null) {
			cont.loadState(state);
		} else {
			cont.start();
		}
	}

	protected void stopViewer() {
		cont.stop();
	}



	public void setOrientation(int ori) {
		// In FREE mode the argument is kept, so onCreate locks to the orientation found at
		// creation: a portrait device passes PORTRAIT (1), which setRequestedOrientation takes as
		// portrait.
		switch (setting.ORIENTATION) {
		case LANDSCAPE:
			ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case PORTRAIT:
			ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case FREE:
			break;
		}
		setRequestedOrientation(ori);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The overlay shows the USB debugging notice only while debugging is on; the develop mode
		// check below overrides this and hides it.
		lockView.setText(Util.isUsbDebugMode() ? TURN_OFF_USB_DEBUG : "");
		if(Util.isUsbDebugMode()) {
			lockView.setVisibility(View.VISIBLE);
		} else {
			lockView.setVisibility(View.INVISIBLE);
		}

		if(setting.DEVELOP_MODE) {
			lockView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		cont.destroy();
		cont = null;
		Util.destroyViewGroup(layout);
		layout = null;
		lockView.destroyDrawingCache();
		lockView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back repeats the overlay check from onResume, then still falls through to the
			// default back handling below.
			lockView.setText(Util.isUsbDebugMode() ? TURN_OFF_USB_DEBUG : "");
			if(Util.isUsbDebugMode()) {
				lockView.setVisibility(View.VISIBLE);
			} else {
				lockView.setVisibility(View.INVISIBLE);
			}

			if(setting.DEVELOP_MODE) {
				lockView.setVisibility(View.INVISIBLE);
			}

			break;

		case KeyEvent.KEYCODE_MENU:
			// An open thumbnail view is closed first; only otherwise does Menu toggle the menu.
			if(cont.thumbViewIsVisible()) {
				cont.hideThumbView();
			} else {
				cont.toggleMenu();
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			if(setting.DEVELOP_MODE) {
				Util.showMemory(this, startAvailMem);
			}

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {//Homeキーが押されたとき
		// The overlay covers the viewer whenever the user leaves by choice, such as with Home;
		// onResume hides it again unless USB debugging is on.
		lockView.setVisibility(View.VISIBLE);
		super.onUserLeaveHint();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return cont.getState();
	}
}
