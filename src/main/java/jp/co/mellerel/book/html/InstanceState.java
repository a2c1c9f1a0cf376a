/*
 * Carries the viewer's state across a configuration change: cont.getState() builds it, and
 * ActivityBase hands it back to cont.loadState when the activity is recreated.
 */
package jp.co.mellerel.book.html;

import java.util.ArrayList;

import jp.co.mellerel.book.html.viewer.PageData;
import jp.co.mellerel.book.html.viewer.ThumbViewData;

public class InstanceState {
	public String browserHtmlStr;
	public String browserUrl;
	public int pageNumber;
	public int browserVis;
	public int menuVis;
	public int thumbVis;
	public ArrayList<PageData> pageList_tate;
	public ArrayList<PageData> pageList_yoko;
	public ThumbViewData thumbViewData_tate;
	public ThumbViewData thumbViewData_yoko;

	/**
	 * Only the two page lists start non-null (empty); the thumbnail data stays null until set.
	 */
	public InstanceState() {
		pageList_tate = new ArrayList<PageData>();
		pageList_yoko = new ArrayList<PageData>();
	}
}
