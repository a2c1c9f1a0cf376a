/*
 * Holds one page's path, number, zip file name, thumbnail and an optional Picture. Only the
 * Picture can be set after construction, so the other values stay fixed until destroy.
 */
package jp.co.mellerel.book.html.viewer;

import android.graphics.Bitmap;
import android.graphics.Picture;

public class PageData {
	private String path;
	private int number;
	private String zip_name;
	private Picture pict;
	private Bitmap thumb;
	
	// パスは絶対パスと zip 固有のパス名、つまりは /sd/Book/001/001/x001/index001.html などのように
	// zip_name は zip ダウンロード時点での zip ファイル名のためにそのまま
	
	public PageData(String path_, int num, String zip_, Bitmap thumb_){
		path = path_;
		number = num;
		zip_name = zip_;
		pict = null;
		
		thumb = thumb_;
	}
	
	/**
	 * Copies path, number, zip name and thumbnail from d, but the picture starts out null.
	 */
	public PageData(PageData d){
		path = d.path;
		number = d.number;
		zip_name = d.zip_name;
		pict = null;
		
		thumb = d.thumb;
	}
	
	/**
	 * Nulls every reference field; number keeps its value.
	 */
	public void destroy(){
		path = null;
		zip_name = null;
		pict = null;
		thumb = null;
	}
	
	public int number(){ return number; }
	public String path(){ return path; }
	public String zipName(){ return zip_name; }
	public Picture pict(){ return pict; }
	public Bitmap thumb(){ return thumb; }
	public void setPicture(Picture p){ 
		pict = null;
		pict = p;
	}
}
