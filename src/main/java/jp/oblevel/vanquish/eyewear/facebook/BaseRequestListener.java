/*
 * Gives Facebook request listeners a default handler for each error callback, each one logging a
 * short message, so subclasses need to write only onComplete.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebookへのリクエストの失敗をログに出す. 継承先はonCompleteだけ書く
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    @Override
    public void onIOException(IOException e, Object state) {
        // Only the exception message is logged, without the stack trace, and the state object
        // passed with the request is ignored.
        Log.e(FacebookActivityBase.TAG, "通信に失敗しました. " + e.getMessage());
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e(FacebookActivityBase.TAG, "リソースが見つかりません. " + e.getMessage());
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e(FacebookActivityBase.TAG, "URLが不正です. " + e.getMessage());
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        Log.e(FacebookActivityBase.TAG, "Facebookのエラー. " + e.getMessage());
    }
}
