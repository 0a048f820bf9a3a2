// Facebook Android SDK (旧 com.facebook.android.DialogError) の代わり。Facebook のログイン画面のエラー。
// アプリの呼び出し側 (FacebookActivityBase) から書いた。ログインに画面がないので、この代わりは投げない。
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
