/*
 * Builds a book from a server-side table of contents and the zipped page sets it lists. startDL
 * fetches the contents XML, and its completion callback parses the local copy and starts
 * updateFiles. updateFiles walks the items by index, making one recursive call per item. For each
 * item it drops expired or server-updated local copies, and downloads a missing zip only when the
 * XML download succeeded. downloadDidFinish then extracts the zip and revisits the same index with
 * the checks skipped. index, toc, today and nw_available are shared across these steps, and
 * haltFlg stops both the walk and the callback.
 */
package jp.co.mellerel.book.html.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import jp.co.mellerel.book.html.Setting;
import jp.co.mellerel.book.html.viewer.PageData;
import jp.co.mellerel.util.Downloader;
import jp.co.mellerel.util.Util;
import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipFile;

/**
 *	ネットワークからHtmlを開く
 */
public class WebBookLoader extends BookLoader implements Downloader.Listener {
	private static final String LOCAL_XML = "pages.xml";
	private Downloader dl;
	private TocXml toc;
	/**
	 * -1 while the contents XML is being fetched; downloadDidFinish uses it to tell an XML reply
	 * from a zip reply.
	 */
	private int index;
	/**
	 * Whether the contents XML download succeeded; it decides whether missing or outdated items
	 * may be downloaded.
	 */
	private boolean nw_available;
	/**
	 * Set when a load starts and compared with each item's expiry limit.
	 */
	private Date today;
	
	// ***********************************************
	// コンストラクタ
	// ***********************************************
	public WebBookLoader(Context context, Setting setting) {
		super(context, setting);
		
		dl = new Downloader(context, setting.BASIC_USER, setting.BASIC_PASS);
		dl.setUserAgent(setting.USER_AGENT);
		
		index = -1;
		
		setText("データをダウンロードしています\n＊ダウンロードにはWi-Fi環境を推奨しています");
	}
	
	
	// ***
	// ***********************************************
	// Public Method
	// ***********************************************
	// ***
	public void destroy() {
		super.destroy();
		dl.destroy();
		dl = null;
		if(null != toc) toc.destroy();
		toc = null;
		today = null;
	}

	public void halt() {
		super.halt();
		dl.halt();
	}

	public void startDL(){
		if(null != toc) toc.destroy();
		toc = null;
		
		index = -1;
		today = null;
		
		today = new Date();
		dl.download(setting.BASE_URL + setting.XML_NAME, LOCAL_XML, true, this);
	}

	
	// ***
	// ***********************************************
	// Private Method
	// ***********************************************
	// ***
	private boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Compares canonical paths, so .. segments are resolved first, and appends a separator so
		// a sibling such as files2 does not count as inside files.
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	private void removeDirectory(File dir_file){
		Util.remove(dir_file);
		String files_path = getContext().getFilesDir().getAbsolutePath() + "/";
		// Video entries are stored flat in the files directory with slashes turned into
		// underscores, so for dir files/books/a this builds the prefix files/books_a and deletes
		// the .mp4 and .m4v files that start with it.
		String path = dir_file.getAbsolutePath().substring(files_path.length()).replaceAll("/", "_");
		files_path += path;
		for(File f : getContext().getFilesDir().listFiles()){
			String p = f.getAbsolutePath();
			if(p.startsWith(files_path)){
				if(p.endsWith(".mp4") || p.endsWith(".m4v")){
					Util.remove(f);
				}
			}
		}
	}
	
