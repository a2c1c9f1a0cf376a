/*
 * An empty class with no fields and no methods.
 */
package jp.co.mellerel.book.html.viewer;

public class MyVideoView {
}
