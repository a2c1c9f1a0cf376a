/*
 * Manages a paged HTML book whose pages are rendered into pictures by JPageView instances and
 * shown either in that view or in a pool of PicturePageView image views. Page data is held in two
 * lists, tate and yoko; pageList points at one of them, chosen once in the constructor by
 * Util.isPortrait. loadPage renders the current page in wv and reports completion through a
 * one-shot observer. preLoad starts a chain of background renders in wv_back: each renderFinished
 * stores the page's picture, drops pictures far from the current page, and, for wv_back, starts
 * rendering the next unrendered neighbour.
 */
package jp.co.mellerel.book.html.viewer;

import android.content.Context;
import android.graphics.Picture;

import java.util.ArrayList;

import jp.co.mellerel.book.base.Book;
import jp.co.mellerel.book.base.BookViewController;
import jp.co.mellerel.book.base.HtmlPageView;
import jp.co.mellerel.book.base.LoadFinishObserver;
import jp.co.mellerel.book.base.Page;
import jp.co.mellerel.book.base.PageView;
import jp.co.mellerel.book.base.PicturePageView;
import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.util.Util;

public class HtmlBook extends Book implements HtmlPageView.LoadFinishListener {

	/**
	 * With one slot, wv[num % wv_len] always resolves to wv[0].
	 */
	private static final int wv_len = 1;

	/**
	 * Image views are reused by page number modulo this size, so page 7 is shown in iv[2].
	 */
	private static final int iv_len = 5;
	/**
	 * Caps the neighbour search in preLoad_core (four pages) and the number of rendered pictures
	 * clearExtraImage keeps (five, the current page included).
	 */
	private static final int preLoad_max = 5;
	/** 画像表示用 (PicturePageView) */
	private PicturePageView[]iv = new PicturePageView[iv_len];
	/** テキスト表示用 (JPageView) */
	private JPageView[] wv;
	/** テキスト追加ロード用 (JPageView) */
	private JPageView wv_back;

	/** 全ページーデータ。縦／横のどちらか */
	private ArrayList<PageData> pageList;
	private ArrayList<PageData> pageList_tate;
	private ArrayList<PageData> pageList_yoko;
	
	/** サムネイル用ー情報 */
	private ThumbViewData thumbViewData_tate;
	private ThumbViewData thumbViewData_yoko;

	
	public HtmlBook(Context context, Setting setting, int display_width, int display_height){
		int i;
		for(i=0; i<iv_len; i++) {
			iv[i] = new PicturePageView(context, display_width, display_height);
			iv[i].setBackgroundColor(setting.BG_COLOR);
			iv[i].setZoomFlg(PicturePageView.FIT_WIDTH);
			iv[i].a_name = "iv[" + i + "]";
		}
		
		wv = new JPageView[wv_len];
		for(i=0; i<wv_len; i++) {
			wv[i] = new JPageView(context, display_width, display_height);
			wv[i].a_name = "wv" + i;
			wv[i].setHtmlPageViewLoadFinishListener(this);
			wv[i].setBackgroundColor(setting.BG_COLOR);
			wv[i].setZoomFlg(PicturePageView.FIT_WIDTH);
		}
		wv_back = new JPageView(context, display_width, display_height);
		wv_back.a_name = "wv_back";
		wv_back.setHtmlPageViewLoadFinishListener(this);
		wv_back.setBackgroundColor(setting.BG_COLOR);

		
		pageList_tate = new ArrayList<PageData>();
		pageList_yoko = new ArrayList<PageData>();
		// pageList aliases one of the two lists; nothing here reassigns it, so later adds to that
		// list are visible through it.
		pageList = Util.isPortrait(context) ? pageList_tate : pageList_yoko;
		thumbViewData_tate = null;
		thumbViewData_yoko = null;
		
		obs = null;
		preLoad_num = -1;
	}
	public void destroy() {
		for(int i=0; i<iv_len; i++) {
			iv[i].destroy();
			iv[i] = null;
		}
		iv = null;
		
		for(int i=0; i<wv_len; i++) {
			wv[i].destroy();
			wv[i] = null;
		}
		wv = null;
		
		wv_back.destroy();
		wv_back = null;
		
		// Page data is destroyed before the lists are cleared so their held resources are
		// released, not just dropped.
		for(PageData pageData : pageList_tate) pageData.destroy();
		pageList_tate.clear();
		pageList_tate = null;
		
		for(PageData pageData : pageList_yoko) pageData.destroy();
		pageList_yoko.clear();
		pageList_yoko = null;
		
		pageList = null;
		
		thumbViewData_tate = null;
		thumbViewData_yoko = null;
		
		obs = null;
	}
	/** すべての view をデフォルト状態にして、すべてのwebView のリンクを解除する */
	private void clearViews() {
		for(int i=0; i<iv_len; i++) {
			// Page number -1 with a null picture marks each image view as showing no page.
			iv[i].setPicture(-1, null, 0, 0);
		}
		for(int i=0; i<wv_len; i++) {
			wv[i].stopLoading();
		}
		wv_back.stopLoading();
	}
	