	private void updateFiles(boolean dl_flg){
		if(haltFlg) return;
		
		// 全部更新を確認したのでリスナーに通知する
		if(index >= toc.itemLength()){
			
			// 万が一、一冊も表示できるデータがなかった場合、仮の表紙を追加しておく
			// そうでないとホーム画面に戻れず終了できなくなる
			if(book.getPageListLength_Tate() == 0) book.addPageData_Tate(new PageData(setting.DEFAULT_HTML_URL, 0, null, null));
			if(book.getPageListLength_Yoko() == 0) book.addPageData_Yoko(new PageData(setting.DEFAULT_HTML_URL, 0, null, null));
			if(null != listener){
				Util.mHandler.post(new Runnable() {
					public void run() {
						listener.bookLoadFinished();
					}
				});
			}
		}else{
			TocItem item = toc.getItem(index);
			
			String zip_name = item.path();
			int dotIndex = zip_name.lastIndexOf('.');
			// Strips the last extension, so book1.zip gives directory book1; a name without a dot
			// is used whole.
			String dir_name = (dotIndex < 0) ? zip_name : zip_name.substring(0, dotIndex);
			File dir_file = getContext().getFileStreamPath(dir_name);
			String dir_path = dir_file.getAbsolutePath();
			
			// ダウンロード直後に呼ばれた場合はこの処理を無効にするので
			// その場合は「dl_flg」がtrueになっている
			if(!dl_flg){
				// サーバーサイドに期限が切れていたらローカルキャッシュを削除
				if(item.limit() != null && today.after(item.limit())) {
					// An expired item is never listed, and its local copy is removed if present.
					if(dir_file.exists()){
						Log.i("myLog", dir_path + " is out of date. remove");
						removeDirectory(dir_file);
					}
					index++;
					updateFiles(false);
					return;
				}else{
					// サーバーサイドが更新されていたらローカルキャッシュを削除
					if(nw_available && dir_file.exists() && item.update() != null && dir_file.lastModified() < item.update().getTime()) {
						removeDirectory(dir_file);
					}
				}
				
				// ローカルに存在しない且つネットに接続されていれば新規追加
				// 上記の「サーバーサイドが更新されていたら」条件で実行された場合もこっちが実行される
				if(!dir_file.exists()) {
					if(!nw_available){
						// ネット接続していない時で、ローカルキャッシュが存在しないときは次の本をlistする
						index++;
						updateFiles(false);
						return;
					}else{
						// ローカルに存在しない時はダウンロード
						setProgress((double)index / toc.itemLength());
						// Progress is the share of items already walked, e.g. index 2 of 8 gives
						// 0.25; the walk resumes in downloadDidFinish.
						dl.download(setting.BASE_URL + item.path(), zip_name, true, this);
						return;
					}
				}
			}
			
			// Items typed common stay on disk but are not added to the book.
			String item_type = item.type().toLowerCase();
			if(!"common".equals(item_type)){
				// ローカルキャッシュが存在するがindex.htmlが無ければ削除する
				File index_file = new File(dir_path + "/index.html");
				if(index_file.exists()){
					// 全ての条件をクリアしたのでbookに追加する
					Bitmap thumb = null;
					// A missing or unreadable thumb.jpg leaves thumb null.
					try{
						InputStream is = new FileInputStream(dir_path + "/thumb.jpg");
						thumb = BitmapFactory.decodeStream(is);
						is.close();
					}catch(Exception e){}
					addItem2Book(item, "file://" + dir_path + "/index.html", thumb);
				}else{
					// A copy without index.html is removed, so a later online load downloads it
					// again.
					removeDirectory(dir_file);
				}
			}
			
			//次のループへ
			index++;
			updateFiles(false);
		}
	}
	
	
	// ***
	// ***********************************************
	// Listener
	// ***********************************************
	// ***
	public void downloadProgress(final double progress) {}

	public void downloadDidFinish(String url, boolean success, byte[] body, String savePath) {
		if(haltFlg) return;
		
		if(index < 0){
			// TOC

			nw_available = success;
			if(!nw_available){
				Log.w("myLog", "BookLoader - DL miss. (pages.xml)");
			}
			// Built from LOCAL_XML even when the download failed.
			toc = new TocXml(getContext(), LOCAL_XML, true);
			
			// 次へ
			index = 0;
			updateFiles(false);
		}else{
			// Zipファイルの解凍処理
			if(success){
				ZipFile zipFile = null;
				try{
					// nwがある時のみここが実行される
					zipFile = new ZipFile(getContext().getFileStreamPath(savePath));
					zipFile.setPassword(setting.ZIP_PASS.getBytes());
					Iterator<ZipEntry> entries = zipFile.getEntriesIterator();
					while(entries.hasNext()) {
						ZipEntry entry = entries.next();
						if(entry.isDirectory()) {
							// ディレクトリの処理は何もしていない
						}else {
							BufferedOutputStream out = null;
							BufferedInputStream in = null;
							try {
								String path = getContext().getFilesDir().getAbsolutePath() + "/" + entry.getName();
								File file = new File(path);
								// Entries whose names resolve outside the files directory are
								// skipped.
								if(!isInsideDirectory(getContext().getFilesDir(), file)) {
									Log.w("myLog", "BookLoader - invalid entry. (" + entry.getName() + ")");
									continue;
								}
								File dir = new File(file.getParent());
								dir.mkdirs();
								
								if(		entry.getName().endsWith(".mp4")
										|| entry.getName().endsWith(".m4v")
										){
									// Videos are written flat into the files directory, with
									// slashes replaced by underscores, matching the prefix
									// removeDirectory looks for.
									out = new BufferedOutputStream(getContext().openFileOutput(
											entry.getName().replaceAll("/", "_"),
											Context.MODE_PRIVATE
									), 512 * 20);
								}else out = new BufferedOutputStream(new FileOutputStream(file), 512 * 20);
								
								in = new BufferedInputStream(zipFile.getInputStream(entry), 512 * 20);
								int d;
								while((d = in.read()) != -1) {
									out.write(d);
								}
							}catch (Exception e){
								e.printStackTrace();
								// Rethrown so the outer handler marks the whole item failed and
								// removes its directory.
								throw e;
							}finally{
								if(in != null) in.close();
								if(out != null) out.close();
							}
						}
					}
				}catch (Exception e){
					success = false;
					e.printStackTrace();
					removeDirectory(getContext().getFileStreamPath(toc.getItem(index).pathWithoutExt()));
				}finally{
					if(zipFile != null) try{ zipFile.close(); }catch(IOException e){ e.printStackTrace(); }
				}
				// The zip itself is deleted whether extraction worked or not.
				getContext().getFileStreamPath(savePath).delete();
			}
			
			// On success the same index is revisited with the checks skipped, so the fresh copy is
			// added; on failure the item is skipped.
			if(success){
				// 解凍に成功した時は同じ本を登録する(indexの更新はupdateFiles内で行う)
				updateFiles(true);
			}else{
				// 失敗時のみ次のループへ
				index++;
				updateFiles(false);
			}
		}
	}

}
