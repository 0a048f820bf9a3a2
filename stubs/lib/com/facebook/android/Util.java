// Facebook Android SDK (旧 com.facebook.android.Util) の代わり。Facebook のサービスの答えを解析する。
// アプリの呼び出し側 (FacebookActivity, PostToFBPageActivity) から書いた。
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    // エラーの答え ({"error":{...}} または {"error_code":..,"error_msg":..}) なら FacebookError
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").getString("message"));
        }
        if (json.has("error_code")) {
            throw new FacebookError(json.optString("error_msg"));
        }
        return json;
    }
}
