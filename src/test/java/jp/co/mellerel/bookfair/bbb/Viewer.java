package jp.co.mellerel.bookfair.bbb;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import jp.co.mellerel.book.base.BookViewController;
import jp.co.mellerel.book.base.HtmlPageView;

/** Starts ViewerMain in Robolectric as a device would, and reads what it shows. */
public class Viewer {
	public static ViewerMain start() {
		ViewerMain activity = Robolectric.buildActivity(ViewerMain.class).create().start().resume().visible().get();
		settle();
		return activity;
	}

	/** Lets the main looper run, delayed tasks included, until nothing is left to do. */
	public static void settle() {
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
	}

	/** The URL of the page view on screen. */
	public static String shownUrl(View root) {
		for(BookViewController.PageLayer layer : find(root, BookViewController.PageLayer.class)) {
			for(int i = 0; i < layer.getChildCount(); i++) {
				View v = layer.getChildAt(i);
				if(v instanceof HtmlPageView && v.getVisibility() == View.VISIBLE) return find(v, WebView.class).get(0).getUrl();
			}
		}
		return null;
	}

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
