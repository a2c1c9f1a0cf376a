/*
 * A transparent overlay that turns down, move, up and cancel events into the matching listener
 * callbacks. Any other action value goes to the touchable views under belowViews whose bounds hold
 * the point. setPrevent(true) swallows every event, and with no listener set the view declines
 * them.
 */
package jp.co.mellerel.book.base;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>タイトル: TouchHookView</p>
 * <p>説明: １つの大きなビューはマルチタッチを受け取れないのでその回避</p>
 */
public class TouchHookView extends View {

	public static interface Listener {
		public void touchesBeganWindow(MotionEvent event);
		public void touchesMovedWindow(MotionEvent event);
		public void touchesCancelledWindow(MotionEvent event);
		public void touchesEndedWindow(MotionEvent event);
	}

	private Listener obs;
	private View belowViews;
	private boolean preventEvent;

	public TouchHookView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		obs = null;
		preventEvent = false;
	}

	public void destroy() {
		obs = null;
		belowViews = null;
		destroyDrawingCache();
	}

	public void setBelowViews(View v) {
		belowViews = v;
	}
	
	public void setTouchHookViewListener(Listener listener) {
		obs = listener;
	}

	public void setPrevent(boolean prevent) {
		preventEvent = prevent;
	}
	
	public void sendTouchEventToSubviews(MotionEvent e) {
		if(belowViews != null) {
			ArrayList<View> views = belowViews.getTouchables();
			int x = (int) e.getX();
			int y = (int) e.getY();
			for(Iterator<View> ite = views.iterator(); ite.hasNext();) {
				View v = ite.next();
				// Bounds are inclusive on both edges, and a point on a shared edge reaches every
				// view that holds it.
				if(v.getLeft() <= x && x <= v.getRight() && v.getTop() <= y && y <= v.getBottom()) {
					// The point is shifted into the child's own space: x=150 over a child at left
					// 100 arrives as 50. It is put back afterwards so later children get the
					// original point.
					e.setLocation(x - v.getLeft(), y - v.getTop());
					v.onTouchEvent(e);
					e.setLocation(x, y);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(preventEvent) return true;
		
		if(obs == null) {
			Log.w("myLog", "TouchHookView.onTouchEvent - listener is not set!");
			// Returning false declines the down event, so the rest of that gesture is not
			// delivered here.
			return false;
		}

		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			obs.touchesBeganWindow(event);
			break ;

		case MotionEvent.ACTION_MOVE:
			obs.touchesMovedWindow(event);
			break ;

		case MotionEvent.ACTION_UP:
			obs.touchesEndedWindow(event);
			break ;

		case MotionEvent.ACTION_CANCEL:
			obs.touchesCancelledWindow(event);
			break ;

		default:
			sendTouchEventToSubviews(event);
			break ;
		}
		return true;
	}
}
