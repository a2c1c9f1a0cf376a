/*
 * A Page that carries a page number. clone makes a new MyPage for the same book with the number
 * copied, and set copies book and number from another MyPage.
 */
package jp.co.mellerel.book.html.viewer;

import jp.co.mellerel.book.base.Book;
import jp.co.mellerel.book.base.Page;

public class MyPage extends Page{
	public int number;
	
	public MyPage(Book b) {
		super(b);
		number = 0;
	}

	public void destroy(){
		super.destroy();
	}

	public Page clone() {
		MyPage pp = new MyPage(book);
		
		pp.number = number;
		
		return pp;
	}

	protected void set(Page p) {
		MyPage pp = (MyPage)p;
		
		book = pp.book;
		number = pp.number;
	}

	public int number() {
		return number;
	}
}
