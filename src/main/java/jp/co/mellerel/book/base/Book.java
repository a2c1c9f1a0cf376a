/*
 * Abstract contract for a paged book: subclasses supply navigation, loading, views and page count,
 * while the base class keeps one listener and checks indices against pageLength().
 */
package jp.co.mellerel.book.base;

public abstract class Book {

	public interface UpdateListener {
		void pageLengthChanged(Book book, int oldPageLength, int newPageLength);
	}
	
	public Book() {
	}
	
	/**
	 * Holds one listener, null until set; each call to the setter replaces the previous one.
	 */
	protected UpdateListener updateListener = null;
	public void setUpdateListener(UpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Indices are zero-based, so a pageLength() of 5 accepts 0 to 4, and a length of 0 rejects
	 * every index.
	 */
	public boolean isValidNum(int n) {
		return (0 <= n) && (n < pageLength());
	}
	
	abstract public void preLoad(Page p);
	abstract public void loadPage(Page p, LoadFinishObserver observer);
	abstract public void loadPageAndWaitAll(Page p, LoadFinishObserver observer);

	abstract public boolean isLoaded(Page p);

	abstract public boolean hasNext(Page p);
	abstract public void next(Page p);
	abstract public boolean hasPrev(Page p);
	abstract public void prev(Page p);
	
	abstract public void gotoPage(Page p, int pageNum);

	abstract public int pageLength();
	
	abstract public PageView getPageView(Page p);
	abstract public PageView getPageViewImage(Page p);
	
	abstract public void addAllViewsToController(BookViewController ctr);

	abstract public Page createFirstPage();
	
	abstract public void destroy();
}
