/*
 * Downloads a zipped book, extracts it into the app's files directory, and fills the book from the
 * pages.xml inside it. load(Parameter) stores a key for the source in SharedPreferences, clears
 * the old extraction when that key changes, and then either downloads to a temp file or opens a
 * local path. downloadDidFinish decides whether the temp file replaces the saved zip. load(File)
 * then extracts it, unless an extraction already exists, and adds every unexpired item found on
 * disk. Progress runs 0 to 0.5 during the download and 0.5 to 1 during extraction.
 */
package jp.co.mellerel.book.html.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.viewer.PageData;
import jp.co.mellerel.util.Downloader;
import jp.co.mellerel.util.Util;
import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipFile;

public class NewBookLoader extends BookLoader implements Downloader.Listener {
	//-------------------------------------------------------------------------------
    // プライベートメンバ変数
	//-------------------------------------------------------------------------------
    private Downloader dl;
    private static final String PREF_NAME = "pref_vZ9EWoz";
    private static final String DST_DIR   = ".tmpextractdir";
    /**
     * Static, so it holds the SAVE_DIR of the most recently constructed loader and is shared by
     * all instances.
     */
    private static String SAVE_DIR;
    /**
     * Saved zip for the current book: SAVE_DIR plus the last segment of the requested path.
     */
    private File local_zip_file = null;
    private String zip_password = null;

    /**
     * Each empty string is stored as null, so later null checks cover both cases.
     */
    public static class Parameter {
        public String base_url;
        public String path;
        public String password;
        public String session;
        public Parameter(String base, String path, String pass, String sess) {
            this.base_url   = (base == null || base.length() == 0) ? null : base;
            this.path       = (path == null || path.length() == 0) ? null : path;
            this.password   = (pass == null || pass.length() == 0) ? null : pass;
            this.session    = (sess == null || sess.length() == 0) ? null : sess;
        }
    }


	//-------------------------------------------------------------------------------
    // パブリック関数
	//-------------------------------------------------------------------------------
    public NewBookLoader(Context context, Setting s) {
        super(context, s);
        dl = new Downloader(context, s.BASIC_USER, s.BASIC_PASS);
        SAVE_DIR = s.SAVE_DIR;
    }
    public void destroy() {
        super.destroy();
        dl.destroy();
        dl = null;
    }
    public void startDL() {
    }
    public void halt() {
        super.halt();
        dl.halt();
    }

