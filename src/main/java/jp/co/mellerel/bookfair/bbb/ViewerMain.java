/*
 * Activity that supplies MySetting as the viewer's configuration and plays movies in
 * VideoViewActivity through its "uri" extra.
 */
package jp.co.mellerel.bookfair.bbb;

import android.content.Intent;

import jp.co.mellerel.book.html.ActivityBase;
import jp.co.mellerel.book.html.Setting;

public class ViewerMain extends ActivityBase {
	
	@Override
	protected Setting createSetting() {
		return new MySetting(this);
	}
	
	@Override
	public void playMovieInRes(String movie_name) {
		playMovie("android.resource://"+getPackageName()+"/raw/"+movie_name);
	}
	
	@Override
	public void playMovie(String uri_str){
		Intent intent = new Intent(this, VideoViewActivity.class);
		intent.putExtra("uri", uri_str);
		startActivity(intent);
	}
}
