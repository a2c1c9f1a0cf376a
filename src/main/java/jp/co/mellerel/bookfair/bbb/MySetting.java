/*
 * Configures the inherited Setting fields for this app. It copies the default page and every asset
 * under help into app file storage, points the default and help URLs at those local files, and
 * fixes the remaining paths and flags.
 */
package jp.co.mellerel.bookfair.bbb;

import android.content.Context;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.util.Util;

public class MySetting extends Setting {
	public MySetting(Context ctxt){
		DEVELOP_MODE = false;
		
		String defaultHtml_name = "default.html"; 
		Util.assets2file(ctxt, defaultHtml_name, defaultHtml_name);
		DEFAULT_HTML_URL = "file://"+ctxt.getFileStreamPath(defaultHtml_name).getAbsolutePath();		

		try{
			String[] helps = ctxt.getResources().getAssets().list("help");
			for(String s : helps){
				// Each help asset is written under its bare name, so help.html must be one of them
				// for HELP_HTML_URL to resolve.
				Util.assets2file(ctxt, "help/"+s, s);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		HELP_HTML_URL = "file://"+ctxt.getFileStreamPath("help.html").getAbsolutePath();
		
		SPLASH.URL = null;
		
		SAVE_DIR = "/mnt/sdcard/test";
		SITE_URL = null;
		SERVER_DATA = false;
		BASE_URL = "";
		XML_NAME = "pages.xml"; 
	}
}
