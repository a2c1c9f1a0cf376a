package jp.co.mellerel.bookfair.bbb;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import jp.co.mellerel.book.base.BookViewController;
import jp.co.mellerel.book.base.HtmlPageView;
import jp.co.mellerel.book.base.TouchHookView;
import jp.co.mellerel.book.html.loader.BookLoader;
import stubs.ShadowWebViewRenderer;

/** Starts an activity in Robolectric as a device would, and reads and uses what it shows. */
public class Viewer {
	public static ViewerMain start() {
		return start(ViewerMain.class).get();
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> type) {
		// a device's main thread is called "main", which Util.showToast looks for
		Thread.currentThread().setName("main");
		// Settling after visible runs the tasks posted during startup, so a test reads the screen
		// as it stands once the activity is up.
		ActivityController<T> controller = Robolectric.buildActivity(type).create().start().resume().visible();
		settle();
		return controller;
	}

	/** Starts the activity and waits until its book loader, which downloads in the background, is done. */
	public static <T extends Activity> T startAndLoad(Class<T> type) throws InterruptedException {
		return load(start(type).get());
	}

	/** Waits until the activity's book loader is done. */
	public static <T extends Activity> T load(T activity) throws InterruptedException {
		// Polls every 20 ms, at most 500 times (10 seconds of sleep plus settling), while any
		// BookLoader view is still in the window; on running out it returns without failing.
		for(int i = 0; i < 500 && !find(activity.getWindow().getDecorView(), BookLoader.class).isEmpty(); i++) {
			Thread.sleep(20);
			settle();
		}
		return activity;
	}

	/** Writes a zip of the entries (name, text, name, text...), encrypted when password is not null. */
	public static File zip(File file, String password, String... entries) throws IOException {
		// A null password gives a plain zip; entries come in pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the missing text.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file), password == null ? null : password.toCharArray());
		for(int i = 0; i < entries.length; i += 2) {
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(entries[i]);
			if(password != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
			}
			out.putNextEntry(parameters);
			out.write(entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		// Closing writes the zip's central directory; a reader of the file finds no entries before
		// it.
		out.close();
		return file;
	}

	/** Lets the main looper run ten seconds, the tasks posted meanwhile included. */
	public static void settle() {
		// Idles the main looper over ten seconds of looper time, so delayed tasks due within them
		// run too.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
	}

	/** The page view on screen. */
	public static HtmlPageView pageView(Activity activity) {
		// findOne takes the first PageLayer and throws if there is none.
		BookViewController.PageLayer layer = findOne(activity, BookViewController.PageLayer.class);
		for(int i = 0; i < layer.getChildCount(); i++) {
			View v = layer.getChildAt(i);
			if(v instanceof HtmlPageView && v.getVisibility() == View.VISIBLE) return (HtmlPageView) v;
		}
		// With no visible page view, pageWebView and shownUrl throw IndexOutOfBoundsException, as
		// find gives an empty list for null.
		return null;
	}

	public static WebView pageWebView(Activity activity) {
		return find(pageView(activity), WebView.class).get(0);
	}

	/** The URL of the page view on screen. */
	public static String shownUrl(Activity activity) {
		return pageWebView(activity).getUrl();
	}

	/** A tap on a link of the page in a WebView, as its renderer hands it on. */
	public static void tapLink(WebView webView, String url) {
		((ShadowWebViewRenderer) Shadow.extract(webView)).tapLink(url);
		settle();
	}

	/** A touch from (x0, y0) to (x1, y1) on the page, lasting ms milliseconds. */
	public static void drag(Activity activity, float x0, float y0, float x1, float y1, long ms) {
		TouchHookView hook = find(activity.getWindow().getDecorView(), TouchHookView.class).get(0);
		touch(hook, MotionEvent.ACTION_DOWN, x0, y0, 0);
		// A move is sent only when the point changes, at half the time: with ms 300, down at 0,
		// move at 150, up at 300.
		if(x0 != x1 || y0 != y1) touch(hook, MotionEvent.ACTION_MOVE, x1, y1, ms / 2);
		touch(hook, MotionEvent.ACTION_UP, x1, y1, ms);
		settle();
	}

	public static void touch(View view, int action, float x, float y, long t) {
		// Every event has down time 0, so t is also the time since the touch began.
		MotionEvent event = MotionEvent.obtain(0, t, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public static <T extends View> T findOne(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type).get(0);
	}

	/**
	 * Depth first, the root before its children, so get(0) is the first match in tree order; the
	 * root itself counts.
	 */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if(type.isInstance(root)) found.add(type.cast(root));
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for(int i = 0; i < group.getChildCount(); i++) found.addAll(find(group.getChildAt(i), type));
		}
		return found;
	}
}
