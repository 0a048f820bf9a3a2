/*
 * Opening screen of the app: a 3-second splash fades out to reveal the main menu, whose button
 * handlers delegate to TopMenu. When a picked image comes back with request code 5, it is decoded,
 * saved as a temporary file and handed to SelectEyewearActivity by path. Temporary files are
 * deleted when this activity is destroyed. TAG also labels the log entries written by
 * VanquishComposite.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

public class VanquishEyewearActivity extends Activity {

    public static final String TAG = "V-O-O-V";
    /**
     * onActivityResult accepts only results carrying this request code.
     */
    private static final int REQUEST_PICK = 5;

    private TopMenu topMenu;
    private LinearLayout mainContainer;
    private LinearLayout splashContainer;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        topMenu = new TopMenu(this);
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        splashContainer = (LinearLayout) findViewById(R.id.splash_container);

        startSplash();
    }

    /**
     * 初回起動時スプラッシュを表示.
     */
    private void startSplash() {
        // The menu stays invisible until the splash fade ends, so the two are never shown
        // together.
        mainContainer.setVisibility(View.INVISIBLE);
        splashContainer.setVisibility(View.VISIBLE);

        AlphaAnimation splashAnimation = new AlphaAnimation(1.0f, 0.0f);
        splashAnimation.setDuration(3000);
        // fillAfter keeps the splash fully transparent after the fade, until onAnimationEnd hides
        // it.
        splashAnimation.setFillAfter(true);
        splashAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    splashContainer.setVisibility(View.INVISIBLE);
                    mainContainer.setVisibility(View.VISIBLE);
                }
            });
        splashContainer.startAnimation(splashAnimation);
    }

    // ---------- Listeners ---------- //

    public void onJumpToMovieTouched(View v) {
        // Every handler in this group forwards the tapped view unchanged to the TopMenu created in
        // onCreate.
        topMenu.onJumpToMovieTouched(v);
    }

    public void onCollectionTouched(View v) {
        topMenu.onCollectionTouched(v);
    }

    public void onSettingTouched(View v) {
        topMenu.onSettingTouched(v);
    }

    public void onInfoTouched(View v) {
        topMenu.onInfoTouched(v);
    }

    public void onTakePhotoTouched(View v) {
        topMenu.onTakePhotoTouched(v);
    }

    public void onPickFromLibraryTouched(View v) {
        topMenu.onPickFromLibraryTouched(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PICK) {
            Uri uri = data.getData();
            try {
                File file = IOUtils.getImageFileFromUri(this, uri);
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                Intent intent = new Intent(this, SelectEyewearActivity.class);
                intent.putExtra(getString(R.string.extra_bitmap),
                        IOUtils.saveTempFile(bmp));
                startActivity(intent);
            } catch (IOException e) {
                // If reading or saving fails, only a log entry is written and the user stays on
                // the menu.
                Log.e(TAG, "画像の読み込みに失敗しました." + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //一時ファイルの削除
        IOUtils.deleteTempFiles();
    }
}
