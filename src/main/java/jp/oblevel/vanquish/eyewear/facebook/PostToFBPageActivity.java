/*
 * Posts an image and a message to the photos of a fixed Graph object, but only after an FQL query
 * confirms that the signed-in user is a fan of a fixed page. onCreate mirrors FacebookActivity: it
 * starts login if needed, loads the image named by the intent extra and runs the 300-character
 * counter. onUploadTouched runs the fan check in an AsyncTask, then on the UI thread either sends
 * the upload, handled by AlbumUploadListener, or offers to open the page in a browser. A failed
 * login closes the screen.
 */
package jp.oblevel.vanquish.eyewear.facebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.oblevel.vanquish.eyewear.IOUtils;
import jp.oblevel.vanquish.eyewear.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Facebookページに画像を投稿
 */
public class PostToFBPageActivity extends FacebookActivityBase{

    private TextView messageLength;
    private Uri pictUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook);
        // The toast only reports whether a session was restored; login() is asynchronous and its
        // outcome arrives later through onAfterLoginSuccess or onAfterLoginFail.
        if(mFacebook.isSessionValid()){
            Toast.makeText(this,"ログイン中", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this,"ログインしてない", Toast.LENGTH_LONG).show();
            login();
        }

        Intent intent = getIntent();
        String uriString = intent.getStringExtra(getString(R.string.key_image_uri));
        pictUri = uriString == null ? null : Uri.parse(uriString);
        // Without an image URI there is nothing to post, so the activity closes before the layout
        // is filled in.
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
                // For example, 40 characters typed shows 260.
                messageLength.setText(String.valueOf(300-s.length()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onAfterLoginSuccess() {
        Log.d(TAG+":onAfterLoginSuccess","ログイン成功");
    }
    @Override
    protected void onAfterLoginFail() {
        Log.d(TAG+":onAfterLoginSuccess","ログイン失敗");
        Toast.makeText(this,"ログインに失敗しました.",Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Makes a blocking network call, so it must not run on the main thread; onUploadTouched calls
     * it from doInBackground. It returns false when no session exists or when any request or parse
     * error is caught, so errors look the same as not being a fan.
     */
    public static boolean vanquishEyewearPageIsLiked(Facebook facebook){
        boolean liked = false;
        if(!facebook.isSessionValid()){
            Log.e(TAG, "Facebookにログインしていません");
        } else {
            Bundle params = new Bundle();
            params.putString("method", "fql.query");
            params.putString("query",
                    "SELECT page_id,type, profile_section FROM page_fan " +
                            "WHERE uid= me() and page_id=203438599700399");
            try {

                String response = facebook.request(params);
                // FQLの結果は配列なのでオブジェクトに包んでから解析する
                JSONArray data = Util.parseJson("{\"data\":"+ response + "}").getJSONArray("data");
                Log.d(TAG, data.toString());
                if(data.length() > 0){
                    liked = true;
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            } catch (FacebookError e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return liked;
    }

    public void onUploadTouched(View view) {
        // いいね!の確認は通信するので別スレッドで行い、結果はUIスレッドで扱う
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return vanquishEyewearPageIsLiked(mFacebook);
            }

            @Override
            protected void onPostExecute(Boolean liked) {
                // onPostExecute runs on the UI thread, so the dialog and the view lookups below
                // are allowed; the value comes from a primitive boolean and is never null.
                if(liked){

                    Bundle params = new Bundle();
                    // The image bytes are read on the UI thread just before the request is queued;
                    // the reply comes back through AlbumUploadListener.
                    params.putByteArray("picture",IOUtils.loadImageByte(PostToFBPageActivity.this, pictUri));
                    params.putString("message",((EditText)findViewById(R.id.facebook_text)).getText().toString());
                    mAsyncRunner.request("77737/photos",params,"POST",new AlbumUploadListener(),null);
                }else{
                    new AlertDialog.Builder(PostToFBPageActivity.this)
                            .setTitle("いいね！してません")
                            .setMessage("Facebookページをいいねしてません。フェイスブックページを開きますか？")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent i = new Intent();
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("http://www.facebook.com/example.page"));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            })

                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel gives up on the upload and closes the activity.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .create().show();

                }
            }
        }.execute();

    }

    public class AlbumUploadListener extends BaseRequestListener{
        /**
         * Same handling as SampleUploadListener in FacebookActivity. An id in the reply means
         * success and closes the screen on the UI thread. JSON or Facebook errors show the failure
         * toast and keep the screen open.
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
}
