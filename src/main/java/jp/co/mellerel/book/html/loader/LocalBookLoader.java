/*
 * Fills the book from files bundled in the app's assets. The TOC XML named by setting.XML_NAME
 * lists the items. Each item's path, minus ".zip", names an asset folder, and that folder's
 * index.html is passed to addItem2Book together with an optional thumb/<name>.jpg. All of this
 * runs synchronously inside startDL, after which the listener is called through Util.mHandler.
 */
package jp.co.mellerel.book.html.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.util.Util;

public class LocalBookLoader extends BookLoader {
	//-------------------------------------------------------------------------------
    // パブリック関数
	//-------------------------------------------------------------------------------
    public LocalBookLoader(Context context, Setting s) {
        super(context, s);
        setText("データロード中...");
    }
    public void destroy() {
        super.destroy();
        halt();
        this.book = null;
        this.listener = null;
    }
    public void startDL() {
        // Starts as an empty TOC, so if the asset cannot be opened the loop below runs zero times
        // and the listener is still notified.
        TocXml toc = new TocXml(null);
        try {
            InputStream is = getContext().getAssets().open(setting.XML_NAME);
            toc = new TocXml(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (TocItem item : toc.items()) {
            String zip_name = item.path();
            // For example, "ch1.zip" becomes "ch1", which is then used as the asset folder for the
            // page URL and as the thumbnail name.
            if (zip_name.endsWith(".zip")) {
                zip_name = zip_name.substring(0, zip_name.lastIndexOf('.'));
            }
            try {
                String[] fileList = getContext().getAssets().list(zip_name);
                for (String f_path : fileList) {
                    if (f_path.endsWith(".mp4") || f_path.endsWith(".m4v")) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap thumb = null;
            // A missing thumbnail is not an error: the exception is swallowed and thumb stays
            // null.
            try {
                InputStream is = getResources().getAssets().open("thumb/" + zip_name + ".jpg");
                thumb = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
            }
            addItem2Book(item, "file:///android_asset/" + zip_name + "/index.html", thumb);
        }
        if (setting.DEVELOP_MODE) {
            if (book.getPageListLength_Tate() == 0) Log.i("myLog", "LocalBookLoader - 縦データがありません");
            if (book.getPageListLength_Yoko() == 0) Log.i("myLog", "LocalBookLoader - 横データがありません");
        }
        // The callback is queued on Util.mHandler rather than called directly, so it runs later on
        // that handler's thread.
        if (listener != null) {
            Util.mHandler.post(new Runnable() {
                public void run() {
                    listener.bookLoadFinished();
                }
            });
        }
        toc.destroy();
    }
}
