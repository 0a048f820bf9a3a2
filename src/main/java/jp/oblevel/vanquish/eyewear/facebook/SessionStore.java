/*
 * Keeps the Facebook access token and its expiry in the default shared preferences, under keys
 * taken from string resources, so a login outlives the process. save writes both values, and
 * restore puts them back into a Facebook object and reports whether that session is still valid.
 * clear removes both keys.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

import jp.oblevel.vanquish.eyewear.R;

/**
 * Facebookのアクセストークンと有効期限をプリファレンスに保存する
 */
public class SessionStore {

    /**
     * アクセストークンと有効期限を保存
     */
    public static void save(Facebook session, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_facebook_token), session.getAccessToken());
        editor.putLong(context.getString(R.string.pref_facebook_expire_in), session.getAccessExpires());
        // commit writes synchronously, and its success flag is not checked.
        editor.commit();
    }

    /**
     * 保存したアクセストークンと有効期限をFacebookに戻す
     * @return セッションが有効ならtrue
     */
    public static boolean restore(Facebook session, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        session.setAccessToken(pref.getString(context.getString(R.string.pref_facebook_token), null));
        // With nothing stored, the token is null and the expiry is 0, so the result then depends
        // only on the Facebook object's own validity check.
        session.setAccessExpires(pref.getLong(context.getString(R.string.pref_facebook_expire_in), 0));
        return session.isSessionValid();
    }

    /**
     * 保存したアクセストークンと有効期限を消す
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_facebook_token));
        editor.remove(context.getString(R.string.pref_facebook_expire_in));
        editor.commit();
    }
}
