/*
 * Lays out a page as a horizontal `layer` holding the content `panel` and a 5-pixel shadow strip,
 * and places it on screen by scrolling `layer`. The position is a base x,y plus an offset tx,ty,
 * and every setter goes through `move`. `startAutoMove` slides the page to an end point on
 * `Util.mHandler`, with steps that grow 1.2 times every 10 ms. `stopMove` then snaps to the end
 * point and reports to `BookViewController`. Subclasses fill in the empty hooks.
 */
package jp.co.mellerel.book.base;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import jp.co.mellerel.util.Util;

public class PageView extends LinearLayout
{

	private LinearLayout layer;

	protected FrameLayout panel;

	public PageView( Context context, int w, int h )
	{
		super( context );
		
		super.setBackgroundColor( Color.TRANSPARENT );
		
		layer = new LinearLayout( context );
		
		layer.setOrientation( LinearLayout.HORIZONTAL );
		layer.setBackgroundColor( Color.TRANSPARENT );
		
		addView( layer, new LinearLayout.LayoutParams( w, h ) );
		
		panel = new FrameLayout( context );
		panel.setBackgroundColor( Color.TRANSPARENT );
		
		shadow = new ImageView( context );
		
		shadow.setDrawingCacheBackgroundColor( Color.TRANSPARENT );
		shadow.setDrawingCacheEnabled( true );
		shadow.setScaleType( ScaleType.FIT_XY );
		ClassLoader cl = getClass().getClassLoader();
		// Field initializers run before this body, so `turnPageNextIsLeft` is already true here.
		// That picks shadow2 and puts the shadow to the right of the panel.
		shadow.setImageBitmap( Util.createBitmap( cl, turnPageNextIsLeft ?
												       "res/drawable-nodpi/shadow2.png"
												     : "res/drawable-nodpi/shadow1.png" ) );
		shadow.setDrawingCacheEnabled( true );

		if( turnPageNextIsLeft )
		{
			layer.addView( panel, new LinearLayout.LayoutParams( w, h ) );
			layer.addView( shadow, new LinearLayout.LayoutParams( shadowW, h ) );
		}
		else
		{
			layer.addView( shadow, new LinearLayout.LayoutParams( shadowW, h ) );
			layer.addView( panel, new LinearLayout.LayoutParams( w, h ) );
		}
		
		
		width = w;
		height = h;
		
		setXY( 0, 0, 0, 0 );
	}
	
	
	 public void destroy()
	 {
		 // Detaches the views and drops the controller and page references held for an animation.
		 Util.destroyViewGroup( this );
		 
		 Util.destroyViewGroup( layer );
		 
		 layer = null;
		 
		 Util.destroyViewGroup( panel );
		 
		 panel = null;
		 
			if( shadow != null )
			{
				shadow.destroyDrawingCache();
				shadow = null;
			}
		 
			vcont = null;
			v1 = null;
			v2 = null;
	 }
	 
	 
	public void setBackgroundColor( int c )
	{
		if( panel != null ) panel.setBackgroundColor( c );
	}
	
	/**
	 * Width of the shadow strip in pixels.
	 */
	private final int shadowW = 5;
	public String a_name = null;
	protected boolean fix;
	
	protected final ViewGroup.LayoutParams createLP_Fill()
	{
		return new ViewGroup.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
	}
	
	protected final ViewGroup.LayoutParams createLP_Wrap()
	{
		return new ViewGroup.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
	}
	
	
	private int width, height;
	private boolean turnPageNextIsLeft = true;
	
	private ImageView shadow;
	
