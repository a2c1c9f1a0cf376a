/*
 * Base for loaders that fill an HtmlBook from table-of-contents items while a loading view is
 * shown. Subclasses do the work in startDL, pass each TocItem with its page URL and thumbnail to
 * addItem2Book, and then tell the Listener. halt sets haltFlg, which subclasses check in order to
 * stop. destroy halts and drops both the book and the listener.
 */
package jp.co.mellerel.book.html.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.viewer.HtmlBook;
import jp.co.mellerel.book.html.viewer.PageData;
import jp.co.mellerel.book.html.viewer.ThumbViewData;
import jp.co.mellerel.util.LoadingView;

public abstract class BookLoader extends LoadingView {
	//-------------------------------------------------------------------------------
    // メンバ変数
	//-------------------------------------------------------------------------------
    protected Setting setting;
    protected HtmlBook book;
    protected Listener listener;
    /**
     * Volatile, so a halt() made on one thread is seen by a loop that reads the flag on another
     * thread.
     */
    protected volatile boolean haltFlg;


	//-------------------------------------------------------------------------------
    // パブリック関数
	//-------------------------------------------------------------------------------
    public interface Listener {
        public void bookLoadFinished();
    }

    public BookLoader(Context context, Setting s) {
        super(context);
        setting = s;
        listener = null;
        haltFlg = false;

        setColor(setting.BG_COLOR, setting.FG_COLOR);
        setText("loading...");
    }
    public void destroy() {
        super.destroy();
        halt();
        this.book = null;
        this.listener = null;
    }
    public abstract void startDL();
    public void halt() {
        haltFlg = true;
    }
    public void setBook(HtmlBook s) {
        this.book = s;
    }
    public void setListener(Listener newListener) {
        this.listener = newListener;
    }
    /**
     * Routes an item by its lower-cased type. "0" adds a page to the _Tate list and "1" adds one
     * to the _Yoko list. "thumb0" and "thumb1" replace the matching thumb view data, built from
     * the item height. "common" is ignored, and any other type only logs a warning. Nothing is
     * added once book is null, for example after destroy.
     */
    protected void addItem2Book(TocItem item, String index_url, Bitmap thumb) {
        if (this.book == null) return;

        String item_type = item.type().toLowerCase();
        if ("0".equals(item_type)) {
            this.book.addPageData_Tate(new PageData(index_url, item.number(), item.pathWithoutExt(), thumb));
        } else if ("1".equals(item_type)) {
            this.book.addPageData_Yoko(new PageData(index_url, item.number(), item.pathWithoutExt(), thumb));
        } else if ("thumb0".equals(item_type)) {
            this.book.setThumbViewData_Tate(new ThumbViewData(index_url, item.height()));
        } else if ("thumb1".equals(item_type)) {
            this.book.setThumbViewData_Yoko(new ThumbViewData(index_url, item.height()));
        } else if (!"common".equals(item_type)) {
            // common タイプのものは何もしない
            // それ以外は警告を出す
            Log.w("myLog", "BookLoader - error: unknown type '" + item_type + "'");
        }
    }
}