    // ダウンロード関係
    public void load(Parameter param) {
        local_zip_file = null;
        zip_password = param.password;

        // 前と同じzipファイルを読み込もうとしている時はフォルダを消さない
        String key = (param.base_url == null ? "" : param.base_url) + param.path;
        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String tmp_key = pref.getString("key", "");
        if (!key.equals(tmp_key)) {
            // 違う場合のみ消す
            removeDistDirectory();
        }
        SharedPreferences.Editor e = pref.edit();
        e.putString("key", key);
        e.commit();

        int idx = param.path.lastIndexOf('/');
        // Keeps only the file name: "b/x.zip" is saved as SAVE_DIR/x.zip, while "x.zip" with no
        // slash is used as it is.
        local_zip_file = new File(SAVE_DIR + "/" + ((idx < 0) ? param.path : param.path.substring(idx + 1)));
        // With a base URL, the request appends the saved zip's modification time in seconds. A
        // lastModified of 1500000000123 ms sends 1500000000, and 0 is sent when no zip is saved
        // yet. Without a base URL, path is used unchanged.
        String url = (param.base_url != null) ?
                        (param.base_url + param.path + "&" + setting.PHP_DATE_PARAM + "=" + (local_zip_file.exists() ? (local_zip_file.lastModified() / 1000) : 0)) :
                        param.path;

        if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader load url : " + url);

        // Only URLs starting with "http" are downloaded. Anything else, including a plain path
        // when base_url is null, is opened directly as a local zip.
        if (url.startsWith("http")) {

            dl.setCookie(param.session);
            // Downloads to a fixed temp file rather than to the zip itself, so a failed or non-zip
            // reply leaves the saved zip untouched.
            dl.download(url, SAVE_DIR + "/" + ".data_tmp", false, this);

        } else {
            // http でない場合はローカルのファイルとして読み込む
            load(new File(url));
        }
    }
    public void downloadDidFinish(String url, boolean success, byte[] data, String save_file_path) {
        // A halt during the download ends here without notifying the listener.
        if (haltFlg) return;

        File tmp_file = new File(save_file_path);
        String head = null;

        if (success && tmp_file.exists()) {
            try {
                // Reads at most 30 bytes, enough to tell an XML reply from a zip. For an empty
                // file, read returns -1, so building the String throws and head stays null, the
                // same as for an unreadable file.
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(tmp_file), 32);
                byte[] dt = new byte[30];
                int len = in.read(dt);
                in.close();
                head = new String(dt, 0, len);
                if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader " + head + " <- " + save_file_path + " size " + tmp_file.length() + " ");
            } catch (Exception e) {
                e.printStackTrace();
                head = null;
            }
        } else {
            // ダウンロード失敗時
            Log.w("myLog", "NewBookLoader - DL miss. success:" + success + " , file exists:" + tmp_file.exists() + " savePath:" + save_file_path + " size:" + tmp_file.length());
        }
        // There are three outcomes. An unreadable download is deleted. A reply starting with
        // "<?xml", or shorter than 10 bytes, is logged and deleted, keeping the previous zip.
        // Otherwise the download replaces the saved zip.
        if (head == null) {
            // ダウンロードしたファイルが読み込めない時の処理
            if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader - cant read file " + save_file_path);
            if (tmp_file.exists()) tmp_file.delete();
        } else if (head.startsWith("<?xml") || tmp_file.length() < 10) {
            // ダウンロードしたデータがzipファイルでない時
            if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader - ダウンロード完了。zipファイルは前のまま");
            if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader - XML: ");
            // デバッグ用
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmp_file)));

                for (;;) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (setting.DEVELOP_MODE) Log.i("myLog.test", line);
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tmp_file.delete();
        } else {
            // 旧ファイルを削除
            local_zip_file.delete();
            // ローカルフォルダを生成
            local_zip_file.getParentFile().mkdirs();
            // ファイルをリネーム
            boolean flg = tmp_file.renameTo(local_zip_file);
            // After the rename, the extracted folder is cleared so that load(File) extracts the
            // new zip instead of reusing the old contents.
            if (setting.DEVELOP_MODE) Log.i("myLog.test", "NewBookLoader - rename " + tmp_file.getAbsolutePath() + " -> " + local_zip_file.getAbsolutePath() + "  " + flg);
            // 中身を更新すべきなので、ここで対象のフォルダを削除しておく
            removeDistDirectory();
        }
        // Runs for every outcome, so a rejected reply still shows the previously saved zip if one
        // exists.
        load(local_zip_file);
    }
    public void downloadProgress(double prog) {
        // The download fills the first half of the bar; extraction fills the second half.
        setProgress(prog / 2);
    }

    // 展開関係

    private void load(File zip_file) {
        String zip_path = zip_file.getAbsolutePath();
        if (!zip_file.exists()) Log.w("myLog", "BookLoader - " + zip_path + " does not exist.");

        // A missing zip ends the load at once, leaving only the default pages added by endOfLoad.
        if (!zip_file.exists()) {
            endOfLoad();
            return;
        }

        ZipFile zipFile = null;
        int entryLength = 0;
        String xml_path = null;

        File dist_dir = getContext().getFileStreamPath(DST_DIR);
        // An existing folder is reused as it stands, because load(Parameter) removes it whenever
        // the source key changes. The else branch searches it for pages.xml.
        if (!dist_dir.exists()) {
            try {
                // Any exception reaching the outer catch deletes the zip and the partial folder,
                // then ends the load.
                zipFile = new ZipFile(zip_file);
                if (zip_password != null) zipFile.setPassword(zip_password.getBytes());
                Iterator<ZipEntry> it = zipFile.getEntriesIterator();
                // The first pass only counts the entries, directories included, to scale the
                // progress.
                while (it.hasNext()) {
                    it.next();
                    entryLength ++;
                }
                Iterator<ZipEntry> entries = zipFile.getEntriesIterator();
                String dst_dir = getContext().getFilesDir().getAbsolutePath() + "/" + DST_DIR;
                int num = 0;
                while (entries.hasNext()) {
                    ZipEntry entry = entries.next();

                    if (!entry.isDirectory()) {
                        BufferedOutputStream out = null;
                        BufferedInputStream in = null;
                        try {
                            String path = dst_dir + "/" + entry.getName();
                            File file = new File(path);

                            // Canonical-path check: an entry such as "../x" resolves outside
                            // dst_dir and is rejected. The resulting IOException is caught below
                            // and is not rethrown, because the entry lies outside, so only that
                            // entry is skipped.
                            if (!isInsideDir(file, dst_dir)) {
                                throw new IOException("entry outside of extract dir: " + entry.getName());
                            }
                            new File(file.getParent()).mkdirs();
                            // Video entries go through openFileOutput, which takes a flat name, so
                            // slashes become underscores. For example, "b/a.mp4" is stored as
                            // DST_DIR_b_a.mp4 in the files directory, where removeDistDirectory
                            // finds it by that prefix.
                            if (entry.getName().endsWith(".mp4") || entry.getName().endsWith(".m4v")) {
                                // 動画ファイルだったら内部ストレージに入れる
                                String local_mov_path = DST_DIR + "/" + entry.getName();
                                out = new BufferedOutputStream(getContext().openFileOutput(local_mov_path.replaceAll("/", "_"), Context.MODE_PRIVATE), 10240);
                            } else {
                                out = new BufferedOutputStream(new FileOutputStream(file), 10240);
                            }
                            in = new BufferedInputStream(zipFile.getInputStream(entry), 10240);
                            byte[] buffer = new byte[10240];
                            for (;;) {
                                int size = in.read(buffer);
                                // Checking haltFlg once per buffer stops a long entry early; the
                                // partial output is removed after the loop.
                                if (size <= 0 || haltFlg) break;
                                out.write(buffer, 0, size);
                            }

                            // If several entries end in pages.xml, the last one wins; its folder
                            // becomes the base for the item paths.
                            if (entry.getName().endsWith("pages.xml")) xml_path = path;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (isInsideDir(new File(dst_dir + "/" + entry.getName()), dst_dir)) throw e;
                        } finally {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        }
                        // num counts the entries before this one. For example, the 4th of 10
                        // entries sets 0.5 + 0.5 * 3 / 10 = 0.65. Directory entries advance num
                        // but set no progress.
                        setProgress(0.5d + (0.5d * num / entryLength));
                    }
                    num ++;
                }
                // A halted load returns without calling endOfLoad, so the listener is not called.
                if (haltFlg) {
                    // 中断時は展開途中のフォルダを残さない
                    removeDistDirectory();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("myLog", "BookLoader - unzip error");
                zip_file.delete();
                removeDistDirectory();
                endOfLoad();
                return;
            } finally {
                if (zipFile != null) try { zipFile.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        } else {
            xml_path = getXmlPath(getContext().getFileStreamPath(DST_DIR));
        }
        if (xml_path != null) {
            // Item paths are relative to the folder that holds pages.xml. For example,
            // .../b/pages.xml with item path "p1" gives .../b/p1; its index.html becomes the page
            // URL and its thumb.jpg the optional thumbnail.
            String base_dir = xml_path.substring(0, xml_path.lastIndexOf('/'));
            Date today = new Date();
            TocXml toc = new TocXml(null, xml_path, false);
            for (int i = 0; i < toc.itemLength(); i++) {
                TocItem item = toc.getItem(i);
                String path = base_dir + "/" + item.path();
                // Items whose limit is already past are skipped with a warning, as are items whose
                // folder is missing.
                if (item.limit() != null && today.after(item.limit())) {
                    Log.w("myLog", "BookLoader - " + path + " out of date");
                } else {
                    if (new File(path).exists()) {
                        String html = path + "/index.html";

                        Bitmap thumb = null;
                        try {
                            InputStream is = new FileInputStream(path + "/thumb.jpg");
                            thumb = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (Exception e) {
                        }
                        addItem2Book(item, "file://" + html, thumb);
                    } else {
                        Log.w("myLog", "BookLoader - " + path + " does not exist");
                    }
                }
            }
            // ページデータが1件もない場合はzipファイルを削除
            if (book != null && book.getPageListLength_Tate() == 0 && book.getPageListLength_Yoko() == 0 && zip_file.exists()) {
                zip_file.delete();
                Log.w("myLog", "BookLoader - No page data included.");
            }
            endOfLoad();
        } else {
            Log.w("myLog", "BookLoader - unknown data type");
            zip_file.delete();
            endOfLoad();
        }
    }
    /**
     * Gives each empty list one page at setting.DEFAULT_HTML_URL, so neither list stays empty. It
     * then posts bookLoadFinished to Util.mHandler. Does nothing once the book has been cleared.
     */
    private void endOfLoad() {
        if (book == null) return;

        if (book.getPageListLength_Tate() == 0) {
            book.addPageData_Tate(new PageData(setting.DEFAULT_HTML_URL, 0, null, null));
        }
        if (book.getPageListLength_Yoko() == 0) {
            book.addPageData_Yoko(new PageData(setting.DEFAULT_HTML_URL, 0, null, null));
        }
        if (listener != null) {
            Util.mHandler.post(new Runnable() {
                public void run() {
                    listener.bookLoadFinished();
                }
            });
        }
    }
    /**
     * Removes the extracted folder, then the flat video files beside it. tmpl is <files>/DST_DIR,
     * and only files starting with it and ending in .mp4 or .m4v are deleted.
     */
    private void removeDistDirectory() {
        File dir_file = getContext().getFileStreamPath(DST_DIR);
        Util.remove(dir_file);
        String files_path = getContext().getFilesDir().getAbsolutePath()+"/";
        String path = dir_file.getAbsolutePath().substring(files_path.length()).replaceAll("/", "_");
        String tmpl = files_path + path;

        for (File f : getContext().getFilesDir().listFiles()) {
            String p = f.getAbsolutePath();
            if (p.startsWith(tmpl)) {
                // 動画ファイルのみ消す
                if (p.endsWith(".mp4") || p.endsWith(".m4v")) {
                    Util.remove(f);
                }
            }
        }
    }
    /**
     * Appending the separator means a sibling such as DST_DIR2/x does not pass merely because it
     * shares the folder's name as a prefix, and neither does the folder itself.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
    /**
     * Depth-first search that returns the first path ending in pages.xml, or null if none is
     * found; any other plain file returns null.
     */
    private String getXmlPath(File file) {
        String path = file.getAbsolutePath();
        if (path.endsWith("pages.xml")) {
            return path;
        }
        if (file.isFile()) {
            return null;
        }
        for (File f : file.listFiles()) {
            String ret = getXmlPath(f);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

}
