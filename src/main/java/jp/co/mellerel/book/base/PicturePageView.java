/*
 * Displays one page's content, either a Picture or a Bitmap, through an inner View that fills the
 * page panel. setPicture and setBitmap store the source, the page number and an offset, and they
 * discard the view's drawing cache when the content or the offset changes. onDraw draws the
 * picture if one is set and otherwise the bitmap, shifted by the offset and, with FIT_WIDTH,
 * scaled to the app frame's width. Setting a non-null picture clears the bitmap, and setBitmap
 * clears the picture.
 */
package jp.co.mellerel.book.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.co.mellerel.util.Util;

public class PicturePageView extends PageView
{
	/**
	 * These are the zoomFlg values: NONE draws at natural size, and FIT_WIDTH scales by the frame
	 * width divided by the content width.
	 */
	public static int NONE = 0;
	public static int FIT_WIDTH = 1;
	
	protected final class PictView extends View
	{

		private Picture pict = null;
		private Bitmap bmp = null;
		
		/**
		 * The offset into the content is scaled with it, so the destination rect starts at -dx*s;
		 * for example, dx=10 with s=2 shifts the image 20 pixels left.
		 */
		private int dy = 0;
		private int dx = 0;
		
		public void destroy()
		{
			pict = null;
			bmp = null;
			destroyDrawingCache();
		}
		
		protected void onDraw( Canvas canvas )
		{
			super.onDraw( canvas );
			if( pict != null )
			{
				float s = 1;
				
				if( zoomFlg == FIT_WIDTH )
				{
					// For example, a frame width of 720 and a picture width of 360 give s=2.
					s = (float)Util.appliFrame( getContext() ).width() / pict.getWidth();
				}

				RectF r = new RectF(
						-dx * s, -dy * s, ( pict.getWidth()-dx ) * s, ( pict.getHeight()-dy ) * s );

				canvas.drawPicture( pict, r );
			}
			else if( bmp != null )
			{
				float s = 1;

				if( zoomFlg == FIT_WIDTH )
				{
					s = (float)Util.appliFrame( getContext() ).width() / bmp.getWidth();
				}

				RectF r = new RectF(
						-dx * s, -dy * s, ( bmp.getWidth()-dx ) * s, ( bmp.getHeight()-dy ) * s );
				
				canvas.drawBitmap( bmp, new Rect( 0, 0, bmp.getWidth(), bmp.getHeight() ),
									  r, null );
			}
		}

		public PictView( Context context )
		{
			super( context );
			setDrawingCacheEnabled( true );
			setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_LOW );
		}
		
	}

	protected PictView pictView;
	private int number;
	
	private int zoomFlg;//ズームフラグ
	
	public PicturePageView( Context context, int width, int height )
	{
		super( context, width, height );

		pictView = new PictView( context );
		pictView.setBackgroundColor( Color.TRANSPARENT );
		panel.addView( pictView, createLP_Fill() );
		
		// A number of -1 marks that no page is loaded, and clear() restores it.
		number = -1;
		
		zoomFlg = NONE;
		
	}
	
	public void destroy()
	{
		super.destroy();
		pictView.destroy();
	}
	
	public void setPicture( int num, Picture picture, int dx, int dy )
	{
		number = num;

		if( pictView.pict != picture ||
			pictView.dx != dx || pictView.dy != dy )
		{
			pictView.destroyDrawingCache();
		}
		
		if( picture != null )
		{
			pictView.bmp = null;
		}
		
		if( pictView.pict != picture )
		{
			pictView.pict = null;
			pictView.pict = picture;
		}
		
		
		pictView.dx = dx;
		pictView.dy = dy;
	}

	public void setBitmap( int num, Bitmap bitmap )
	{
		// このとき、pictをnullにする
		setPicture( -1, null, 0, 0 );
		
		// This is set after the setPicture call above, which resets number to -1.
		number = num;
		
		if( pictView.bmp != bitmap )
		{
			pictView.destroyDrawingCache();
		}
		
		if( pictView.bmp != bitmap )
		{
			pictView.bmp = null;
			pictView.bmp = bitmap;
		}
		
		
		pictView.dx = 0;
		pictView.dy = 0;
	}

	public void clear()
	{
		setPicture( -1, null, 0, 0 );
		setBitmap( -1, null );
	}
	
	public int number()
	{
		return number;
	}
	
	
	public void setZoomFlg(int flg){
		zoomFlg = flg;
	}
	
}
