// Facebook Android SDK (旧 com.facebook.android.FacebookError) の代わり。Facebook のサービスが返したエラー。
// アプリの呼び出し側 (FacebookActivityBase, FacebookActivity, PostToFBPageActivity) から書いた。
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
