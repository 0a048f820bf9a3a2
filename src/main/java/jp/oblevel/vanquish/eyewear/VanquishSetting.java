/*
 * Settings screen whose toggles link or unlink Facebook and Twitter. Each toggle starts in the
 * state taken from the Facebook session or the saved Twitter credentials. Flipping a toggle starts
 * the Facebook login or logout, or a TwitterOAuthActivity flow whose result is written to default
 * shared preferences. Twitter counts as linked only while its token, secret and screen name are
 * all saved. The top-menu callbacks are forwarded to a TopMenu helper.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import jp.oblevel.vanquish.eyewear.facebook.FacebookActivityBase;
import jp.oblevel.vanquish.eyewear.twitter.TwitterOAuthActivity;

public class VanquishSetting extends FacebookActivityBase implements CompoundButton.OnCheckedChangeListener {

	/** Facebook */
	private ToggleButton mFacebookToggle;
	private ToggleButton mFacebookPageToggle;
	/** Twitter */
	private ToggleButton mTwitterToggle;

	private static final int REQUEST_OAUTH = 0;
	private TopMenu					topMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		topMenu = new TopMenu(this);

		// ボタン
		mTwitterToggle = (ToggleButton)this.findViewById(R.id.twitterToggle);
		// The initial state is set before the listener is attached, so opening the screen does not
		// trigger a login or logout.
		mTwitterToggle.setChecked(hasTwitterOAuthToken());
		mTwitterToggle.setOnCheckedChangeListener(this);

		mFacebookToggle = (ToggleButton)this.findViewById(R.id.facebookToggle);
		mFacebookToggle.setChecked(mFacebook.isSessionValid());
		mFacebookToggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int clickedId = buttonView.getId();
		switch (clickedId) {
			case R.id.facebookToggle:
				if (isChecked) {
					login();
				}
				else {
					logout();
				}
				break;
			case R.id.twitterToggle:
				if (isChecked) {
					LoginToTwitter();
				}
				else {
					LogoutFromTwitter();
				}
				break;
		}
	}

	/* Twitter ログイン */
	private void LoginToTwitter() {

		Intent oauth = new Intent(this, TwitterOAuthActivity.class);
		oauth.putExtra("callback", getString(R.string.twitter_callback_url_setting));
		oauth.putExtra("consumer_key", getString(R.string.twitter_consumer_key));
		oauth.putExtra("consumer_secret", getString(R.string.twitter_consumer_secret));
		// The OAuth screen sends back its token, secret and screen name as extras, which
		// onActivityResult reads.
		startActivityForResult(oauth, REQUEST_OAUTH);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		final long userID;
		final String userName;
		final String token;
		final String secret;

		// キャンセルされた場合
		if (resultCode == RESULT_CANCELED) {
			Log.i("V-O-O-V", "キャンセルされたみたいね");
			mTwitterToggle.setChecked(false);
			return;
		}

		switch (requestCode) {

			case REQUEST_OAUTH:
				userID = data.getLongExtra("user_id", 0);

				userName = data.getStringExtra("screen_name");
				token = data.getStringExtra("token");
				secret = data.getStringExtra("token_secret");

				SharedPreferences.Editor editor;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				editor = pref.edit();

				editor.putString(getString(R.string.pref_twitter_token), token);
				editor.putString(getString(R.string.pref_twitter_secret), secret);
				editor.putString(getString(R.string.pref_twitter_username), userName);

				// commit writes synchronously, so hasTwitterOAuthToken sees the new values right
				// away.
				editor.commit();
				break;

		}

	}

	private void LogoutFromTwitter() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VanquishSetting.this);
		SharedPreferences.Editor editor;
		editor = pref.edit();
		// Removes the same three keys that hasTwitterOAuthToken checks, so the toggle starts
		// unchecked on the next open.
		editor.remove(getString(R.string.pref_twitter_secret));
		editor.remove(getString(R.string.pref_twitter_token));
		editor.remove(getString(R.string.pref_twitter_username));
		editor.commit();
	}

	private boolean hasTwitterOAuthToken() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VanquishSetting.this);
		String token = pref.getString(getString(R.string.pref_twitter_token), "");
		String secretToken = pref.getString(getString(R.string.pref_twitter_secret), "");
		String accountName = pref.getString(getString(R.string.pref_twitter_username), "");

		// Missing keys read as "", so a saved token and secret without a screen name still count
		// as not linked.
		return !(token.equals("") || secretToken.equals("") || accountName.equals(""));
	}

	@Override
	protected void onAfterLoginSuccess() {
		Log.d("Facebook Activity:onAfterLoginSuccess", "ログイン成功");

	}

	@Override
	public void onAfterLoginFail() {
		Log.d("Facebook Activity:onAfterLoginSuccess", "ログイン失敗");
	}
	
	/**
	 * Layout click handlers; each forwards to the TopMenu created in onCreate.
	 */
	public void onJumpToMovieTouched(View v) {
        topMenu.onJumpToMovieTouched(v);
    }
    
    public void onCollectionTouched(View v) {
        topMenu.onCollectionTouched(v);
    }

    public void onSettingTouched(View v) {
        topMenu.onSettingTouched(v);
    }
    
    public void onInfoTouched(View v) {
    	topMenu.onInfoTouched(v);
    }
    
    public void onTakePhotoTouched(View v) {
        topMenu.onTakePhotoTouched(v);
    }
    
    public void onPickFromLibraryTouched(View v) {
        topMenu.onPickFromLibraryTouched(v);
    }
}
