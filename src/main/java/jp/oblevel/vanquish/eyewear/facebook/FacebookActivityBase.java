/*
 * Shared base for activities that post to Facebook. It builds the Facebook client and async
 * runner, reloads a saved access token, and wires session events. A successful login saves the
 * token; a failed one shows a dialog and then calls the subclass hook. Subclasses must call
 * super.onCreate before using mFacebook or mAsyncRunner, and should call login() when the session
 * is invalid. The authorization flow relies on onActivityResult forwarding its result. Logout runs
 * on a background task, and its finish event clears the stored session.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public abstract class FacebookActivityBase extends Activity {
	protected Facebook mFacebook;
	protected AsyncFacebookRunner mAsyncRunner;
    protected Context mContext;
	/**
	 * Created along with the activity on the main thread, so runnables posted through it run
	 * there; onAuthFail uses it to show the dialog from whatever thread reports the failure.
	 */
	private Handler handler = new Handler();
	protected static final String TAG =  "Facebook Activity";

	protected static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	protected static final String [] permissions = {"publish_stream"};

	protected abstract void onAfterLoginFail();
	protected abstract void onAfterLoginSuccess();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Appid指定
        mFacebook = new Facebook(APP_ID);

		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        mContext = this;

        // アクセストークンの読み込み
        SessionStore.restore(mFacebook,this);
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
			@Override
			public void onAuthSucceed() {
		        // アクセストークンの保存
                SessionStore.save(mFacebook,mContext);

				onAfterLoginSuccess();
			}

			@Override
			public void onAuthFail(String error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(FacebookActivityBase.this);
						builder.setMessage("Facebookログインに失敗しました");
						builder.show();

						onAfterLoginFail();
					}
				});
			}
		});

		SessionEvents.addLogoutListener(new SessionEvents.LogoutListener() {
			@Override
			public void onLogoutBegin() {
			}

			@Override
			public void onLogoutFinish() {
                SessionStore.clear(mContext);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding the result of the authorization activity never reaches
		// mFacebook, and the DialogListener passed in login() would not be called.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

    /**
     * ログインは非同期処理
     */
	protected void login() {
		// ログイン
		mFacebook.authorize(this, permissions,
				new Facebook.DialogListener() {
					@Override
					public void onCancel() {
						SessionEvents.onLoginError("Facebook login Canceled.");
					}
					@Override
					public void onComplete(Bundle values) {
						SessionEvents.onLoginSuccess();
					}
					@Override
					public void onError(DialogError e) {
						SessionEvents.onLoginError(e.getMessage());
					}
					@Override
					public void onFacebookError(FacebookError e) {
						SessionEvents.onLoginError(e.getMessage());
					}
				});
	}

    /**
     * 投稿の失敗をUIスレッドで知らせる
     */
    protected void showUploadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "投稿に失敗しました.", Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void logout() {
        // The begin event fires on the calling thread. The finish event fires from the background
        // thread, and only after mFacebook.logout returns without an exception. A failed logout
        // therefore never reaches the listener that clears SessionStore.
        SessionEvents.onLogoutBegin();
        AsyncTask<Void, Void, Void> logoutTask = new FacebookLogoutTask();
        logoutTask.execute();
    }
    class FacebookLogoutTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            // ログアウト
            try {
                mFacebook.logout(getApplicationContext());
                SessionEvents.onLogoutFinish();
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }
    }
}
