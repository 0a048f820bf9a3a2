/*
 * Forwards menu taps from a host activity to other screens, starting each one through the stored
 * activity. One method opens a web address from resources in a browser, and each of the others
 * starts one screen of the app.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class TopMenu {
	private final Activity activity;
	
	public TopMenu(Activity activity) {
		this.activity = activity;
	}
	
	/** ウェブサイトをブラウザで開く */
	public void onJumpToMovieTouched(View view) {
		// The URL comes from the website_url string resource and is handed to whatever app handles
		// ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url)));
		activity.startActivity(intent);
	}

	
	public void onCollectionTouched(View v) {
		Intent intent = new Intent(activity, VanquishCollection.class);
		activity.startActivity(intent);
	}

	public void onSettingTouched(View v){
		Intent intent = new Intent(activity, VanquishSetting.class);
		activity.startActivity(intent);
	}

	public void onInfoTouched(View v){
		Intent intent = new Intent(activity, VanquishInfomation.class);
		activity.startActivity(intent);
	}

	/**
	 * カメラ使って撮る
	 * 
	 * @param view
	 */
	public void onTakePhotoTouched(View view) {
		Intent intent = new Intent(activity, VanquishCamera.class);
		activity.startActivity(intent);
	}

	/**
	 * ライブラリから画像を選ぶ
	 * 
	 * @param view
	 */
	public void onPickFromLibraryTouched(View view) {
		Intent intent = new Intent(activity, VanquishPhotos.class);
		activity.startActivity(intent);
	}
}
