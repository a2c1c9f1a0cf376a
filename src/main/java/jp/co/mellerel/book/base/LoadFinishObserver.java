/*
 * Callback interface that signals, with no arguments, that loading has finished.
 */
package jp.co.mellerel.book.base;

public interface LoadFinishObserver
{
	void loadFinished();
}
