// Facebook Android SDK (旧 com.facebook.android.AsyncFacebookRunner) と Facebook のサービスの代わり。
// アプリの呼び出し側 (FacebookActivity, PostToFBPageActivity, BaseRequestListener) から書いた。
// "<album>/photos" への POST を <dir>/<album>/<id>.jpg と <id>.txt (メッセージ) に保存する。
package com.facebook.android;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final Bundle params, final String httpMethod,
                        final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(post(graphPath, params, httpMethod), state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    private String post(String graphPath, Bundle params, String httpMethod) throws IOException {
        if (!facebook.isSessionValid()) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
        }
        byte[] picture = params.getByteArray("picture");
        if (!"POST".equals(httpMethod) || !graphPath.matches("[^/]+/photos") || picture == null) {
            return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}";
        }
        File album = new File(Facebook.storeDir(), graphPath.substring(0, graphPath.indexOf('/')));
        String id = String.valueOf(UUID.randomUUID().getMostSignificantBits() >>> 1);
        String message = params.getString("message");
        Files.createDirectories(album.toPath());
        Files.write(new File(album, id + ".jpg").toPath(), picture);
        Files.write(new File(album, id + ".txt").toPath(),
                (message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
        return "{\"id\":\"" + id + "\"}";
    }
}