	///////////////////////////////////////////////////////////
	// Publics ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	public void setHtmlPageViewListener(HtmlPageView.Listener listener) {
		for(int i=0; i<wv_len; i++) {
			wv[i].setHtmlPageViewListener(listener);
		}
		wv_back.setHtmlPageViewListener(listener);
	}


	/** VC に自分の PageView を追加してもらう */
	public void addAllViewsToController(BookViewController vcont) {
		vcont.addSubviewBack(wv_back);
		for(int i=0; i<iv_len; i++) vcont.preAddPageView(iv[i]);
		for(int i=0; i<wv_len; i++) vcont.preAddPageView(wv[i]);
	}
	
	
	
	
	////////////////////////////////
	// 以下、Page List 管理
	////////////////////////////////
	
	/** 読み込み済みデータ初期化 */
	public void clearPageList() {
		pageList_tate.clear();
		pageList_yoko.clear();
		// Views are reset as well, since they may still show pages from the cleared lists.
		clearViews();
	}
	
	/** ページ数 */
	public int getPageListLength_Tate() {
		return pageList_tate.size();
	}
	public int getPageListLength_Yoko() {
		return pageList_yoko.size();
	}
	
	/** リストにページデータを追加 */
	public void addPageData_Tate(PageData pageData) {
		pageList_tate.add(pageData);
	}
	public void addPageData_Yoko(PageData pageData) {
		pageList_yoko.add(pageData);
	}

	/** リストからページデータを取り出す */
	private PageData getPageData(int idx) {
		return isValidNum(idx) ? pageList.get(idx) : null;
	}

	public ArrayList<PageData> pageList_Tate() {
		return pageList_tate;
	}
	public ArrayList<PageData> pageList_Yoko() {
		return pageList_yoko;
	}

	/** サムネイル用ー情報セット */
	public void setThumbViewData_Tate(ThumbViewData _thumbViewData) {
		thumbViewData_tate = _thumbViewData;
	}
	public void setThumbViewData_Yoko(ThumbViewData _thumbViewData) {
		thumbViewData_yoko = _thumbViewData;
	}
	/** サムネイル用ー情報 */
	public ThumbViewData thumbViewData_Tate() { return thumbViewData_tate; }
	public ThumbViewData thumbViewData_Yoko() { return thumbViewData_yoko; }

	
	////////////////////////////////
	// 以下、Page 管理
	////////////////////////////////
	
	/** 初期ページ */
	@Override
	public Page createFirstPage() {
		return new MyPage(this);
	}
	
	/** 全ページ数 */
	@Override
	public int pageLength() {
		return pageList.size();
	}

	/** Boolean fns */
	@Override
	public boolean hasNext(Page page) {
		// next and prev below change the number by one without any range check; these two report
		// whether that step would land on a valid page.
		return isValidNum(page.number() + 1);
	}
	@Override
	public boolean hasPrev(Page page) {
		return isValidNum(page.number() - 1);
	}

	/** ページ移動 */
	@Override
	public void next(Page page) {
		((MyPage)page).number += 1;
	}
	@Override
	public void prev(Page page) {
		((MyPage)page).number -= 1;
	}
	@Override
	public void gotoPage(Page page, int num) {
		// Out-of-range targets are clamped: a negative number goes to page 0, anything else to the
		// last page.
		if(!isValidNum(num)) num = (num < 0 ? 0 : pageLength() - 1);
		((MyPage)page).number = num;
	}
	
	/** ページ移動 */
	public void gotoPage(Page page, String zipName) {
		// A ".zip" suffix is stripped before comparing, so "ch01.zip" matches a page whose
		// zipName() is "ch01"; the first match wins and no match leaves the page unchanged.
		if(zipName.endsWith(".zip")) zipName = zipName.substring(0, zipName.lastIndexOf('.'));
		
		final int len = pageLength();
		PageData pageData;
		for(int i=0; i<len; i++) {
			pageData= getPageData(i);
			if(pageData.zipName().equals(zipName)) {
				((MyPage)page).number = i;
				break;
			}
		}
	}

	
	@Override
	public boolean isLoaded(Page _page) {
		return true;
	}
	private boolean imageIsLoaded(int num) {
		// A page counts as loaded only once renderFinished has stored its picture.
		return isValidNum(num) && (getPageData(num).pict() != null);
	}
	private void setWV(JPageView wv, int num) {
		if(!isValidNum(num)) return;
		// Loading is skipped when the view already holds this page, which avoids reloading on
		// repeated calls.
		if(wv.number() != num) wv.loadURL(num, getPageData(num).path());
	}
	//
	//////////////////////////////////////////////////////////
	// load
	//////////////////////////////////////////////////////////
	//
	private LoadFinishObserver obs;
	/**
	 * Forwards completion to the pending obs once and then clears it, so a callback never fires
	 * twice.
	 */
	private final LoadFinishObserver loadPageAdpt = new LoadFinishObserver() {
		@Override
		public void loadFinished() {
			if(obs != null) obs.loadFinished();
			obs = null;
		}
	};
	@Override
	public void loadPage(Page page, LoadFinishObserver callback) {
		// A null callback keeps any observer still waiting from an earlier call.
		if(callback != null) obs = callback;
		
		JPageView webView = wv[page.number() % wv_len];
		setWV(webView, page.number());
		// If the page is already loaded the callback fires at once; otherwise it fires when the
		// view reports that loading has finished.
		if(!webView.isLoaded()) webView.setLoadFinishObserver(loadPageAdpt);
		else loadPageAdpt.loadFinished();
	}
	@Override
	public void loadPageAndWaitAll(Page page, LoadFinishObserver callback) {
		loadPage(page, callback);
	}
	
	
	///////////
	// preload
	///////////
	private int preLoad_num;
	@Override
	public void preLoad(Page page) {
		preLoad_num = page.number();
		preLoad_core();
	}
	/** 現在ページの前後を近い順に探し、未描画のページを裏で読み込む */
	private void preLoad_core() {
		int idx;
		for(int i=1; i<preLoad_max; i++) {
			// For i = 1 to 4 the offsets are -1, +1, -2, +2, so from page 10 the search checks 9,
			// 11, 8, 12 and renders only the first page without a picture.
			idx = (1 - (i%2) * 2) * ((i+1)/2) + preLoad_num;
			if( isValidNum(idx) && !imageIsLoaded(idx)) {
				setWV(wv_back, idx);
				return;
			}
		}
	}
	/** 現在ページに近い描画済みページを preLoad_max 件残し、それより遠いページの描画を破棄する */
	private void clearExtraImage() {
		int idx;
		int i = 0;
		int cnt = 0;
		boolean _isValid = true;
		// Walks outward from the current page (offset 0, then -1, +1, -2, ...) until five rendered
		// pictures are counted; two invalid indices in a row mean both ends of the book have been
		// passed, so there is nothing to prune.
		while(cnt < preLoad_max) {
			idx = (1 - (i%2) * 2) * ((i+1)/2) + preLoad_num;
			if(isValidNum(idx)) {
				_isValid = true;
				if(imageIsLoaded(idx)) cnt ++;
			}else if(_isValid) {
				_isValid = false;
			}else{
				return;
			}
			i++;
		}

		// Every page beyond the point where the count was reached loses its picture, until both
		// ends of the book have been passed.
		while(true) {
			idx = (1 - (i%2) * 2) * ((i+1)/2) + preLoad_num;
			if(isValidNum(idx)) {
				_isValid = true;
				getPageData(idx).setPicture(null);
			}else if(_isValid) {
				_isValid = false;
			}else{
				return;
			}
			i++;
		}
	}
	
	////////////////
	// Get PageView
	////////////////
	@Override
	public PageView getPageView(Page page) {
		int num = page.number();
		JPageView webView = wv[num % wv_len];
		setWV(webView, num);

		// A rendered picture is preferred; until one exists, the page's thumbnail is shown in its
		// place.
		Picture picture = getPageData(num).pict();
		if(picture != null) {
			webView.setPicture(page.number(), picture, 0, 0);
		}else {
			webView.setBitmap(page.number(), getPageData(page.number()).thumb());
		}
			
		return webView;
	}
	@Override
	public PageView getPageViewImage(Page page) {
		int idx = page.number() % iv_len;
		Picture picture = getPageData(page.number()).pict();
		if(picture != null) {
			iv[idx].setPicture(page.number(), picture, 0, 0);
		}else {
			iv[idx].setBitmap(page.number(), getPageData(page.number()).thumb());
		}
		return iv[idx];
	}

	@Override
	public void loadFinished(HtmlPageView htmlPageView) {
	}

	/** HtmlPageView.LoadFinishListener を実装 */
	@Override
	public void renderFinished(HtmlPageView view) {
		int num = view.number();
		// The first picture produced for a page is stored and then triggers pruning; a later
		// render of the same page is not stored again.
		if(isValidNum(num) && getPageData(num).pict() == null) {
			getPageData(num).setPicture(view.toPicture());
			clearExtraImage();
		}
		// Only background renders continue the preload chain, and each one starts the next
		// unrendered neighbour until all four are rendered.
		if("wv_back".equals(view.a_name)) {
			preLoad_core();
		}
	}
	
}
