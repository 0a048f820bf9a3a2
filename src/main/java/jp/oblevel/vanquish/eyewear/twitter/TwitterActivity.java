/*
 * Shows an image whose URI arrives in the launching intent, counts down the characters left in a
 * message field, and posts the image and message to Twitter through twitter4j. Each resume reads
 * the access token, secret and screen name from default shared preferences; if any is empty, it
 * starts TwitterOAuthActivity for a result and saves what comes back. Tapping tweet runs an
 * AsyncTask that reads the text on the UI thread, uploads in the background with the stored token,
 * then either finishes or restores the screen. mToken and mSecret are written by lifecycle
 * callbacks and read by that background task.
 */
package jp.oblevel.vanquish.eyewear.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.oblevel.vanquish.eyewear.IOUtils;
import jp.oblevel.vanquish.eyewear.R;

import twitter4j.TwitterException;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

public class TwitterActivity extends Activity {

	private static final String TAG = "twitter activity";
	/**
	 * Request code that onActivityResult matches to recognize the authorization result.
	 */
	private static final int REQUEST_OAUTH = 0;

	/**
	 * Set from the intent in onCreate; a null value shows the error dialog, and the background
	 * task parses it again to find the file to upload.
	 */
	private String imageUriStr;
	private TextView messageLength;
	private String mToken;
	private String mSecret;
	private String mUserName;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 */
	private Handler mHandler;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);
		mProgressBar = (ProgressBar) findViewById(R.id.tweet_progress);
		mHandler = new Handler();

		// get intent data
		Intent intent = getIntent();
		// The extra's key is itself a string resource, so sender and receiver must use the same
		// resource.
		imageUriStr = intent.getStringExtra(getString(R.string.key_image_uri));

		if (imageUriStr == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("error");
			builder.setMessage("画像保存に失敗しました");
			builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
			return;
		}

		try {

			File imageFile = IOUtils.getImageFileFromUri(this, Uri.parse(imageUriStr));
			Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

			ImageView imageView = (ImageView) findViewById(R.id.tweet_image);
			imageView.setImageBitmap(image);

		} catch (IOException e) {
			// A failure is only logged: the image view stays empty and setup continues, so the
			// upload will hit the same lookup again.
			Log.e(TAG, e.getMessage());
		}

		// set message form
		messageLength = (TextView) findViewById(R.id.tweet_message_length);
		// Matches what the formula below gives for empty text.
		messageLength.setText("119");

		EditText tweetText = (EditText) findViewById(R.id.tweet_text);
		tweetText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, 20 characters shows 99; past 119 characters the count goes
				// negative, and nothing here stops posting.
				messageLength.setText(String.valueOf(119 - s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// hasOAuthToken also loads the fields, so the name shown and the tokens the upload uses
		// are re-read from preferences on every resume.
		if (hasOAuthToken()) {
			TextView tv = (TextView) findViewById(R.id.twitter_username);
			tv.setText(mUserName);
		} else {
			// authenticate Twitter
			requestOAuthToken();
		}

	}

	/**
	 * The callback and consumer values are passed as extras; the reply comes back through
	 * onActivityResult under REQUEST_OAUTH.
	 */
	private void requestOAuthToken() {
		Intent intent = new Intent(this, TwitterOAuthActivity.class);
		intent.putExtra("callback", getString(R.string.twitter_callback_url));
		intent.putExtra("consumer_key", getString(R.string.twitter_consumer_key));
		intent.putExtra("consumer_secret", getString(R.string.twitter_consumer_secret));
		startActivityForResult(intent, REQUEST_OAUTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Checked before the request code, so any canceled result closes this screen, since it
		// cannot post without credentials.
		if (resultCode == TwitterOAuthActivity.RESULT_CANCELED) {
			Log.i(TAG, "Twitterログインがキャンセルされました");
			finish();

		} else if (requestCode == REQUEST_OAUTH) {
			long userId = data.getLongExtra("user_id", 0);
			// These extra keys must match the ones TwitterOAuthActivity puts in its result.
			mUserName = data.getStringExtra("screen_name");
			mToken = data.getStringExtra("token");
			mSecret = data.getStringExtra("token_secret");

			// 保存
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(getString(R.string.pref_twitter_token), mToken);
			edit.putString(getString(R.string.pref_twitter_secret), mSecret);
			edit.putString(getString(R.string.pref_twitter_username), mUserName);
			// commit writes synchronously, so the hasOAuthToken call in the following onResume
			// reads the new values.
			edit.commit();

			TextView tv = (TextView) findViewById(R.id.twitter_username);
			tv.setText(mUserName);
		}
	}

	private boolean hasOAuthToken() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default makes a missing key count as absent; any one of the three being empty
		// returns false.
		mToken = prefs.getString(getString(R.string.pref_twitter_token), "");
		mSecret = prefs.getString(getString(R.string.pref_twitter_secret), "");
		mUserName = prefs.getString(getString(R.string.pref_twitter_username), "");
		if (mToken.equals("") || mSecret.equals("") || mUserName.equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shows the progress bar first, then starts a fresh task; each tap starts another upload.
	 */
	public void onTweetTouched(View view) {

		startProgressBar();
		TwitterPostAsyncTask task = new TwitterPostAsyncTask();
		task.execute();

	}

	/**
	 * Takes the MediaStore DATA column of the first row as a file path and throws IOException when
	 * no file exists there.
	 */
	private File getImageFileFromUri(Uri uri) throws IOException {
		ContentResolver cr = getContentResolver();
		String[] columns = { MediaStore.Images.ImageColumns.DATA };
		Cursor c = cr.query(uri, columns, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(0));
		c.close();
		if (!file.exists()) {
			Log.e(TAG, "ファイルが見つかりません");
			throw new IOException("ファイルが見つかりません");
		}
		return file;
	}

	/**
	 * Removing all three keys makes hasOAuthToken return false; authorization then starts again
	 * and its result is saved over them.
	 */
	public void onDeleteTouched(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(getString(R.string.pref_twitter_secret));
		edit.remove(getString(R.string.pref_twitter_token));
		edit.remove(getString(R.string.pref_twitter_username));
		edit.commit();

		requestOAuthToken();
	}

	private void startProgressBar() {
		// Posting through mHandler puts the visibility change on the UI thread, whatever thread
		// calls this.
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "start");
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void stopProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "stop");
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Non-static inner class, so it reads the activity's fields and calls findViewById and
	 * getString directly.
	 */
	class TwitterPostAsyncTask extends AsyncTask<Void, Void, Void> {

		// 投稿する文 (UIスレッドで読む)
		private String tweet;
		// 投稿できたか
		private boolean posted = false;

		@Override
		protected void onPreExecute() {
			TextView title = (TextView) findViewById(R.id.tweet_screen_title);
			title.setText("送信中...");
			EditText textTweet = (EditText) findViewById(R.id.tweet_text);
			// Read here on the UI thread because doInBackground must not touch views.
			tweet = textTweet.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... params) {

			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(getString(R.string.twitter_consumer_key));
			builder.setOAuthConsumerSecret(getString(R.string.twitter_consumer_secret));
			builder.setOAuthAccessToken(mToken);
			builder.setOAuthAccessTokenSecret(mSecret);
			// Selects Twitter itself as the image upload service.
			builder.setMediaProvider("TWITTER");

			Configuration conf = builder.build();
			ImageUpload imageUpload = new ImageUploadFactory(conf).getInstance();

			try {
				File imageFile = IOUtils.getImageFileFromUri(TwitterActivity.this, Uri.parse(imageUriStr));
				long start = System.currentTimeMillis();
				imageUpload.upload(imageFile, tweet);
				// Set only once upload returns without an exception; either catch leaves it false.
				posted = true;
				// Logs upload time in seconds, e.g. 2500 ms logs 2.5.
				Log.d(TAG, String.valueOf((System.currentTimeMillis() - start) / 1000.0));
			} catch (TwitterException te) {
				Log.e(TAG, te.getErrorMessage());
			} catch (IOException ie) {
				Log.e(TAG, ie.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopProgressBar();
			// On failure the sending title is reverted and the screen stays open for another try;
			// success closes it.
			if (!posted) {
				TextView title = (TextView) findViewById(R.id.tweet_screen_title);
				title.setText("Twitter");
				Toast.makeText(getApplicationContext(), "投稿に失敗しました.", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(getApplicationContext(), "投稿しました.", Toast.LENGTH_LONG).show();
			finish();
		}

	};

}
