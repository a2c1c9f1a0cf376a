/*
 * Video activity that builds its MySetting before the base onCreate runs, so the base class sees
 * the configured develop flag.
 */
package jp.co.mellerel.bookfair.bbb;

import android.os.Bundle;

import jp.co.mellerel.util.VideoViewActivityBase;

public class VideoViewActivity extends VideoViewActivityBase {
	private MySetting setting;
	
	public VideoViewActivity(){
		setting = null;
	}
	
	@Override
	protected boolean isDevelopMode(){
		// Before onCreate, setting is null and develop mode reads as false.
		return setting == null ? false : setting.DEVELOP_MODE;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setting = new MySetting(this);
        super.onCreate(savedInstanceState);
    }
}
