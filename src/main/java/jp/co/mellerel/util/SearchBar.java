/*
 * A full-width search bar shown over other content, made of one horizontal strip with a label, a
 * text field and clear, previous, next and close buttons. Pressing Enter hides the soft keyboard
 * and calls the Listener's searchBarStart only when the text differs from the last search. An
 * empty query hides the bar instead. Clicks on clear and close are handled here, and clicks on
 * prev or next go to the listener stored by setOnClickListener. Showing the bar focuses the field,
 * and the focus listener then opens the keyboard.
 */
package jp.co.mellerel.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 検索用バー
 */
public class SearchBar extends LinearLayout implements View.OnClickListener {

	private SearchBar.Listener listener = null;
	/**
	 * Holds the listener given to the overridden setOnClickListener, so it never becomes this
	 * view's own click handler and only receives clicks from prev and next.
	 */
	private OnClickListener clickListener = null;
	private TextView label;		// 検索バーラベル
	private EditText edit;		// テキスト編集
	private MyImageButton clear;   // クリアボタン
	/**
	 * prev and next are public so the click listener can tell which button was pressed by
	 * comparing the view it receives against them.
	 */
	public MyImageButton prev;   // ひとつ前検索ボタン
	public MyImageButton next;   // 次を検索ボタン
	private MyImageButton close;   // バーを閉じるボタン
	/**
	 * Fetched lazily from the context the first time it is needed, in either the focus listener or
	 * the key listener.
	 */
	private InputMethodManager imm = null;

	/**
	 * Last query sent to the listener. If Enter is pressed twice with "abc", only the first press
	 * calls searchBarStart.
	 */
	private String preText = ""; // 前回の文字列

	public SearchBar(Context context) {
		super( context );
		setOrientation( LinearLayout.VERTICAL );
		setGravity( Gravity.TOP );
		setBackgroundColor(Color.TRANSPARENT); // 透明
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(flp);

		// タッチイベントをバーで消費する
		LinearLayout layer = new LinearLayout( context ){
			@Override
			public boolean onTouchEvent(MotionEvent event){
				super.onTouchEvent(event);
				return true;
			}
		};
		layer.setOrientation( LinearLayout.HORIZONTAL );
		layer.setGravity( Gravity.RIGHT );
		layer.setGravity( Gravity.LEFT );
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layer.setBackgroundColor(Color.argb(127, 200, 200, 200));
		layer.setPadding(0, 5, 0, 5);
		addView(layer, lp);

		// ラベル
		label = new TextView( context );
		label.setGravity( Gravity.CENTER );
		label.setText("検索");
		label.setTextSize(16);
		label.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = 10;
		lp2.rightMargin = 10;
		layer.addView(label, lp2);

		// 編集
		edit = new EditText(context);
 		// Ties the keyboard to focus: it opens when the field gains focus and closes when it loses
 		// it.
 		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
 			@Override
 			public void onFocusChange(View v, boolean hasFocus) {
 				if ( imm == null )
 					imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	 			if(hasFocus)
	 				imm.showSoftInput(v, 0); // EditText にフォーカスが当たったら、ソフトキーボード表示
	 			else
	 				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // ソフトキーボードを非表示
 			}
 		});

	    // Only the ACTION_DOWN of Enter is handled, so the matching key-up does not start a second
	    // search. All other keys return false and are processed normally.
	    edit.setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            boolean ret = false;
	            if(event.getAction() == KeyEvent.ACTION_DOWN){
	                if(keyCode == KeyEvent.KEYCODE_ENTER){

						// ソフトキーボードを非表示
						if ( imm == null )
							imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	                	// 実行
						String txt = edit.getText().toString();
						// preText starts as "", so pressing Enter on a field that has stayed empty
						// never calls the listener.
						if ( !txt.equals(preText) ) {
							preText = txt;
			        		if ( listener != null )
			        			listener.searchBarStart(txt);
						}

			        	// Empty text closes the bar whether or not the listener was called.
			        	// Clearing "abc" and pressing Enter first sends "" to the listener and
			        	// then hides the bar.
			        	if ( txt.length() == 0 ) setVisibility( View.GONE );
	                  ret = true;
	                }
	            }
	            return ret;
	        }
	    });
		edit.setWidth(50);
		edit.setText("", EditText.BufferType.EDITABLE);
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		// Fixed pixel size of 300 by 50, applied directly to the view, so it is not scaled for
		// screen density.
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(300, 50);
		edit.setLayoutParams(lp3);
		layer.addView(edit);

		// ボタン
	    LinearLayout.LayoutParams bttn = new LinearLayout.LayoutParams(50,50);
	    ClassLoader cl = getClass().getClassLoader();
	    // One Drawable instance is loaded here and shared by all four buttons.
	    Drawable backPush = Util.createDrawable(cl, "res/drawable-nodpi/btn_back.png");

		clear = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/clear.png") );
		clear.backPush = backPush;
		clear.setOnClickListener( this );
		layer.addView(clear, bttn);

		prev = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/ic_menu_back.png") );
		prev.backPush = backPush;
		prev.setOnClickListener( this );
		layer.addView(prev, bttn);

		next = new MyImageButton(context, Util.createBitmap(cl, "res/drawable-nodpi/ic_menu_forward.png") );
		next.backPush = backPush;
		next.setOnClickListener( this );
		layer.addView(next, bttn);

		// This filler takes the remaining width and right-aligns its content, which pushes the
		// close button to the far edge of the strip.
		LinearLayout ll_r = new LinearLayout(context);
		ll_r.setGravity( Gravity.RIGHT );
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layer.addView(ll_r, lp);
		close = new MyImageButton(context, BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_close_clear_cancel ) );
		close.backPush = backPush;
		close.setOnClickListener( this );
		ll_r.addView(close, bttn);
	}

	/**
	 * Must be the last call made on the bar. Afterwards the child fields are null, so
	 * setVisibility, onClick or a key event would dereference null.
	 */
	public void destroy(){
		Util.destroyViewGroup( this );
		label.destroyDrawingCache();
		label = null;
		edit.destroyDrawingCache();
		edit.setOnKeyListener(null);
		edit.setOnFocusChangeListener(null);
		edit = null;
		clear.destroy();
		clear = null;
		prev.destroy();
		prev = null;
		next.destroy();
		next = null;
		close.destroy();
		close = null;
		listener = null;
		clickListener = null;
		imm = null;
		preText = null;
	}

	@Override
	public void setVisibility( int i ) {
		super.setVisibility(i);
		// 表示になったらフォーカスを当てる
		if ( i == View.VISIBLE ) {
			edit.requestFocus();			
		}
	}

	@Override
	public void onClick(View v) {
		if ( v == close )
			setVisibility( View.GONE );
		else if ( v == clear )
			edit.setText("");
		else if ( clickListener != null )
			clickListener.onClick(v);
	}

	/**
	 * イベントリスナ指定
	 */
	public void setSearchBarListener( SearchBar.Listener l ) {
		listener = l;
	}

	@Override
	public void setOnClickListener(OnClickListener l){
		clickListener = l;
	}

	/***
	 * 検索バーイベント通知リスナー
	 */
	public interface Listener{
		/**
		 * 検索開始
		 */
		public void searchBarStart(String txt);
	};
}
