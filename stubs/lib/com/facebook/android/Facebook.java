// Facebook Android SDK (旧 com.facebook.android.Facebook) と Facebook のサービスの代わり。
// アプリの呼び出し側 (FacebookActivityBase, SessionStore, PostToFBPageActivity) から書いた。
// ログインは画面なしで即成功し、FQL の page_fan は保存先フォルダのファイルに答える。
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    // 保存先: システムプロパティ facebook.stub.dir (なければ java.io.tmpdir/facebook-stub)
    static File storeDir() {
        return new File(System.getProperty("facebook.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "facebook-stub").getPath()));
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = UUID.randomUUID().toString();
        accessExpires = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
        accessExpires = 0;
        return "true";
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    // REST の fql.query のうち page_fan の page_id=N だけに答える (いいね済みのページは <dir>/page_fan に1行1つ)
    public String request(Bundle params) throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            return "{\"error_code\":102,\"error_msg\":\"Session key invalid or no longer valid\"}";
        }
        String query = params.getString("query");
        Matcher m = Pattern.compile("(?i)FROM\\s+page_fan\\b.*\\bpage_id\\s*=\\s*(\\d+)")
                .matcher(query == null ? "" : query);
        if (!"fql.query".equals(params.getString("method")) || !m.find()) {
            return "{\"error_code\":601,\"error_msg\":\"Parser error: unsupported query\"}";
        }
        File likes = new File(storeDir(), "page_fan");
        if (likes.exists()) {
            for (String line : Files.readAllLines(likes.toPath())) {
                if (line.trim().equals(m.group(1))) {
                    return "[{\"page_id\":\"" + m.group(1) + "\",\"type\":\"PRODUCT/SERVICE\",\"profile_section\":\"other\"}]";
                }
            }
        }
        return "[]";
    }
}
