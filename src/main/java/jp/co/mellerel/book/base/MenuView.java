/*
 * An empty class in this package.
 */
package jp.co.mellerel.book.base;

public class MenuView
{
}
