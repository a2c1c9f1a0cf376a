/*
 * Immutable holder pairing a path string with an integer height; the copy constructor copies
 * another instance field by field.
 */
package jp.co.mellerel.book.html.viewer;

public class ThumbViewData {
	private String path;
	private int height; 
	
	public ThumbViewData(String path, int height){
		this.path = null;
		this.height = 0;
		this.path = path;
		this.height = height;
	}
	
	/**
	 * A null source leaves path null and height zero.
	 */
	public ThumbViewData( ThumbViewData other ){
		if( other != null ){
			path   = other.path;
			height = other.height;
		}
	}
	
	public String path(){
		return path;
	}
	public int height(){
		return height;
	}
}
