/*
 * Shows an image passed in by URI, lets the user type a message while a counter tracks the
 * remaining characters, and posts both to the signed-in user's photos through the Graph API.
 * Login, the request runner and the failure toast come from FacebookActivityBase. onCreate starts
 * login when no valid session exists and loads the preview. onUploadTouched later sends the
 * request, and SampleUploadListener handles the JSON reply on the main thread.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.File;
import java.io.IOException;

import jp.oblevel.vanquish.eyewear.IOUtils;
import jp.oblevel.vanquish.eyewear.R;

import org.json.JSONException;

public class FacebookActivity extends FacebookActivityBase {

    private TextView messageLength;
    private Uri pictUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook);

        // login() only starts the asynchronous authorization, so onCreate carries on loading the
        // preview without waiting for the outcome.
        if(!mFacebook.isSessionValid()){
            login();
        }

        Log.d(TAG, "前のインテントからビットマップを受け取ります");
        Intent intent = getIntent();
        String uriString = intent.getStringExtra(getString(R.string.key_image_uri));
        pictUri = uriString == null ? null : Uri.parse(uriString);
        // The URI arrives as a string extra under the key from R.string.key_image_uri; with no
        // extra there is nothing to post, so the activity closes before the layout is filled in.
        if(pictUri == null){
            Log.e(TAG, "画像の受け取りに失敗.");
            finish();
            return;
        }

        try {
            File imageFile = IOUtils.getImageFileFromUri(this, pictUri);
            Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            ImageView iv = (ImageView)findViewById(R.id.upload_image);
            iv.setImageBitmap(image);
        } catch (IOException e){
            Log.e(TAG, e.getMessage());
        }

        messageLength =(TextView)findViewById(R.id.upload_message_length);
        messageLength.setText("300");
        EditText postText = (EditText)findViewById(R.id.facebook_text);
        postText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining characters out of 300: 12 typed gives 288, and 305 gives -5, since
                // nothing caps the text.
                messageLength.setText(String.valueOf(300-s.length()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void onUploadTouched(View view) {
        Bundle params = new Bundle();
        // The image bytes are read on the UI thread; only the network request itself runs through
        // mAsyncRunner.
        params.putByteArray("picture",IOUtils.loadImageByte(this, pictUri));
        params.putString("message",((EditText)findViewById(R.id.facebook_text)).getText().toString());
        mAsyncRunner.request("me/photos",params,"POST",new SampleUploadListener(),null);
    }

    public void onDeleteTouched(View view) {
        SessionStore.clear(this);
    }

    public class SampleUploadListener extends BaseRequestListener{
        /**
         * A successful reply carries the new photo's id. The toast and finish are posted with
         * runOnUiThread so they run on the main thread, whichever thread delivers the response. A
         * reply without an id, or one raising a Facebook error, goes to showUploadFailed and the
         * screen stays open.
         */
        public void onComplete(final String response, final Object state){
            try{
                Log.d(TAG,"Response: " + response.toString());
                final String id = Util.parseJson(response).getString("id");
                runOnUiThread(new Runnable(){
                    public void run(){
                        Log.i(TAG,"投稿しました.id:"+ id);
                        Toast.makeText(getApplicationContext(),"投稿しました.",Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }catch(JSONException e){
                Log.w(TAG,"JSON Error in response");
                showUploadFailed();
            }catch(FacebookError e){
                Log.w(TAG,"Facebook Error: " + e.getMessage());
                showUploadFailed();
            }
        }
    }

    @Override
    protected void onAfterLoginSuccess() {
        Log.e(TAG,"ログインに成功しました");
    }
    @Override
    protected void onAfterLoginFail() {
        Log.e(TAG,"ログインに失敗しました");
    }
}
