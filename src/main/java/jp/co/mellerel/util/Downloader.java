/*
 * Fetches a URL with HTTP GET on a new thread, either into memory or into a file, and reports
 * progress and then one finish callback. download() starts a MyThread, which runs downloadSync and
 * passes its result to downloadDidFinish. A user agent and cookie set beforehand are sent as
 * request headers. halt() sets a flag that this instance's downloads share; it stops the copy loop
 * and makes the result count as failed. The constructor with credentials installs a process-wide
 * default Authenticator that answers with this instance's user and password.
 */
package jp.co.mellerel.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class Downloader {
	private static final boolean debugPrint = false;

	private Context context;

	private String  user;
	private char[]  pass;
	private String  userAgent;
	private String  cookie;
	private volatile boolean haltFlg = false;
	
	public Downloader(Context context){
		this.context = context;
		user = null;
		pass = null;
		userAgent = null;
		cookie = null;
	}
	
	public Downloader(Context context, String user, String pass){
		this( context );
		
		// If either credential is missing, this constructor installs no authenticator.
		if( user == null || pass == null ) return;
		
		this.user = user;
		this.pass = pass.toCharArray();

		Authenticator.setDefault (new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return Downloader.this.user != null && Downloader.this.pass != null ? new PasswordAuthentication(Downloader.this.user, Downloader.this.pass) : null;
			}
		});
	}
	
	public void destroy(){
		user = null;
		pass = null;
		userAgent = null;
		cookie = null;
		context = null;
	}
	public void setUserAgent(String u){
		userAgent = u;
	}
	public void setCookie(String c){
		cookie = c;
	}
	public void halt(){
		haltFlg = true;
	}
	
	/**
	 * Returns the bytes read when savePath is null, a one-byte array as a success marker when
	 * saving to a file, and null on a halt, a short read or any exception. local selects the app's
	 * private file storage through Context instead of a plain path.
	 */
	private byte[] downloadSync (String url_str, String savePath, boolean local, final Listener listener){
		if(url_str == null ) return null;
		
		byte[] w = new byte[1024*10];
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream out = null;
		long loaded = 0;
		
		// Creates missing parent directories for a plain path; private files need none.
		if( local == false && savePath != null ) new File(savePath).getParentFile().mkdirs();
		File saveFile = savePath == null ? null : local ? context.getFileStreamPath(savePath) : new File(savePath);

		double contentLength;
		
			try {
				con = (HttpURLConnection)new URL(url_str).openConnection();
				if( userAgent != null ) con.setRequestProperty("User-Agent", userAgent);
				if( cookie    != null ) con.setRequestProperty("Cookie", cookie);
				con.setRequestMethod("GET");
				con.connect();
				
				// This is -1 when the server sends no length; progress is then not reported, and
				// the short-read check below cannot fail.
				contentLength = con.getContentLength();

				in = new BufferedInputStream(con.getInputStream(),1024*10);
				if( savePath == null ){
					out = new ByteArrayOutputStream();
				}else{
					out = new BufferedOutputStream( local ? context.openFileOutput(savePath, Context.MODE_PRIVATE) : new FileOutputStream(savePath), 1024*10 );
				}
				
				int size;

				while( (size = in.read(w)) > 0 & !haltFlg ){
					out.write(w,0,size);
					loaded += size;
					// Reports a fraction between 0 and 1: 20480 of 81920 bytes reports 0.25.
					if( listener != null && contentLength > 0 ) listener.downloadProgress( loaded/contentLength );
				}

				byte[] ret;
				if( savePath == null ){
					ret = ((ByteArrayOutputStream)out).toByteArray(); 
				}else{
					ret = new byte[1];
				}
				
				
				in.close();
				in = null;

				out.close();
				out = null;
				
				con.disconnect();
				con = null;
				
				// A stopped or truncated transfer deletes the partial file and fails: 50000 of
				// 81920 bytes returns null.
				if( haltFlg || loaded < contentLength ){
					Log.w("myLog.test", "Downloader - haltFlg "+haltFlg+" , loaded/contentLength = "+loaded+"/"+(long)contentLength);
					if( saveFile != null ) saveFile.delete();
					return null;
				}
				return ret;
			}catch (Exception e){
				try{
					if( con != null ){ con.disconnect(); con = null; }
					if( in  != null ) in.close();
					if( out != null ) out.close();
				}catch(Exception e2){
					// 何もしない
				}
				// The file is deleted only if the output stream had been opened, so a file that
				// already existed is kept when the connection itself failed.
				if( out != null && saveFile != null ) saveFile.delete();
				
				e.printStackTrace();
				return null;
			}
	}
	
	public void download (String url, String savePath, boolean local, Listener listener){
		if( listener == null ) Log.w("myLog", "Downloader.download(a,b,c) - Listener is not set");

		MyThread thread = new MyThread(url, savePath, local, listener);
		thread.start();
	}	
	
	public interface Listener{
		public void downloadDidFinish (String url, boolean success, byte[] downloaded_data, String savePath);
		public void downloadProgress  (double loaded_percent);
	}

	private class MyThread extends Thread {
		private String url,savePath;
		private boolean local;
		private Listener listener; 
		
		public MyThread(String u, String p, boolean loc, Listener l){
			url = u;
			savePath = p;
			local = loc;
			listener = l;
		}
		
		@Override
		public void run() {
			byte data[] = downloadSync( url, savePath, local, listener );
			// Success also requires that halt() was not called in the meantime; data is handed
			// over only for in-memory downloads.
			if( listener != null ) listener.downloadDidFinish( url, data != null && !haltFlg, savePath == null ? data : null, savePath );
			listener = null;
		}
	}
}
