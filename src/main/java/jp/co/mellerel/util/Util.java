/*
 * Static helpers shared by the app. setActivity stores the application context that showToast
 * needs, so it must be called before the first toast. Other helpers cover display and device
 * queries, version code lookup, text file reading, and images loaded from class-loader resources.
 * Resources and assets are copied to private files only when the app version rises, tracked per
 * file name in SharedPreferences. Teardown helpers empty view groups and destroy WebViews.
 */
package jp.co.mellerel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * アプリケーション共通基礎ライブラリ
 */
public class Util{

	/**
	 * The application context is stored rather than the activity, so the static field does not
	 * keep a finished activity alive. Only showToast reads it.
	 */
	private static Context context = null;

	public static void setActivity( Activity c ) {
		if ( c == null )
			context = null;
		else
			context = c.getApplicationContext();
	}

	public static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	/**
	 * アプリケーションフレームの取得
	 */
 	public static Rect appliFrame( Context ctxt ) {
 		// Uses the whole default display's size, not the size of this app's window.
 		WindowManager wm = (WindowManager)ctxt.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// Width、Heightの取得
		int width = disp.getWidth();
		int height = disp.getHeight();

		// On one specific device model, 48 px is taken off the reported height.
		if ( "L-06C".equals(Build.MODEL) ) {
			// L-06C のみ高さを 48px 補正する
			height -= 48;
		}

		return new Rect(0,0, width,height );
	}

