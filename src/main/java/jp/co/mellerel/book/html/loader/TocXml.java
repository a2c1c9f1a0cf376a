/*
 * Parses a table-of-contents XML into a list of TocItem objects. Both constructors pass a stream
 * to parseXML, which requires a <book> root. It collects every <page> element inside that root's
 * <pages> or <thumb> children and skips all other children whole. Errors are logged and leave the
 * items read so far. Callers read the items by index or as the list, and call destroy when
 * finished.
 */
package jp.co.mellerel.book.html.loader;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TocXml {
	//-------------------------------------------------------------------------------
    // プライベートメンバ変数
	//-------------------------------------------------------------------------------
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    /**
     * Becomes null after destroy, so no other method may be called afterwards.
     */
    private ArrayList<TocItem> items = new ArrayList<TocItem>();


	//-------------------------------------------------------------------------------
    // パブリック関数
	//-------------------------------------------------------------------------------
    public TocXml(InputStream is) {
        // Does not close is; a null stream gives an empty list.
        parseXML(is);
    }
    /**
     * With fromInternalStorage, path is a file name in the app's private storage and context is
     * required. Otherwise path is opened directly and context may be null.
     */
    public TocXml(Context context, String path, boolean fromInternalStorage) {
        InputStream is;
        try {
            is = fromInternalStorage ? (context.openFileInput(path)) :
                                       (new FileInputStream(path));
            parseXML(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void destroy() {
        for (TocItem i : items) i.destroy();
        items.clear();
        items = null;
    }
    public int itemLength() {
        return items.size();
    }
    public TocItem getItem(int idx) {
        // An out-of-range index returns null instead of throwing.
        return (idx < 0 || idx >= items.size()) ? null : items.get(idx);
    }
    public ArrayList<TocItem> items() { return items; }
    private void parseXML(InputStream is) {
        if (is == null) return;

        // One formatter, with the pattern year/month/day hour:minute:second, is shared by every
        // TocItem in this parse.
        final SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
        final XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new BufferedInputStream(is), null);

            // ルートタグを検出
            int eventType;
            // Skips ahead to the first element, or to the end of a document that has none.
            for (;;) {
                eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            if (eventType == XmlPullParser.START_TAG && "book".equalsIgnoreCase(parser.getName())) {
                for (;;) {
                    eventType = parser.next();

                    if(eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        // A start tag and its matching end tag report the same depth. For example,
                        // <pages> under <book> is depth 2 at both, so the loops below stop at the
                        // right closing tag even when children are nested.
                        int    depth   = parser.getDepth();
                        if ("pages".equalsIgnoreCase(tagName) || "thumb".equalsIgnoreCase(tagName)) {
                            // <page> を取得開始
                            for (;;) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                                    // </pages> もしくは </thumb> になったらここへ来る
                                    break;
                                } else if (eventType == XmlPullParser.START_TAG && "page".equalsIgnoreCase(parser.getName())) {
                                    // A page that fails to build is logged and skipped without
                                    // ending the parse.
                                    try {
                                        items.add(new TocItem(parser, fmt));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // 読み飛ばし
                            for (;;) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                                    // </~~~> になったらここへ来る
                                    break;
                                }
                            }
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } else {
                Log.w("myLog", "TocXml - error: root tag is not <book>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
