/*
 * Runs an HTML book viewer: it stacks the book pages, an optional splash, a loader, an in-app
 * browser and a thumbnail list as full-screen layers, with a menu on top. The splash and the
 * loader run at the same time, and the viewer starts only once both are gone, whichever of them
 * finishes last. Link taps from pages, the browser and thumbnails all pass through gotoURL, which
 * turns custom schemes into navigation, reload or movie playback. getState and loadState save and
 * restore the page lists, thumbnails, layer visibility and browser content across activity
 * recreation.
 */
package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import jp.co.mellerel.book.base.BookViewController;
import jp.co.mellerel.book.base.HtmlPageView;
import jp.co.mellerel.book.html.ActivityBase;
import jp.co.mellerel.book.html.InstanceState;
import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.loader.BookLoader;
import jp.co.mellerel.book.html.loader.LocalBookLoader;
import jp.co.mellerel.book.html.loader.NewBookLoader;
import jp.co.mellerel.book.html.loader.WebBookLoader;
import jp.co.mellerel.util.LoadingView;
import jp.co.mellerel.util.TRIBrowser;
import jp.co.mellerel.util.Util;

public class HtmlBookViewController extends BookViewController implements
		SplashView.Listener, BookLoader.Listener,
		HtmlPageView.Listener, TRIBrowser.Listener, ThumbView.Listener{
	/**
	 * Non-null only while a download or load is running; toggleMenu and load both treat a non-null
	 * loader as busy.
	 */
	private BookLoader loader;
	private SplashView splash;
	private TRIBrowser browser;
	private ThumbView thumbView;
	private Setting setting;
	private ActivityBase mainActivity;
	private MenuView menu;
	private HtmlBook jbook;
	/**
	 * Remembers the parameter of the last load() so that "command:startDL" repeats that same load;
	 * startDL sets it back to null.
	 */
	private NewBookLoader.Parameter last_load_param;
	
	/**
	 * Views are added in this order, so later ones (browser, then thumbnails) sit above the book
	 * and splash; the menu goes on its own menu layer.
	 */
	public HtmlBookViewController(ActivityBase context, Setting s, int w, int h) {
		super(context, w, h);
		this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		setting = s;
		last_load_param = null;
		mainActivity = context;
		
		setupMenu(context);
		
		jbook = new HtmlBook(context, s, w, h);
		jbook.setHtmlPageViewListener(this);
		jbook.addAllViewsToController(this);
		book = jbook;
		loader = null;
		
		// splash
		if(Setting.SPLASH.TIME > 0){
			// The splash is created only when a positive splash time is configured; otherwise
			// splash stays null and a finished load starts the viewer at once.
			splash = new SplashView(context, w, h);
			splash.setSplashViewListener(this);
			splash.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			addSubviewFullscreen(splash);
		}else splash = null;
		
		
		
		browser = new TRIBrowser(context);
		browser.setTRIBrowserListener(this);
		addSubviewFullscreen(browser);
		browser.setVisibility(View.GONE);
		
		
		
		thumbView = new ThumbView(context);
		thumbView.setThumbViewListener(this);
		addSubviewFullscreen(thumbView);
		thumbView.setVisibility(View.GONE);
		
	}
	
	/**
	 * Halts any running download before the loader is destroyed, so the loader is not torn down
	 * mid-transfer.
	 */
	public void destroy(){
		super.destroy();
		
		stopDL();
		
		jbook.destroy();
		jbook = null;
		
		if(splash!=null){
			splash.destroy();
			splash = null;
		}
		
		if(loader != null){
			loader.destroy();
			loader = null;
		}
		
		
		
		
		thumbView.destroy();
		thumbView = null;
		
		
		
		mainActivity = null;
		
		browser.destroy();
		browser = null;
		
		menu.destroy();
		menu = null;
	}
	
	/**
	 * SERVER_DATA picks a loader that downloads the book; otherwise the book is read locally.
	 */
	private BookLoader createBookLoader(Context c){
		if(setting.SERVER_DATA) return new WebBookLoader(c,setting);
		else return new LocalBookLoader(c,setting);
	}
	
	@Override
	public void start(){
		if(splash!=null) splash.start();
		startDL();
	}
	
	/**
	 * Like start(), but uses the parameterised NewBookLoader instead of the setting-chosen loader.
	 */
	public void start(NewBookLoader.Parameter param) {
		if(splash!=null) splash.start();
		load(param);
	}
	
	/**
	 * Called once both loading and the splash are done; it removes whichever of the two is still
	 * attached so neither covers the pages.
	 */
	private void startViewer(){
		if(loader != null){
			loader.setVisibility(View.GONE);
			removeSubviewFullscreen(loader);
			loader.destroy();
			loader = null;
		}
		
		if(splash != null){
			splash.setVisibility(View.GONE);
			removeSubviewFullscreen(splash);
			splash.destroy();
			splash = null;
		}
		
		// Thumbnail data depends on the current orientation, so it must be chosen before
		// orientation is unlocked below.
		thumbView.setData(Util.isPortrait(getContext())?jbook.thumbViewData_Tate():jbook.thumbViewData_Yoko());
		reload();
		
		// Unlocks rotation, which startDL and load had fixed to the orientation at load time.
		mainActivity.setOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	// ステート取得
	public InstanceState getState(){
		// The returned state holds only copies of the page lists and thumbnail data, so the live
		// book stays untouched when pictures are cleared.
		InstanceState state = new InstanceState();
		
		// ページ
		state.pageNumber = currentPage.number();
		
		// ページリスト
		for(PageData pd : jbook.pageList_Tate()) state.pageList_tate.add(new PageData(pd));
		for(PageData pd : jbook.pageList_Yoko()) state.pageList_yoko.add(new PageData(pd));
		
		// サムネイル
		state.thumbViewData_tate = new ThumbViewData(jbook.thumbViewData_Tate());
		state.thumbViewData_yoko = new ThumbViewData(jbook.thumbViewData_Yoko());
		
		// Pictureをnullに
		for(PageData pd : state.pageList_tate) pd.setPicture(null);
		for(PageData pd : state.pageList_yoko) pd.setPicture(null);
		
		// メニュー
		state.menuVis = menu.getVisibility();
		
		// サムネイル一覧
		state.thumbVis = thumbView.getVisibility();
		
		// ブラウザ（ヘルプ・サイトなど）
		state.browserVis = browser.getVisibility();
		state.browserUrl = browser.getUrl();
		state.browserHtmlStr = browser.getHtmlStr();
		
		return state;
	}

	// ステート復元
	public void loadState(InstanceState state){
		// サムネイル
		jbook.setThumbViewData_Tate(state.thumbViewData_tate);
		// Thumbnails are restored first, and startViewer later hands the orientation-matching set
		// to the thumbnail view.
		jbook.setThumbViewData_Yoko(state.thumbViewData_yoko);
		
		// ページ達
		jbook.clearPageList();
		// The page list is cleared first so that restored pages are not appended to stale ones.
		for(PageData pd : state.pageList_tate) jbook.addPageData_Tate(pd);
		for(PageData pd : state.pageList_yoko) jbook.addPageData_Yoko(pd);
		
		// A fresh first page is built and then moved to the saved page number, rather than reusing
		// any old page object.
		currentPage = jbook.createFirstPage();
		jbook.gotoPage(currentPage, state.pageNumber);
		
		// メニュー
		menu.setVisibility(state.menuVis);
		
		// サムネイル一覧
		thumbView.setVisibility(state.thumbVis);
		
		browser.setVisibility(state.browserVis);
		// Saved inline HTML wins over the URL; the URL is then used as its base, and otherwise it
		// is loaded directly.
		if(state.browserHtmlStr != null) browser.loadHTML(state.browserHtmlStr, state.browserUrl);
		else browser.loadURL(state.browserUrl);
		
		// ビューアの始まり（終わり）
		startViewer();
	}
	
	// ローディング表示
	@Override
	protected void setBackgroundView(FrameLayout bgView_, Context c) {
		// The background layer shows a loading indicator behind the pages.
		bgView_.addView(new LoadingView(getContext(), false));
	}

	// 一番上のレイヤー
	protected void setupMenu(Context c){
		// The menu goes on the menu layer rather than among the full-screen subviews, so it sits
		// above them all.
		menu = new MenuView(c,setting);
		getMenuLayer().addView(menu);
		
		// MenuView routes this single listener to each of its buttons, so the clicked button is
		// found by identity.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(v==menu.updateButton){							// 更新
					startDL();
				}else if(v==menu.siteButton){						// サイト
					Util.openURLwithBrowser(getContext(), setting.SITE_URL);
				}else if(v==menu.contentsButton){					// 目次へ
					// Page 0 is treated as the contents page.
					book.gotoPage(currentPage,0);
					reload();
				}else if(v==menu.thumbButton){						// サムネイル一覧
					showThumbView();
				}else if(v==menu.helpButton){						// ヘルプ
					showHelp();
				}
			}
		});
		
		// Hidden until toggleMenu shows it.
		menu.setVisibility(View.GONE);
	}
	
	// メニュー切り替え
	public void toggleMenu(){
		// Menu toggling is ignored while a loader or splash is still on screen.
		if(loader!=null||splash!=null){
			;
		}else{
			if(menu.getVisibility()==View.VISIBLE){
				hideMenu();										// 閉じ
			}else{
				menu.setVisibility(View.VISIBLE);				// 開き
			}
		}
	}
	
	// メニュー閉じ
	private void hideMenu(){
		menu.setVisibility(View.GONE);
	}

	@Override protected void touchesBegan1() {}
	@Override protected void updateCurrentPage1() {}
	@Override protected void updatePageView1() {}
	
	
	// ----------------------- ダウンロード通信系 -----------------------
	public void startDL(){
		// Clearing the parameter makes a later "command:startDL" run a plain download again.
		last_load_param = null;
		// Locks the current orientation for the duration of loading; startViewer unlocks it.
		mainActivity.setOrientation(Util.isPortrait(getContext())?android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// An existing loader is reused, so pressing update during a download restarts it on the
		// same view.
		if(loader == null){
			loader = createBookLoader(getContext());
			loader.setListener(HtmlBookViewController.this);
			
			// addView at the splash's index puts the loader beneath the splash, so the splash
			// stays on top until it finishes.
			if(splash==null) addSubviewFullscreen(loader);
			else addView(loader, indexOfChild(splash));
		}
		
		jbook.clearPageList();
		loader.setBook(jbook);
		loader.startDL();
	}
	
	public void load(NewBookLoader.Parameter param) {
		last_load_param = param;
		mainActivity.setOrientation(Util.isPortrait(getContext())?android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// A second load while one is running is ignored, with only a warning in develop mode.
		if(loader != null){
			if(setting.DEVELOP_MODE) android.util.Log.w("myLog", "HtmlBVCont - 多重 load() 禁止");
		}else{
			loader = new NewBookLoader(getContext(), setting);
			loader.setListener(HtmlBookViewController.this);
			
			if(splash==null) addSubviewFullscreen(loader);
			else addView(loader, indexOfChild(splash));
			
			jbook.clearPageList();
			loader.setBook(jbook);
			((NewBookLoader)loader).load(param);
		}
	}
	
	/**
	 * Only halts; the loader itself is removed later, by bookLoadFinished or destroy.
	 */
	private void stopDL(){
		if(loader != null) loader.halt();
	}
	
	
	@Override
	public void bookLoadFinished(){
		// The loader is removed as soon as the book is ready, even if the splash is still showing.
		if(loader!=null){
			loader.setVisibility(View.GONE);
			removeSubviewFullscreen(loader);
			loader.destroy();
			loader = null;
		}
		
		// The previous page view is destroyed before a new first page replaces it.
		if(currentPage!=null) currentPage.destroy();
		currentPage = book.createFirstPage();
		
		// With a splash still running, splashViewDidFinish starts the viewer instead.
		if(splash==null) startViewer();
	}
	// ---------------------------------------------------------------
	
	
	
	
	
	
	// ヘルプ
	private void showHelp(){
		// Buttons are enabled only while the title and help URL are set, then disabled again
		// before the browser is shown.
		browser.browserButtonEnable(true);
		browser.setTitle("");
		browser.loadURL(setting.HELP_HTML_URL);
		browser.browserButtonEnable(false);
		showBrowser();
	}
	
	
	// サムネイル一覧
	private void showThumbView(){
		// Skipped when already visible or when the thumbnail height is still 0, since the slide-in
		// distance would be zero.
		if(thumbView.getVisibility()==View.VISIBLE) return;
		if(thumbView.getThumbHeight() == 0) return;
		
		thumbView.setCurrentNum(currentPage.number());
		thumbView.setVisibility(View.VISIBLE);
		
		// Slides the list up from one thumbnail height below into place over 200 ms.
		TranslateAnimation anime = new TranslateAnimation(0, 0, thumbView.getThumbHeight(), 0 );
		anime.setDuration(200);
		thumbView.startAnimation(anime);
	}
	public void hideThumbView() {
		if(thumbView.getVisibility()!=View.VISIBLE) return;
		
		TranslateAnimation anime = new TranslateAnimation(0, 0, 0, thumbView.getThumbHeight() );
		anime.setDuration(200);
		
		thumbView.startAnimation(anime);
		thumbView.setVisibility(View.GONE);
	}
	
	// サムネイル一覧表示中か。
	public boolean thumbViewIsVisible() {
		return thumbView.getVisibility()==View.VISIBLE;
	}
	
	
	// ブラウザ画面
	private void showBrowser(){
		browser.setVisibility(View.VISIBLE);
		
		// Slides the browser up from the bottom by the page height over 600 ms.
		TranslateAnimation anime = new TranslateAnimation(0, 0, pageRect.height(), 0 );
		anime.setDuration(600);
		
		browser.startAnimation(anime);
	}
	private void hideBrowser(){
		
		TranslateAnimation anime = new TranslateAnimation(0, 0, 0, pageRect.height() );
		anime.setDuration(600);
		// When the slide-out ends the browser loads a blank page, so the old content is gone the
		// next time it is shown.
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				browser.loadURL("about:blank");
			}
		});
		
		browser.startAnimation(anime);
		browser.setVisibility(View.GONE);
	}
	
	
	
	// リンク先処理。対応したらtrue
	private boolean gotoURL(String url){
		boolean result = false;
		
		if(setting.DEVELOP_MODE) android.util.Log.i("myLog.test", "HtmlBVCont.gotoURL " + url);
		
		// The command checks use endsWith, so any URL ending in the command text matches, whatever
		// comes before it.
		if(url.endsWith("command:startDL")){
			if(last_load_param == null) startDL();
			else load(last_load_param);
			hideThumbView();
			result = true;
		}else if(url.endsWith("command:finishViewer")){
			mainActivity.finish();
			result = true;
		}else if(url.startsWith("gotoNumber:")){
			// For example "gotoNumber:12" goes to page 12; a non-numeric suffix makes parseInt
			// throw NumberFormatException.
			int num = Integer.parseInt( url.substring("gotoNumber:".length()) );
			book.gotoPage(currentPage, num);
			hideThumbView(); hideMenu();
			
			reload();
			
			result = true;
			
		}else if(url.startsWith("goto:")){
			// The text after "goto:" is a page name resolved by the book, not a number.
			final String name = url.substring("goto:".length());
			jbook.gotoPage(currentPage, name);
			
			hideThumbView(); hideMenu();
			reload();
			result = true;
			
		}else if(url.startsWith("localMovie:")){	// アプリ内同梱
			String name = url.substring("localMovie:".length());
			// The extension is dropped for the resource lookup, e.g. "localMovie:intro.mp4" plays
			// the resource named "intro".
			int i = name.lastIndexOf('.');
			if(i >= 0) name = name.substring(0, i);
			mainActivity.playMovieInRes(name);
			result = true;
		}else if(url.endsWith(".mp4") || url.endsWith(".m4v")){	// アプリ内ダウンロード
			String dirPath = mainActivity.getFilesDir().getAbsolutePath() + "/";
			
			String fileName = url.substring(dirPath.length()+7).replaceAll("/", "_");
			url = "file://"+dirPath + fileName;
			mainActivity.playMovie(url);
			result = true;
		}else if(url.startsWith("file://")){
			
			// Any other local file opens in the in-app browser with its buttons enabled.
			browser.browserButtonEnable(true);
			browser.setTitle("");
			browser.loadURL(url);
			showBrowser();
			result = true;
		}
		
		return result;
	}
	
	
	
	// -------------- スプラッシュコールバック --------------
	@Override public void splashViewDidStart(SplashView v) {}
	@Override public void splashViewDidFinish(SplashView v) {
		if(splash!=null){
			splash.setVisibility(View.GONE);
			removeSubviewFullscreen(splash);
			splash.destroy();
			splash = null;
		}
		
		if(loader!=null) loader.setVisibility(View.VISIBLE);
		else startViewer();
	}
	
	// ------- ページビューコールバック（重要！）--------
	@Override
	public boolean shouldOverrideUrlLoading(HtmlPageView pageView, String url) {
		if(gotoURL(url)) ;
		else{
			// Links not handled by gotoURL open in the external browser, with an "open:" prefix
			// stripped first.
			String openURL = url.startsWith("open:")? url.substring(5) : url;
			Util.openURLwithBrowser(getContext(), openURL);
		}
		// Always returns true, so the page view never navigates away by itself.
		return true;	// リンクさせない
	}

	
	// ------ TRIBrowserコールバック--------
	@Override public void triBrowserClosed(TRIBrowser browser) { hideBrowser();}
	@Override public boolean shouldOverrideUrlLoading(TRIBrowser browser,String url) {
		// Unhandled URLs return false, so the in-app browser follows them normally and stays open.
		boolean result = gotoURL(url);
		if(result) hideBrowser();
		return result;	// 処理済みならリンクさせない
	}
	
	
	// ---- thmbViewコールバック-------
	@Override public void thumbViewClosed(ThumbView tv) { hideThumbView(); }
	/**
	 * The thumbnail list is closed whether or not gotoURL handled the URL, and the link is always
	 * consumed.
	 */
	@Override public boolean shouldOverrideUrlLoading(ThumbView tv,String url) {
		gotoURL(url);
		hideThumbView();
		return true;
	}
	// -------------------------------------
}
