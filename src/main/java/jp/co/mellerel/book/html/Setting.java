/*
 * Holds per-project configuration as public fields that a subclass, returned from
 * ActivityBase.createSetting, may reassign. ActivityBase reads DEVELOP_MODE to record memory and
 * keep its overlay hidden, ORIENTATION to choose the requested screen orientation, and the two
 * colors to style the overlay. DEVELOP_MODE defaults to true and ORIENTATION to FREE.
 */
package jp.co.mellerel.book.html;

import android.graphics.Color;

/**
 * <p>タイトル: Setting プロジェクトごとの設定</p>
 */
public abstract class Setting {
	// ----------------------------------------------------------------------------
	// BASE
	// 基本情報を管理する場所
	// スプラッシュページ情報もここ。
	// ----------------------------------------------------------------------------

	// 開発モード (メモリ表示を有効にし、ロック画面を表示しない)
	public boolean DEVELOP_MODE = true; // リリース時にはfalseにする

	// 基礎になるパス
	public String SAVE_DIR = "/mnt/sdcard/test/develop";

	// 会社のwebサイトのURL
	public String SITE_URL = "http://publisher.example/";

	// User-Agent 指定しない場合は null
	public String USER_AGENT = null;

	// Basic認証のユーザ名 パスワード
	public String BASIC_USER = "";
	public String BASIC_PASS = "";
	// アップデートボタンを表示するかどうか
	public boolean HAS_UPDATE_BUTTON = false;

	// ロック画面の背景・前景色
	public int BG_COLOR = Color.BLACK;
	/**
	 * Both colors are applied to the overlay's text and background once, in ActivityBase.onCreate,
	 * so later changes have no effect on an existing activity.
	 */
	public int FG_COLOR = Color.WHITE;

	// サーバーデータ関連の設定
	public boolean SERVER_DATA = true;
	public String BASE_URL = "http://sample2.publisher.example/bookdata/develop/html/lozvpn5we8wsqajh.php?p=";
	public String XML_NAME = "pn48pbme0taa9owz.xml";
	public String PHP_DATE_PARAM = "date";
	public String ZIP_PASS = "";

	// ==================================================
	// 初期起動画面
	// ==================================================
	public String DEFAULT_HTML_URL;

	// ==================================================
	// ヘルプhtmlの場所
	// ==================================================
	public String HELP_HTML_URL;

	// ==================================================
	// スプラッシュ画面設定
	// 表示時間・サイズ・ページ・背景色
	// ==================================================
	public static class SPLASH {
		// 表示時間
		public static int TIME = 0;
		// サイズ
		public static int WIDTH = 3;
		/**
		 * The SPLASH fields are static, so an assignment changes them for the whole process rather
		 * than for one Setting instance.
		 */
		public static int HEIGHT = 4;
		// URL ローカルファイルの場合は file:/// と指定
		public static String URL = "file:///android_asset/splash/splash.html";
		// 背景色
		public static int BG_COLOR = Color.BLACK;
	}

	// ==================================================
	// 再生の向き
	// ==================================================
	public int ORIENTATION = ActivityBase.FREE;

}
