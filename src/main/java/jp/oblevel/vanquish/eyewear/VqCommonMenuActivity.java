/*
 * Base activity that reads the launching intent's extras into fields during onCreate. A non-empty
 * temp bitmap path is loaded into bmp, which stays null otherwise. facingLeft defaults to true and
 * alreadyIkemen to false. Subclasses such as VanquishPhotos call super.onCreate first, so these
 * fields are filled before their own setup. It also offers a simple error dialog.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Strings;

public class VqCommonMenuActivity extends Activity {

    /* ボトムメニュー用 */
    protected static final int EMAIL = 0;
    protected static final int TWITTER = 1;
    protected static final int FACEBOOK = 2;
    protected static final int COLLECTION = 3;
    protected static final int CANCEL = 4;

    private static final String TAG = "vanquishcommon";

    protected Bitmap bmp;
    protected boolean facingLeft;
    protected boolean alreadyIkemen;

    protected void showErrorDialog(String message) {
        // Builds a new alert with a fixed title, the given message and no buttons on each call.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("エラー!");
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "前のインテントからビットマップを受け取ります");
        // 前のインテントから、ビットマップを取得
        Intent prevIntent = this.getIntent();
        String bmpTmpPath = prevIntent.getStringExtra(getString(R.string.extra_bitmap));
        if (!Strings.isNullOrEmpty(bmpTmpPath)) {
            bmp = IOUtils.loadTempFile(bmpTmpPath);
        }
        
        // A missing extra yields true, so screens opened without it treat the image as facing
        // left.
        facingLeft = prevIntent.getBooleanExtra(getString(R.string.extra_facing_left), true);
        Log.d(TAG, "左向き: " + facingLeft);

        alreadyIkemen = prevIntent.getBooleanExtra(getString(R.string.extra_already_ikemen), false);
        Log.d(TAG, "顔エフェクト適用済み: " + alreadyIkemen);

    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
}