	/**
	 * USBDebugか?
	 */
	public static boolean isUsbDebugMode() {
		String str = null;
		Process process = null;
		try{
			// Runs getprop as a separate process and reads only the first line of its output. Any
			// IOException leaves str null, which yields false.
			process = Runtime.getRuntime().exec("getprop persist.service.adb.enable");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 10*1024);
			str = reader.readLine();
			reader.close();
		}catch (IOException e) {
		}
		if ( process != null ) process.destroy();
		return "1".equals(str);
	}

	/**
	 * Debuggableか
	 */
	public static boolean isDebuggable( Context ctxt ) {
	    boolean debuggable = false;

	    PackageManager  pm = ctxt.getPackageManager();
	    try {
	        ApplicationInfo ai = pm.getApplicationInfo( ctxt.getPackageName(), 0 );
	        // The result is true only if FLAG_DEBUGGABLE is set in the installed package's flags.
	        debuggable =  ( 0 != ( ai.flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	    } catch ( PackageManager.NameNotFoundException e ) {
	    /* debuggable variable will remain false */
	    }
	    return debuggable;
	}

	public static boolean isPortrait( Context ctxt ) {
		// Any orientation other than landscape, including undefined, counts as portrait.
		return ctxt.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * application versionCodeの取得
	 */
	public static int getVersionCode(Context ctxt) {
		PackageManager pm = ctxt.getPackageManager();
		// Stays 0 if the package lookup fails. is2file relies on that value in its version check.
		int versionCode = 0;
		try {
			PackageInfo info = pm.getPackageInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 外部ブラウザでURLを開く
	 */
	public static void openURLwithBrowser(Context con, String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		con.startActivity(i);
	}

	/**
	 * 設計サイズ(横幅)
	 */
	public static int designWidth() {
		// Fixed design width and height of 768 by 1024, independent of the device.
		return 768;
	}
	/**
	 * 設計サイズ(縦幅)
	 */
	public static int designHeight() {
		return 1024;
	}

	public static boolean raw2file(Context ctxt, int resId, String fileName){
		return raw2file(ctxt, resId, fileName, Context.MODE_PRIVATE, false);
	}

	/**
	 * Closes the resource stream after copying. Any exception, including one from opening the
	 * resource, returns false.
	 */
	public static boolean raw2file(Context ctxt, int resId, String fileName, int mode, boolean everWrite){
		try{
			InputStream inStream = ctxt.getResources().openRawResource(resId);
			boolean ret = is2file( ctxt, inStream, fileName, mode, everWrite );
			inStream.close();
			return ret;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public static boolean assets2file(Context ctxt, String asset, String fileName) {
		return assets2file(ctxt, asset, fileName, Context.MODE_PRIVATE, false);
	}

	public static boolean assets2file(Context ctxt, String asset, String fileName, int mode, boolean everWrite) {
		try {
			InputStream inStream = ctxt.getAssets().open(asset);
			boolean ret = is2file( ctxt, inStream, fileName, mode, everWrite );
			inStream.close();
			return ret;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 上書き指定時か、前回書き込み時よりバージョンが上がった場合のみ書き込む
	 */
	public static boolean is2file(Context ctxt, InputStream in, String fileName, int mode, boolean everWrite) {
		byte[] w = new byte[1024*10];
		int size = 0;
		BufferedOutputStream out = null;
		SharedPreferences pref = ctxt.getSharedPreferences("writeFilePref", Context.MODE_WORLD_READABLE);
		// A file name that has never been written reads as version 0.
		int prevVer = pref.getInt( fileName, 0);
		// With version code 4, a stored 3 triggers a copy and a stored 4 skips it. If
		// getVersionCode returns 0, only everWrite can cause a write.
		if ( everWrite ||
				prevVer < getVersionCode( ctxt ) ) {
			// version up or not exist判定 writing
			try{
				BufferedInputStream inb = new BufferedInputStream(in, 1024*10);
				out = new BufferedOutputStream(ctxt.openFileOutput(fileName, mode), 1024*10);
				// Copies in chunks of up to 10 KB until read returns -1. The stream is read from
				// its current position.
				while( ( size = inb.read(w) ) > 0 ) {
					out.write(w, 0, size);
				}
				out.close();
				SharedPreferences.Editor ed = pref.edit();
				// The version is recorded only after out.close succeeds, so a failed copy is
				// retried on the next call.
				ed.putInt( fileName, Util.getVersionCode( ctxt ) );
				ed.commit();
				return true;
			}catch(Exception e){
				if ( out != null  ) try{ out.close(); }catch(Exception e1){};
				e.printStackTrace();
			}
		}
		return false;
	}

	public static String createStringFromResourceFile(Context ctxt, String resource_path, String ng) {
		return createStringFromFile(ctxt, resource_path, true, ng);
	}

	public static String createStringFromFile(Context ctxt, String path, String ng) {
		return createStringFromFile(ctxt, path, false, ng);
	}

	/**
	 * ファイル(asset指定時はassets内)を文字列として読み込む 失敗時はngを返す
	 */
	public static String createStringFromFile(Context ctxt, String path, boolean asset, String ng) {
		try {
			InputStream is;
			if ( asset )
				is = ctxt.getResources().getAssets().open(path);
			else
				is = new FileInputStream(path);
			BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024*10);
			StringBuilder sb = new StringBuilder();
			String str;
			while( ( str = br.readLine() ) != null ) {
				sb.append(str).append("\n");
			}
			br.close();
			if ( is != null ) is.close();
			return sb.toString();
		} catch (Exception e) {
			Log.w("myLog", "Util ファイル読み込み失敗  " + path);
			e.printStackTrace();
			return ng;
		}
	}

	public static Bitmap createBitmap(ClassLoader cl, String resName) {
		// resName is resolved through the class loader from the classpath root, as with
		// "res/drawable-nodpi/clear.png" in SearchBar.
		return BitmapFactory.decodeStream(cl.getResourceAsStream(resName));
	}
	public static Drawable createDrawable(ClassLoader cl, String resName) {
		return Drawable.createFromStream(cl.getResourceAsStream(resName), resName);
	}


	/**
	 * Start time in milliseconds. If startCnt was never called, getCnt returns the full epoch
	 * time.
	 */
	private static long cnt = 0;
	public static void startCnt() { cnt = System.currentTimeMillis(); }
	public static long getCnt() { return System.currentTimeMillis() - cnt; }


	/**
	 * ファイル・ディレクトリを削除する
	 *
	 * @param file 削除対象ファイル
	 */
	public static void remove(File file) {

	    // Deletes depth-first, so each directory is already empty when its own delete runs.
	    if (file.exists()) {
	        if (file.isFile()) {
	            file.delete();
	        }
	        if (file.isDirectory()) {
	            File[] files = file.listFiles();
	            for (File f : files) {
	                remove(f);
	            }
	            file.delete();
	        }
	    }
	}

	/**
	 * Stops loading and clears cache, history and drawing before the WebView is destroyed last.
	 * Null is ignored.
	 */
	public static void destroyWebView( WebView v ) {
		if ( v != null ) {
			v.stopLoading();
			v.clearCache(true);
			v.clearHistory();
			v.clearView();
			v.destroyDrawingCache();
			v.destroy();
		}
	}
	/**
	 * Only detaches the children. Callers destroy each child themselves, as SearchBar and
	 * TRIBrowser do.
	 */
	public static void destroyViewGroup( ViewGroup vg ) {
		if ( vg != null ) {
			vg.removeAllViews();
			vg.destroyDrawingCache();
		}
	}

	public static void showMemory( Context ctxt, long startAvailMem ) {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) ctxt.getSystemService( Context.ACTIVITY_SERVICE );
	    activityManager.getMemoryInfo( mi );

	    // A positive value means available memory has dropped since startAvailMem was measured.
	    long mem = startAvailMem - mi.availMem;
	    // The value is split into groups of 1000 for the toast. For 12345678 bytes, mb is 12,
	    // remainder is 345 and remainder2 is 678.
	    long mb = ( mem / 1000 ) / 1000;
	    long remainder = ( mem / 1000 ) % 1000;
	    long remainder2 = mem % 1000;
	    long mb_r = ( mi.availMem / 1000 ) / 1000;
	    long remainder_r = ( mi.availMem / 1000 ) % 1000;
	    long remainder2_r = mi.availMem % 1000;
	    showToast( "Memory " + mb + ", " + remainder + ", " + remainder2 + " B  (rest " + mb_r + "," + remainder_r + "," + remainder2_r + " B)" );
	}

	/**
	 * ToastをMainThread以外からも呼べるようにするためのもろもろ
	 */
	public static final Handler mHandler = new Handler();
	private static Toast toast = null;

	public static void showToast( final String str ) {
		// Calls from threads not named "main" are re-posted through mHandler, which makes the same
		// call again on that handler's thread.
		if ( ! "main".equals( Thread.currentThread().getName() ) ) {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					showToast( str );
				}
			} );
			return;
		}

		// Cancels the previous toast so only the newest message is shown.
		if ( toast != null ) toast.cancel();
		toast = Toast.makeText( context, str, Toast.LENGTH_SHORT );
		toast.show();
		Log.i("myLog.toast", "Util.showToast " + str );
	}
}