	public final int width(){ return width; }
	public final int height(){ return height; }
	
	
	public final boolean isFix(){ return fix; }
	public boolean isTurnPageLock( boolean right ){ return false; }
	
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
	}
	
	protected void panelSizeChanged()
	{
	}
	
	public void initAnimation()
	{
	}
	
	public void startAnimation()
	{
	}
	
	public void stopAnimation()
	{
	}
	
	public int number()
	{
		return -1;
	}
	
	private int x, y;
	private int tx, ty;
	
	
	public void setXY( int x_, int y_, int tx_, int ty_ )
	{
		x = x_;
		y = y_;
		tx = tx_;
		ty = ty_;
		
		move();
	}
	
	public void setXY( int x_, int y_ )
	{
		setXY( x_, y_, tx, ty );
	}
	
	public int getX_2(){ return x+tx; }
	public int getY_2(){ return y+ty; }
	
	public void setTxTy( int tx_, int ty_ )
	{
		setXY( x, y, tx_, ty_ );
	}


	private void move()
	{
		// Negative scroll values shift the contents right and down. Example: x 100 and tx 20 give
		// scrollTo(-120, …), placing the page 120 px to the right. With the shadow on the left,
		// `shadowW` is added so the panel starts at the origin.
		layer.scrollTo( -x-tx + ( turnPageNextIsLeft ? 0 : shadowW ), -y-ty );
	}

	
	/**
	 * Read by `HtmlPageView`'s WebView to ignore touches while the page turns.
	 */
	public boolean inTurnPageAnimation;
	
	private boolean moving = false;
	long tm = 0;
	private int dx, dy;
	private int endX, endY;
	private int aniDir;
	private PageView v1, v2;
	private BookViewController vcont;
	
	public void startAutoMove( int endX_, int endY_, BookViewController vcont_, int aniDir_,
			PageView v1_, PageView v2_ )
	{
		vcont = vcont_;
		aniDir = aniDir_;
		v1 = v1_;
		v2 = v2_;
		
		endX = endX_;
		endY = endY_;
		
		// The first step is a seventh of the distance; from 0 to 700, dx is 100. A distance
		// shorter than 7 would give 0, so the step is forced to 1.
		dx = ( endX - getX_2() ) / 7;
		dy = ( endY - getY_2() ) / 7;
		
		if( dx == 0 && endX - getX_2() != 0 ) dx = 1;
		if( dy == 0 && endY - getY_2() != 0 ) dy = 1;
		
		Util.mHandler.removeCallbacks( autoMoveAdpt );
		moving = true;
		
		// The first step runs at once; the rest run on the handler.
		autoMoveAdpt.run();
	}

	public void stopMove()
	{
		if( moving )
		{
			moving = false;
			Util.mHandler.removeCallbacks( autoMoveAdpt );
			// Steps overshoot, so the page snaps to the exact end with the offsets cleared.
			setXY( endX, endY, 0, 0 );
			if( vcont != null )
			{
				vcont.turnPageAnimationDidStop( aniDir, v1, v2 );
				
				vcont = null;
				v1 = null;
				v2 = null;
			}
		}
	}
	
	public boolean isMoving(){ return moving; }
	
	private final Runnable autoMoveAdpt = new Runnable()
	{
		
		public void run()
		{
			tm = System.currentTimeMillis();
			
			Util.mHandler.removeCallbacks( autoMoveAdpt );
			
			if( moving )
			{
				int x_ = getX_2() + dx;
				int y_ = getY_2() + dy;
				
				// Stops once the next step would reach or pass the end on both axes. Example from
				// 0 to 700: positions 100, 220, 364 and 536, then 742 ≥ 700 stops and snaps to
				// 700.
				if( dx >= 0 && x_ >= endX || dx <= 0 && x_ <= endX )
				{
					if( dy >= 0 && y_ >= endY || dy <= 0 && y_ <= endY )
					{
						stopMove();
						return;
					}
				}
				
				setXY( x_, y_, 0, 0 );
				
				// The compound assignment truncates back to int: 120 becomes 144, then 172.
				dx *= 1.2;
				dy *= 1.2;
				
				
				Util.mHandler.postDelayed( autoMoveAdpt, 10 );
			}
		}
	};
	
}
