/*
 * Lays out a paged book viewer as stacked layers (background, pages, a touch-intercepting view, a
 * menu) and turns pages by horizontal drags or flicks. TouchHookView callbacks drive a small state
 * machine in the field state: 0 means undecided, 1 means turning, and 2 means passing events to
 * the page content. While a turn is in progress, a PageView for the neighbouring page is stacked
 * below or above the current one in PageLayer. It is dragged, then auto-moved. Its completion
 * callback lowers the animation counters, and once both reach zero, updatePageView shows the view
 * for currentPage, loading it through Book first when needed.
 */
package jp.co.mellerel.book.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.co.mellerel.util.Util;

abstract public class BookViewController extends FrameLayout implements
		TouchHookView.Listener, LoadFinishObserver {

	/**
	 * Keeps its own z-order so page views can be restacked without re-adding children:
	 * order[childIndex] is that child's drawing rank, with higher ranks drawn later, on top.
	 * Children must be added only through addPageView, or the indices of order stop matching the
	 * child indices.
	 */
	public class PageLayer extends FrameLayout {
		private ArrayList<Integer> order;
		public PageLayer(Context context) {
			super(context);
			this.setChildrenDrawingOrderEnabled(true);
			order = new ArrayList<Integer>();
		}
		public void destroy() {
			Util.destroyViewGroup(this);
			order.clear();
			order = null;
		}
		/**
		 * Android asks which child to draw at step i; the answer is the child whose rank equals i,
		 * so ranks must stay a permutation of 0..size-1.
		 */
		protected int getChildDrawingOrder(int childCount, int i) {
			return order.indexOf(i);
		}
		public void addPageView(PageView v) {
			addView(v);
			// A new view gets the next free rank, so it is drawn on top of everything added before
			// it.
			order.add(order.size());
		}
		public void insertPageViewAbove(PageView v, PageView base) {
			int v_idx = indexOfChild(v);
			int v_val = order.get(v_idx);
			int b_idx = indexOfChild(base);
			int b_val = order.get(b_idx);
			// Moves v to just above base, and only if v is currently below it. For example, with
			// ranks v=0, x=1, base=2, ranks 1 and 2 drop to 0 and 1, and v takes 2, giving x=0,
			// base=1, v=2.
			if (v_val < b_val) {
				int len = order.size();
				for (int i=0; i<len; i++) {
					if (v_val < order.get(i) && order.get(i) <= b_val) {
						order.set(i, order.get(i)-1 );
					}
				}
				order.set(v_idx, b_val);
			}
			v.setVisibility(View.VISIBLE);
		}
		public void insertPageViewBelow(PageView v, PageView base) {
			int v_idx = indexOfChild(v);
			int v_val = order.get(v_idx);
			int b_idx = indexOfChild(base);
			int b_val = order.get(b_idx);
			// Mirror of insertPageViewAbove: ranks from base up to just under v rise by one, and v
			// takes base's old rank. From v=2, base=0, x=1, the result is v=0, base=1, x=2.
			if (v_val > b_val) {
				int len = order.size();
				for (int i=0; i<len; i++) {
					if (b_val <= order.get(i) && order.get(i) < v_val) {
						order.set(i, order.get(i)+1 );
					}
				}
				order.set(v_idx, b_val);
			}
			v.setVisibility(View.VISIBLE);
		}
		/**
		 * Only hides the view and drops its cache; the child and its rank stay in place, so it can
		 * be shown again by a later insert.
		 */
		public void removePageView(PageView v) {
			v.setVisibility(View.INVISIBLE);
		v.destroyDrawingCache();
		}
	}
	
	abstract protected void touchesBegan1();
	abstract protected void updatePageView1();
	abstract protected void updateCurrentPage1();
	abstract protected void setBackgroundView(final FrameLayout v, Context ctx);
	abstract protected void toggleMenu();
	
	/**
	 * Direction handed to startAutoMove and back to turnPageAnimationDidStop. NEXT moves a view
	 * off screen; PREV moves it back to the page origin.
	 */
	private static final int ANIDIR_NONE = 0;
	private static final int ANIDIR_NEXT = 1;
	private static final int ANIDIR_PREV = 2;
	
	protected Book book = null;
	protected Page currentPage = null;
	
	protected Rect pageRect;
	
	private FrameLayout bgView;
	private PageLayer pageLayer;
	private TouchHookView touchHookView;
	private FrameLayout menuLayer;
	private PageView dummyPageView;
	
	private PageView pageView;
	
	/**
	 * Neighbouring page shown during a drag; turnPageViewIsNext records whether it holds the next
	 * page or the previous one.
	 */
	private PageView turnPageView;
	private boolean turnPageViewIsNext;
	/**
	 * Count of auto-move animations still running in each direction. Any non-zero count blocks a
	 * turn in the opposite direction, blocks updatePageView and blocks forwarding events to
	 * subviews.
	 */
	private int animationCntNxt;
	private int animationCntPrv;
	protected boolean sendEventToPageView = true; // ScrollViewてスクロールしてい無いとき
	/**
	 * When true, dragging left (negative dx) goes to the next page; when false, dragging right
	 * does.
	 */
	protected boolean turnPageNextIsLeft = true;

	/**
	 * Set while the current page is loading; a new single-finger touch is ignored until it clears.
	 */
	protected boolean waitFlag = false;
	
	public BookViewController( Context context, int width, int height ) {
		super(context);
		
		pageRect = new Rect(0,0,width,height)	;
		// Static, so it is shared by every instance and set by the most recent constructor. With
		// width 800 a drag must pass 200 px to commit a turn.
		TURNPAGE_THRESHOLD = width/4;
		
		bgView = new FrameLayout(context);
		setBackgroundView(bgView, context);
		// Children are added bottom to top: background, pages, touch hook, menu. touchHookView
		// sits over pageLayer so it sees touches first and forwards them on demand.
		addView(bgView);
		
		pageLayer = new PageLayer(context);
		addView(pageLayer);
		
		touchHookView = new TouchHookView(context);
		touchHookView.setTouchHookViewListener(this);
		touchHookView.setBelowViews(pageLayer);
		addView(touchHookView);

		menuLayer = new FrameLayout(context);
		addView(menuLayer);

		// Transparent placeholder so that pageView always has a base view in pageLayer for the
		// first insertPageViewAbove.
		dummyPageView = new PageView(context, width, height);
		dummyPageView.a_name = "dummy";
		dummyPageView.setBackgroundColor(Color.TRANSPARENT);
		pageLayer.addPageView(dummyPageView);
		
		pageView = dummyPageView;
		
		turnPageView = null;
		turnPageViewIsNext = false;

		animationCntNxt = 0;
		animationCntPrv = 0;
	}
	
	public void destroy() {
		Util.destroyViewGroup(this);
		Util.destroyViewGroup(bgView);
		bgView = null;
		pageLayer.destroy();
		pageLayer = null;
		touchHookView.destroy();
		touchHookView = null;
		Util.destroyViewGroup(menuLayer);
		menuLayer = null;
		
		pageView = null;
		turnPageView = null;

		if( dummyPageView != null ) {
			dummyPageView.destroy();
			dummyPageView = null;
		}
		
		book = null;
		if( currentPage != null ) {
			currentPage.destroy();
			currentPage = null;
		}
		pageRect = null;
	}
	
	protected FrameLayout getMenuLayer() {
		return menuLayer;
	}

	public void stop() {
		touchHookView.setPrevent( true );
	}
	
	public void start() {
		reload();
	}
	
	public void setBook( Book b ) {
		book = b;
		if( currentPage != null ) {
			currentPage.destroy();
		}
		if( book != null ) {
			currentPage = book.createFirstPage();
		}
	}
	
	public void loadFinished() {
		updatePageView();
	}
	
	/**
	 * Does nothing while a turn animation runs. If the page is not loaded yet, loading is
	 * requested with this as observer, and loadFinished calls back here. Otherwise the book's view
	 * for currentPage is raised above the old one, the old one is hidden, and neighbouring pages
	 * are preloaded.
	 */
	protected void updatePageView() {
		if( isTurnPageAnimating() ) {
			return;
		}
		if( !book.isLoaded(currentPage) ) {
			waitFlag = true;
			book.loadPage( currentPage, this );
			return;
		}
		waitFlag = false;
		PageView tmp = pageView;
		pageView = book.getPageView( currentPage );
		if(  pageView == null ) {
			reload();
		} else {
			pageView.setXY( pageRect.left,pageRect.top,0,0 );
			if( tmp != pageView ) {
				pageView.initAnimation();
				pageLayer.insertPageViewAbove(pageView,tmp);
				pageLayer.removePageView( tmp );
			}
			pageView.startAnimation();
			updatePageView1();
			book.preLoad( currentPage );
		}
	}
	
	/**
	 * Clears the animation counters so updatePageView is not blocked when the load observer calls
	 * back.
	 */
	protected void reload() {
		waitFlag = true;
		animationCntNxt = 0;
		animationCntPrv = 0;
		if( book != null ) {
			book.loadPageAndWaitAll( currentPage, this );
		}
	}
	
	public void preAddPageView(PageView v) {
		pageLayer.addPageView( v );
		v.setVisibility(View.INVISIBLE);
	}
	
	public void addSubviewFullscreen(View v) {
		this.addView( v );
	}
	public void removeSubviewFullscreen(View v) {
		this.removeView( v );
	}

	public void addSubviewBack(View v) {
		// Index 0 puts v beneath the background layer.
		this.addView( v, 0 );
	}
	public void removeSubviewBack(View v) {
		this.removeView( v );
	}

	/**
	 * Next mode requires a non-zero drag in the next direction, no back animation in flight, and a
	 * next page. With turnPageNextIsLeft true, dx=-50 qualifies but dx=50 does not.
	 */
	private boolean isNextMode(int dx) {
		return dx != 0 &&
				animationCntPrv == 0 && 
				(turnPageNextIsLeft) == (dx<0) &&
				currentPage.hasNext();
	}
	
	private boolean isPrevMode(int dx) {
		return dx != 0 &&
				animationCntNxt == 0 && 
				(turnPageNextIsLeft) == (dx>0) &&
				currentPage.hasPrev();
	}
	
	private void turnPageView_update(int dx) {
		if( isNextMode(dx) ) {
			// The drag reversed direction, so the stale neighbour is hidden and a fresh one is
			// created below.
			if( turnPageView != null && !turnPageViewIsNext ) {
				pageLayer.removePageView( turnPageView );
				turnPageView = null;
			}
			if( turnPageView == null ) {
				Page p = currentPage.clone();
				p.next();
				turnPageView = book.getPageViewImage(p);
				turnPageView.stopMove();
				// Hidden first because insertPageViewBelow sets it visible again; if the book
				// returned the current view itself, it stays hidden.
				pageLayer.removePageView( turnPageView );
				turnPageView.setXY( pageRect.left, pageRect.top, 0, 0 );
				if( turnPageView != pageView ) {
					// The next page sits under the current one at the origin, so dragging the
					// current page away uncovers it.
					pageLayer.insertPageViewBelow( turnPageView, pageView );
				}
				turnPageView.invalidate();
				turnPageViewIsNext = true;
			}
		} else if( isPrevMode(dx) ) {
			if( turnPageView != null && turnPageViewIsNext ) {
				pageLayer.removePageView( turnPageView );
				turnPageView = null;
			}
			if( turnPageView == null ) {
				Page p = currentPage.clone();
				p.prev();
				turnPageView = book.getPageViewImage(p);
				turnPageView.stopMove();
				pageLayer.removePageView(turnPageView);
				int width = pageRect.width();
				// The previous page starts one page width off screen on the side it slides in
				// from, and is stacked above the current page.
				turnPageView.setXY( (turnPageNextIsLeft) ? -width : pageLayer.getWidth(), pageRect.top, 0, 0 );
				if( turnPageView != pageView ) {
					pageLayer.insertPageViewAbove( turnPageView, pageView );
				}
				turnPageViewIsNext = false;
			}
		}
	}
	private void turnPageModeBegan(int dx) {
		state = 1;
		turnPageView = null;
		turnPageView_update( dx );
		if( dx != 0 ) {
			turnPageModeMoved( dx );
		}
	}
	
	/**
	 * In next mode the current page follows the finger; in prev mode the incoming previous page
	 * does.
	 */
	private void turnPageModeMoved(int dx) {
		turnPageView_update( dx );
		if( isNextMode(dx) ) {
			pageView.inTurnPageAnimation = true;
			turnPageView.inTurnPageAnimation = false;
			pageView.stopAnimation();
			pageView.setTxTy(dx, 0);
		} else if( isPrevMode(dx) ) {
			pageView.inTurnPageAnimation = false;
			turnPageView.inTurnPageAnimation = true;
			turnPageView.stopAnimation();
			turnPageView.setTxTy(dx, 0);
		}
	}
	
	private static int TURNPAGE_THRESHOLD;
	
	/**
	 * Completion callback for startAutoMove, with the same argument order as that call. v1 is
	 * hidden unless it is still moving. The counters are clamped at zero, and the final page
	 * refresh runs only after the last animation stops.
	 */
	void turnPageAnimationDidStop(int dir, PageView v1, PageView v2) {
		if( v1 != null ) {
			if( !v1.isMoving() ) {
				v1.inTurnPageAnimation = false;
				pageLayer.removePageView(v1);
			}
		}
		if( v2 != null ) {
			v2.inTurnPageAnimation = false;
		}
		this.timestampPageAnimationDidStop_ = System.currentTimeMillis(); 
		if( dir == ANIDIR_PREV ) {
			animationCntPrv--;
		} else if( dir == ANIDIR_NEXT ) {
			animationCntNxt--;
		}
		if( animationCntPrv < 0 ) {
			animationCntPrv = 0;
		}
		if( animationCntNxt < 0 ) {
			animationCntNxt = 0;
		}
		if( !isTurnPageAnimating() ) {
			updatePageView();
		}
	}
	
	protected boolean isTurnPageAnimating() {
		return animationCntPrv != 0 || animationCntNxt != 0;
	}
	
	/**
	 * Commits or cancels the turn. A drag in the turn direction past TURNPAGE_THRESHOLD on a page
	 * that is not fixed swaps pageView and turnPageView and moves currentPage; otherwise the
	 * dragged view springs back. For example, with threshold 200 and next on the left, dx=-250
	 * commits with ANIDIR_NEXT, while dx=-150 animates back with ANIDIR_PREV.
	 */
	private void turnPageModeEnded(int dx) {
		int aniDir = ANIDIR_NONE;
		turnPageView_update( dx );
		if( isNextMode(dx) ) {
			pageView.inTurnPageAnimation = true;
			turnPageView.inTurnPageAnimation = false;
			if( Math.abs(dx) > TURNPAGE_THRESHOLD && !pageView.isFix() ) {
				PageView v = pageView;
				pageView = turnPageView;
				turnPageView = v;
				// PageView pageView にライトが当たり、turnPageViewがその後ろに移るため
				if( currentPage.hasNext() ) {
					currentPage.next();
				} else {
					// can't jump for clone!
				}
				aniDir = ANIDIR_NEXT;
			} else {
				aniDir = ANIDIR_PREV;
			}
		} else if( isPrevMode(dx) ) {
			pageView.inTurnPageAnimation = false;
			turnPageView.inTurnPageAnimation = true;
			if( Math.abs(dx) > TURNPAGE_THRESHOLD && !pageView.isFix() ) {
				PageView v = turnPageView;
				turnPageView = pageView;
				pageView = v;
				// PageView pageView が隠れてライトが外れ、turnPageViewに当たるように戻すため
				if( currentPage.hasPrev() ) {
					currentPage.prev();
				} else {
					// can't jump for clone!
				}
				aniDir = ANIDIR_PREV;
			} else {
				aniDir = ANIDIR_NEXT;
			}
		} else {
			pageView.inTurnPageAnimation = false;
			state = 0;
			if( turnPageView != null ) {
				turnPageView.inTurnPageAnimation = false;
				pageLayer.removePageView( turnPageView );
			}
			turnPageView = null;
			return;
		}
		
		updateCurrentPage1();
		PageView animeView = null;
		int x1 = 0;
		int y1 = 0;
		// NEXT slides the outgoing view off screen (left of -width or at the layer's right edge);
		// PREV slides the view back to the page origin. Each increments the counter that the
		// completion callback decrements.
		switch( aniDir ) {
		case ANIDIR_NEXT:
			{
				int width = pageRect.width();
				animeView = turnPageView;
				x1 = (turnPageNextIsLeft) ? -width : pageLayer.getWidth();
				y1 = animeView.getY_2();
				this.animationCntNxt++;
			}
			break;
		case ANIDIR_PREV:
			animeView = pageView;
			x1 = pageRect.left;
			y1 = animeView.getY_2();
			this.animationCntPrv++;
			break;
		default :
			break;
		}
		if( animeView != null ) {
			animeView.startAutoMove(
					x1, y1,
					this,
					aniDir,
					turnPageView,
					(pageView.inTurnPageAnimation) ? pageView : null);
		} else {
			Log.e("myLog","BookViewController.turnPageModeEnded - animeView is NULL." );
			turnPageAnimationDidStop(aniDir, turnPageView, (pageView.inTurnPageAnimation) ? pageView : null);
		}
		// The view is now owned by the running animation, which hides it in
		// turnPageAnimationDidStop.
		turnPageView = null;
		state = 0;
	}
	
	private int pointBeganX_, pointBeganY_;
	private int pointFlickBeganX_, pointFlickBeganY_;
	private long timestampFlickBegan_;
	protected long timestampPageAnimationDidStop_ = 0;
	private boolean pageTouchFlag_ = false;
	
	private void sendEventToSub(MotionEvent event ) {
		if( sendEventToPageView && !isTurnPageAnimating() ) {
			touchHookView.sendTouchEventToSubviews(event);
		}
	}
	
	@Override
	public void touchesBeganWindow( MotionEvent event ) {
		if( event.getPointerCount() > 1 ) {
			sendEventToSub( event );
		} else {
			
			// Only one single-finger gesture is tracked at a time, and none while a page is
			// loading.
			if (pageTouchFlag_ || waitFlag) {
				return;
			}
			pageTouchFlag_ = true;

			touchesBegan1();
			
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			state = 0;
			pointBeganX_ = x;
			pointBeganY_ = y;
			
			timestampFlickBegan_ = event.getEventTime();
			pointFlickBeganX_ = x;
			pointFlickBeganY_ = y;
			
			sendEventToSub( event );
		}
	}
	
	protected int state = 0;
	private final static int toggleThreshold = 10;
	@Override
	public void touchesMovedWindow( MotionEvent event ) {
		if( event.getPointerCount() > 1 ) {
			sendEventToSub( event );
		} else {

			if (!pageTouchFlag_) return;

			int x = Math.round(event.getX()); // x,y は pageView 基準
			int y = Math.round(event.getY()); // 0,TopOfBook.height が原点
			int dx = x - pointBeganX_;
			// The first move decides the gesture. If the drag angle from horizontal has a tangent
			// above 0.7 (about 35 degrees), or the page is fixed or locked in that direction,
			// events go to the page content (state 2). For example, dx=20, dy=10 gives 0.5 and
			// starts a turn, while dx=10, dy=20 gives 2 and scrolls.
			if( state == 0 ) {
				int dy = y - pointBeganY_;
				double tan_th = 0; // [0,inf] -> [0,pi/2]
				if( dy == 0 ) {
					tan_th = 0; // cos_th = 1.0
				} else if( dx == 0 ) {
					tan_th = 1e5; // cos_th = 0.0
				} else {
					tan_th = Math.abs(((double)dy) / dx);
				}
				if( pageView.isFix() || pageView.isTurnPageLock(dx<0) || tan_th > 0.7 ) {
					// cos(pi/10) = 0.95 pi/10 = 0.314
					// cos(pi/4) = 0.707 pi/4 = 0.7853
					// tan(pi/20) = 0.158 pi/20 = 0.157
					// tan(pi/4) = 1 pi/4 = 0.7853
					state = 2;
					sendEventToSub( event );
				} else {
					// A synthetic ACTION_UP makes the subviews end the touch they started before
					// the turn takes over; the original action is then restored.
					int action = event.getAction();
					event.setAction(MotionEvent.ACTION_UP);
					sendEventToSub( event );
					event.setAction( action );
					turnPageModeBegan(dx);
				}
			} else if( state == 1 ) {
				turnPageModeMoved(dx);
			} else if( state == 2 ) {
				sendEventToSub( event );
			}
		}
	}

	
	
	
	@Override
	public void touchesEndedWindow( MotionEvent event ) {
		if( event.getPointerCount() > 1 ) {
			sendEventToSub( event );
		} else {

			boolean updateFlg = false;

			if (!pageTouchFlag_) return;
			
			int x = Math.round(event.getX());
			int y = Math.round(event.getY());
			int distanceHorizontal = Math.abs(x - pointFlickBeganX_);
			int distanceVertical = Math.abs(y - pointFlickBeganY_);
			long timeBeganToEnded = event.getEventTime() - timestampFlickBegan_;
			// A gesture under 300 ms is a flick. Moving less than 10 px on both axes is a tap,
			// which toggles the menu unless a turn is under way. A mostly horizontal flick ends
			// the turn with twice the threshold so it always commits.
			if( flickTimeThreshold_ > timeBeganToEnded ) {
				if( toggleThreshold > distanceHorizontal && toggleThreshold > distanceVertical) {
					if( state != 1 ) {
						toggleMenu();
					}
				} else if( state != 2 && distanceHorizontal > distanceVertical && !pageView.isTurnPageLock(x < pointBeganX_) ) {
					if( x > pointBeganX_ ) {
						turnPageModeEnded(TURNPAGE_THRESHOLD*2);
						updateFlg = true;
					} else {
						turnPageModeEnded(-TURNPAGE_THRESHOLD*2);
						updateFlg = true;
					}
				}
			}
			// turnPageModeEnded resets state to 0, so after a flick this branch is skipped and the
			// turn is not ended twice.
			if( state == 0 ) {
			} else if( state == 2 ) {
			} else if( state == 1 ) {
				turnPageModeEnded(x - pointBeganX_);
				updateFlg = true;
			}
			sendEventToSub(event);
			
			state = 0;
			pageTouchFlag_ = false;
			
			// When no turn was started and no view is animating, the current page view is
			// refreshed.
			if( !updateFlg && !pageView.inTurnPageAnimation ) {
				updatePageView();
			}
		}
	}

	@Override
	public void touchesCancelledWindow( MotionEvent event ) {
		// A cancelled drag still finishes the turn with the last x, so views are not left half
		// moved.
		if( state == 1 ) turnPageModeEnded(Math.round(event.getX()) - pointBeganX_);
		sendEventToSub(event);
		state = 0;
		pageTouchFlag_ = false;
	}
	
	/**
	 * Flick time limit in milliseconds, compared against the difference of MotionEvent event
	 * times.
	 */
	final long flickTimeThreshold_ = 300;
}
