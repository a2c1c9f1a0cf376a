/*
 * Reads one table-of-contents entry from an XML pull parser positioned on the entry's start tag
 * and exposes the values through read-only accessors. The constructor stores the text of the
 * recognized child elements (path, type, dates, number, height) in fields and stops at the
 * matching end tag, leaving the parser there.
 */
package jp.co.mellerel.book.html.loader;

import java.text.DateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

class TocItem {
	//-------------------------------------------------------------------------------
    // プライベートメンバ変数
	//-------------------------------------------------------------------------------
    private String path   = "";
    private String type   = "";
    private Date update   = null;
    private Date limit    = null;
    /**
     * -1 stays when no number element is present; height works the same way.
     */
    private int number    = -1;
    private int height    = -1;


	//-------------------------------------------------------------------------------
    // パブリック関数
	//-------------------------------------------------------------------------------
    public TocItem(XmlPullParser parser, DateFormat fmt) throws Exception {
        // Depth of the item's own start tag; only its closing tag ends the loop at this depth,
        // while nested closing tags are deeper.
        int item_depth = parser.getDepth();
        String tagName = "";

        for (;;) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG && parser.getDepth() == item_depth) {
                // </page> になったらここへ来る
                break;
            } else if(eventType == XmlPullParser.START_TAG) {
                // Lower-casing makes matching case-insensitive, so <UpdateDate> matches
                // "updatedate".
                tagName = parser.getName().toLowerCase();
            } else if(eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if ("path".equals(tagName)) {
                    path = text;
                } else if ("type".equals(tagName)) {
                    type = text;
                } else if ("updatedate".equals(tagName)) {
                    // A parse error propagates out of the constructor.
                    update = fmt.parse(text);
                } else if ("limitdate".equals(tagName)) {
                    limit = fmt.parse(text);
                } else if ("number".equals(tagName)) {
                    number = Integer.parseInt(text);
                } else if ("height".equals(tagName)) {
                    height = Integer.parseInt(text);
                }
            } else if(eventType == XmlPullParser.END_TAG) {
                // Clearing the name stops whitespace text between elements from overwriting the
                // last field.
                tagName = null;
            }
        }
    }
    /**
     * Afterwards path() returns null, so pathWithoutExt must not be called.
     */
    public void destroy() {
        path   = null;
        type   = null;
        update = null;
        limit  = null;
    }
    public String path()    { return path; }
    public String type()    { return type; }
    public Date update()    { return update; }
    public Date limit()     { return limit; }
    public int number()     { return number; }
    public int height()     { return height; }
    public String pathWithoutExt() {
        // Example: "ch01.html" gives "ch01", and a path with no dot is returned unchanged.
        int idx = path.lastIndexOf('.');
        return (idx < 0) ? path : path.substring(0, idx);
    }
}
