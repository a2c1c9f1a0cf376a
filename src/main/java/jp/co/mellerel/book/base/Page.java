/*
 * Abstract page tied to a Book. Its navigation methods forward to the book, passing this page, so
 * they need book to be set and must be called before destroy().
 */
package jp.co.mellerel.book.base;

public abstract class Page
{
	protected Book book;
	
	public Page( Book b )
	{
		book = b;
	}
	
	public void destroy()
	{
		book = null; 
	}
	
	protected abstract void set( Page p );
	/**
	 * Two pages match when they share the same Book instance and have equal number() values.
	 */
	public boolean equals( Page p ){ return book == p.book && number() == p.number() ; }
	
	public abstract int number();
	public abstract Page clone();
	
	public final boolean hasNext(){ return book.hasNext( this ); }
	public final boolean hasPrev(){ return book.hasPrev( this ); }
	
	public final void next(){ book.next( this ); }	
	public final void prev(){ book.prev( this ); }	
	
	
}
