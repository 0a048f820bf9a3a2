/*
 * Lets the user try eyewear frames on the person photo held in bmp. On first entry it plays a
 * sparkle overlay with a sound while IkemenAsyncTask runs the native skin routine in the
 * background, then swaps the result into bmp. A horizontal list shows either metal (1001–1037) or
 * plastic (5001–5016) frames. Picking one makes setColorSelector load that frame's four color
 * variants from assets, crop each through a mask into the color buttons, and apply the first via
 * setEyewearImage, which hands bmp and the asset path to CosplayAsyncTask. lastSelectedId,
 * lastSelectedProductId and lastSelectedColorId record the choice that onGoNext passes on.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.oblevel.vanquish.eyewear.ImageAdapter.ImageInfo;

public class VanquishComposite extends VqCommonMenuActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "Composite";
    /**
     * Metal product ids span 1001..1037 inclusive, so 37 entries. setColorSelector also uses this
     * range to tell metal ids from plastic ones.
     */
    private static final int MAX_METAL_FRAME_ID = 1037;
    private static final int MIN_METAL_FRAME_ID = 1001;
    /**
     * Plastic ids span 5001..5016 inclusive, so 16 entries. Any id outside the metal range is
     * treated as plastic.
     */
    private static final int MAX_PLASTIC_FRAME_ID = 5016;
    private static final int MIN_PLASTIC_FRAME_ID = 5001;
    /**
     * Filled with a product id and a color number 1..4; for example, 1001 and 2 give
     * "metal/1001-2.png".
     */
    private static final String METAL_FRAME_PATH_FORMAT = "metal/%d-%d.png";
    private static final String PLASTIC_FRAME_PATH_FORMAT = "plastic/%d-%d.png";
    /**
     * Number of color variants per product. It must match the number of child ImageViews in the
     * color_selector layout, because child i-1 is filled for color i.
     */
    private static final int MAX_COLOR_VARIETY = 4;
    /**
     * Makes the mirror animation in the global layout listener run only once, although the
     * listener fires on every layout pass.
     */
    private boolean orientationChecked = false;
    private HorizontalListView scrollView;
    private LinearLayout mainLayout;
    private LinearLayout frameSelector;
    private ImageView eyewear;
    /**
     * View id of the frame-type menu item currently shown (R.id.metal or R.id.plastic). It decides
     * which adapter onSelectFrame builds and the "is metal" extra in onGoNext.
     */
    private int lastSelectedId;
    private ViewGroup effectImage;
    private int lastSelectedProductId;
    private int lastSelectedColorId;
    /**
     * Non-null only between handsomeEffect and the end of the fade-out. onDestroy releases it if
     * the screen is left mid-effect.
     */
    private MediaPlayer mPlayer;

    static {
        // Loads the native library that implements skinAmplifyFullNative. It runs once when the
        // class is loaded, before any instance can call the native method.
        System.loadLibrary("V-O-O-V");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VolumeControlStreamの設定
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Everything below looks views up in this layout, so it must be set first.
        setContentView(R.layout.composite);

        effectImage = (ViewGroup) findViewById(R.id.handsome_effect);

        mainLayout = (LinearLayout) findViewById(R.id.composite);
        //フレーム選択のためのメニュー(メタル・プラスチック)
        frameSelector = (LinearLayout) findViewById(R.id.frame_selecter);
        // Marks the first frame-type item as selected, matching the metal list that loadEyewear
        // installs next.
        frameSelector.getChildAt(0).setSelected(true);
        //一覧表示するアイウェアのロード
        loadEyewear();

        ImageView person = (ImageView) mainLayout.findViewById(R.id.image_container).findViewById(R.id.person);
        person.setImageBitmap(bmp);

        // Starts the selection at the last metal product with color 1. This is the same product
        // whose colors setColorSelector loads on either branch below, whether here or after the
        // skin task finishes.
        lastSelectedProductId = MAX_METAL_FRAME_ID;
        lastSelectedColorId = 1;
        //前画面でスキンアンプ処理したかどうかの判別
        if (!alreadyIkemen) {
            //スキンアンプ処理
            handsomeEffect();
        } else {
            // The effect already ran on an earlier visit, so bmp is already processed and the
            // colors and composite can be applied at once. setEyewearImage looks up eyewear
            // itself, because at this point the field below has not been assigned yet.
            setColorSelector(MAX_METAL_FRAME_ID);
        }

        //デフォルトのくっつけイメージ
        eyewear = (ImageView) mainLayout.findViewById(R.id.image_container).findViewById(R.id.selected_eyewear);

        //メガネの向きがおかしい場合はイメージを反転
        ViewTreeObserver observer = eyewear.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!orientationChecked && !facingLeft) {
                        // Mirrors the eyewear horizontally about its own center (x scale 1 to -1,
                        // pivot 0.5). The 10 ms duration with fillAfter keeps it flipped, so
                        // frames drawn facing one way fit a face turned the other way.
                        ScaleAnimation sa = new ScaleAnimation(1.0f, -1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
                        sa.setDuration(10);
                        sa.setFillEnabled(true);
                        sa.setFillAfter(true);
                        eyewear.startAnimation(sa);
                        orientationChecked = true;
                    }
                }
            });
    }

    /**
     * SkinAmplify処理を行う上でのレイアウトの変更やアニメーションを設定し
     * 非同期的にSkinAmplify処理を実行する.
     *
     */
    private void handsomeEffect() {
        // Short sound played while the effect overlay is visible. It is stopped and released in
        // onAnimationEnd.
        mPlayer = MediaPlayer.create(this, R.raw.kirakira);
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Reuses the current ringer volume as the music stream volume, so the effect sound follows
        // the device's ring setting.
        int volume = audio.getStreamVolume(AudioManager.STREAM_RING);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        mPlayer.setVolume(volume, volume);

        AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
        // Fade-out of the overlay: it waits 1 s, then fades over 5 s. The listener hides the
        // normal UI at its start and restores it at its end.
        fadeout.setDuration(5000);
        fadeout.setStartOffset(1000);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mainLayout.setVisibility(View.INVISIBLE);
                    ((FrameLayout) mainLayout.findViewById(R.id.image_container)).getChildAt(2).setVisibility(View.INVISIBLE);
                    mainLayout.findViewById(R.id.navi_bar).setVisibility(View.INVISIBLE);
                    effectImage.setVisibility(View.VISIBLE);
                    // Starts every frame-by-frame drawable inside the overlay so its images
                    // animate while it fades.
                    startAnimation(effectImage);
                    frameSelector.setVisibility(View.INVISIBLE);
                    findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
                    mPlayer.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainLayout.setVisibility(View.VISIBLE);
                    ((FrameLayout) mainLayout.findViewById(R.id.image_container)).getChildAt(2).setVisibility(View.VISIBLE);
                    mainLayout.findViewById(R.id.navi_bar).setVisibility(View.VISIBLE);
                    effectImage.setVisibility(View.INVISIBLE);
                    frameSelector.setVisibility(View.VISIBLE);
                    findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                }
            });

        // setAnimation only attaches the animation; it begins when the view is next drawn, which
        // is why the listener does the visibility switching.
        effectImage.setAnimation(fadeout);

        AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
        // Same 1 s delay and 5 s length as the fade-out, so the main layout fades in as the
        // overlay fades away.
        fadein.setDuration(5000);
        fadein.setStartOffset(1000);
        mainLayout.setAnimation(fadein);

        IkemenAsyncTask ikemen = new IkemenAsyncTask();
        ikemen.execute();
        // Set right after the task starts, not when it finishes, so coming back via the back-key
        // path never repeats the effect.
        alreadyIkemen = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 演出の途中で画面を離れた場合の効果音の解放
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * 演出用アウェアの再生を行う.
     *
     * @param v
     * 		演出用画像が格納されたViewGroup
     */
    private void startAnimation(ViewGroup v) {
        // Casts every child to ImageView, so the group may hold only ImageViews. Children whose
        // drawable is not an AnimationDrawable are left alone.
        for (int i = 0; i < v.getChildCount(); i++) {
            Drawable d = ((ImageView) v.getChildAt(i)).getDrawable();
            if (d instanceof AnimationDrawable) {
                AnimationDrawable anim = (AnimationDrawable) d;
                anim.start();
            }
        }
    }

    /**
     * アイウェアの一覧を表示させる
     */
    private void loadEyewear() {
        scrollView = (HorizontalListView) mainLayout.findViewById(R.id.scroll);
        // The metal list is shown first; lastSelectedId is set to match so onSelectFrame knows
        // which type is active.
        ImageAdapter mAdapter = new ImageAdapter(this, R.layout.eyewear,  getImages(MIN_METAL_FRAME_ID, MAX_METAL_FRAME_ID, METAL_FRAME_PATH_FORMAT), true);
        lastSelectedId = R.id.metal;
        scrollView.setAdapter(mAdapter);

        scrollView.setOnItemClickListener(this);
    }

    /**
     * アイウェアのイメージと識別情報を持つImageInfoの一覧を取得する.
     *
     * @param start
     * 		取得するイメージの開始識別ID
     * @param end
     * 		取得するイメージの終了識別ID
     * @param imagePathFormat
     * 		取得するイメージのパスフォーマット
     * @return イメージとイメージの識別情報を格納したImageInfoの一覧
     */
    public List<ImageInfo> getImages(int start, int end, String imagePathFormat) {

        String path;
        List<ImageInfo> result = new ArrayList<ImageInfo>();

        // Builds one entry per id from start to end inclusive, always using color 1 as the
        // thumbnail. For example, (5001, 5016, plastic) gives 16 entries, from
        // "plastic/5001-1.png" to "plastic/5016-1.png".
        for (int i = start; i <= end; i++) {
            path = String.format(imagePathFormat, i, 1);
            ImageInfo ii = new ImageInfo(true, i, path);
            result.add(ii);
        }
        return result;
    }

    /**
     * フレームの種類選択時にアイウェアの一覧と、アイウェアの色選択肢を変更する(プラスチック/メタル)
     *
     * @param view
     * 		種類を選択したメニュー
     */
    public void onSelectFrame(View view) {
        int selectedFrameId = view.getId();

        // Tapping the type that is already shown does nothing. Switching replaces the whole
        // adapter.
        if (lastSelectedId != selectedFrameId) {
            ImageAdapter adapter;
            if (selectedFrameId == R.id.metal) {
                adapter = new ImageAdapter(this, R.layout.eyewear, getImages(MIN_METAL_FRAME_ID, MAX_METAL_FRAME_ID, METAL_FRAME_PATH_FORMAT), true);
                setColorSelector(MIN_METAL_FRAME_ID);
                lastSelectedId = R.id.metal;
            } else {
                adapter = new ImageAdapter(this, R.layout.eyewear, getImages(MIN_PLASTIC_FRAME_ID, MAX_PLASTIC_FRAME_ID, PLASTIC_FRAME_PATH_FORMAT), true);
                // Loads the colors for the first plastic product. setListSelection(0) below loads
                // them again for item 0 and resets the product and color ids.
                setColorSelector(MIN_PLASTIC_FRAME_ID);
                lastSelectedId = R.id.plastic;
            }
            scrollView.setAdapter(adapter);
            resetSelectedState(view);
            // Selects and scrolls to the first item so the list highlight matches the composite
            // being shown.
            setListSelection(0);
            scrollView.invalidate();
        }
    }


    /**
     * リストの要素を選択したときのイベント.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long rowId) {

        // The list holds ImageInfo items from getImages, so the id is the product number of the
        // tapped frame.
        int id = ((ImageInfo) list.getItemAtPosition(position)).id;
        setColorSelector(id);

        resetSelectedState(view);
        ((ImageAdapter) list.getAdapter()).setSelectedPosition(position);
        lastSelectedProductId = id;
        // A new product always starts at color 1, the variant that setColorSelector applies.
        lastSelectedColorId = 1;
    }

    /**
     * 選択リスト上の指定位置のアイウェアが選択されるようにする.
     *
     * @param position
     * 		選択状態にする要素の指定位置
     */
    private void setListSelection(int position) {
        // Requires the adapter to hold at least position+1 items. Both frame lists are non-empty.
        int id = ((ImageInfo) scrollView.getItemAtPosition(position)).id;
        setColorSelector(id);
        ((ImageAdapter) scrollView.getAdapter()).setSelectedPosition(position);
        scrollView.setSelection(position);
        lastSelectedProductId = id;
        lastSelectedColorId = 1;
    }

    /**
     * 指定されたアイウェアの色選択メニュー(イメージ)について内容を変更する.
     * 選択したアイウェアのカラー違いのイメージをアセットから読み込み色選択部分のイメージに設定する.
     * また、アイウェアの反転などをするため、選択されたアイウェアのイメージを1つ選んでくっつけ
     * られるようにする.
     *
     * @param productId
     * 		アイウェアの識別ID
     */
    private void setColorSelector(int productId) {
        InputStream frame;
        try {
            AssetManager assets = getResources().getAssets();
            FrameLayout layout = (FrameLayout) mainLayout.findViewById(R.id.image_container);
            FrameLayout colorSelector = (FrameLayout) layout.findViewById(R.id.color_selector);
            for (int i = 1; i <= MAX_COLOR_VARIETY; i++) {
                ImageView colorImageView = (ImageView) colorSelector.getChildAt(i - 1);
                String pathFormat;
                // Ids 1001..1037 read from the metal folder. Every other id, the plastic range
                // included, reads from the plastic folder.
                if (productId >= MIN_METAL_FRAME_ID && productId <= MAX_METAL_FRAME_ID) {
                    pathFormat = METAL_FRAME_PATH_FORMAT;
                } else {
                    pathFormat = PLASTIC_FRAME_PATH_FORMAT;
                }
                String fileName = String.format(pathFormat, productId, i);
                frame =  assets.open(fileName);

                // The mask is decoded again for every color. Only its non-black pixels decide
                // which parts of the crop become transparent.
                Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.glass_framemask);

                // Centers a window as wide as the mask on column 380 of the frame image. For
                // example, a 200-px-wide mask gives originX 280, so columns 280..479 are copied to
                // columns 0..199 of the result.
                int originX = 380 - (mask.getWidth() / 2);
                int originY = 0;
                int color;
                int maskColor;

                Bitmap target = IOUtils.loadImage(frame);
                Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                // The frame image must be at least originX + mask width wide and as tall as the
                // mask, or getPixel goes out of bounds.
                for (int x = originX; x < mask.getWidth() + originX; x++) {
                    for (int y = originY; y < mask.getHeight(); y++) {
                        color = target.getPixel(x, y);
                        maskColor = mask.getPixel(x - originX, y);
                        // Keeps the frame pixel only where the mask is exactly opaque black. Every
                        // other mask value yields a transparent pixel.
                        if (maskColor != Color.BLACK) {
                            result.setPixel(x - originX, y, Color.TRANSPARENT);
                        } else {
                            result.setPixel(x - originX, y, color);
                        }
                    }
                }

                colorImageView.setImageBitmap(result);
                // The tag holds the full-size asset path. setEyewearImage reads it back when this
                // color button is chosen.
                colorImageView.setTag(fileName);
            }
            // Applies the first color of the newly loaded product to the photo, matching
            // lastSelectedColorId = 1 set by the callers.
            setEyewearImage(colorSelector.getChildAt(0));

        } catch (IOException e) {
            // An IOException stops the loop. Buttons already filled keep the new product's images,
            // the rest keep the old ones, and no composite is applied.
            Log.e(VanquishEyewearActivity.TAG, "アイウェア画像の読込に失敗");
        }
    }



    /**
     * アイウェアのカラーを選択する.
     *
     * @param view
     * 		アイウェアのカラー選択
     */
    public void onSelectEyewearColor(View view) {
        // Maps the tapped button to color 1..4. Any other view leaves the color id unchanged but
        // is still passed to setEyewearImage.
        switch (view.getId()) {
            case R.id.color_1:
                lastSelectedColorId = 1;
                break;
            case R.id.color_2:
                lastSelectedColorId = 2;
                break;
            case R.id.color_3:
                lastSelectedColorId = 3;
                break;
            case R.id.color_4:
                lastSelectedColorId = 4;
                break;
            default:
                break;
        }
        setEyewearImage(view);
    }

    /**
     * Backボタン処理.画面を終了する.
     *
     * @param view
     * 		戻るボタン
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * NextボタンをタッチしたときSelectBackgroundActivityへ遷移する.
     *
     * @param view
     * 		nextアイコン
     */
    public void onGoNext(View view) {

        String tempFile;
        try {
            // The photo goes to the next screen as a temporary file path in the extras rather than
            // as the bitmap itself. If saving fails, a toast is shown and the screen does not
            // change.
            tempFile = IOUtils.saveTempFile(bmp);
        } catch (IOException e) {
            Toast.makeText(this, "一時ファイルが作成できません.", Toast.LENGTH_SHORT).show();
            Log.e(VanquishEyewearActivity.TAG, e.getMessage(), e);
            return;
        }

        Intent intent = new Intent(this, SelectBackgroundActivity.class);

        intent.putExtra(getString(R.string.extra_bitmap), tempFile);
        intent.putExtra(getString(R.string.extra_facing_left), facingLeft);
        // With the product and color ids below, this tells the next screen which asset ("metal" or
        // "plastic" folder, id, color) was chosen.
        intent.putExtra(getString(R.string.extra_eyewear_is_metal), lastSelectedId == R.id.metal);
        intent.putExtra(getString(R.string.extra_eyewear_product_id), lastSelectedProductId);
        intent.putExtra(getString(R.string.extra_eyewear_color_id), lastSelectedColorId);

        startActivity(intent);

    }

    /**
     * 選択したアイウェアを人物画像に合成する.
     *
     * @param view
     * 		選択したアイウェアのビュー
     */
    private void setEyewearImage(View view) {
        // Covers calls made before onCreate assigns eyewear, such as setColorSelector from the
        // alreadyIkemen branch.
        if (eyewear == null) {
            eyewear = (ImageView) mainLayout.findViewById(R.id.image_container).findViewById(R.id.selected_eyewear);
        }
        // Only views whose tag was set by setColorSelector can be passed here, because the tag
        // must be the asset path string.
        String eyewearImagePath = (String) view.getTag();

        resetSelectedState(view);

        ImageView person = (ImageView) mainLayout.findViewById(R.id.image_container).findViewById(R.id.person);
        // Hands the current bmp, the person view, the asset path and the product id as a string to
        // CosplayAsyncTask, which runs off the UI thread.
        CosplayBundle bundle = new CosplayBundle(bmp, person, CosplayBundle.COSPLAY_TYPE_VANQUISH, CosplayBundle.VANQUISH_COSPLAY_START_INDEX, getAssets(), eyewearImagePath, lastSelectedProductId + "", facingLeft, true);

        CosplayAsyncTask task = new CosplayAsyncTask();
        task.execute(bundle);


    }

    /**
     * 選択状態を変更する.選択状態となるべきViewの選択状態をtrueにして、<br>
     * その親ViewGroupの子Viewの選択状態をfalseにする.
     *
     * @param child
     * 		選択状態とするView
     */
    private void resetSelectedState(View child) {
        // The child must have a ViewGroup parent. Only its direct siblings are cleared, so
        // selection is exclusive within one group.
        ViewGroup parent = (ViewGroup) child.getParent();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tmpChild = parent.getChildAt(i);
            if (tmpChild.isSelected()) {
                tmpChild.setSelected(false);
            }
        }

        child.setSelected(true);
    }

    /**
     * Back処理:Bitmapを一時ファイルとして保存し、アイウェア選択画面に戻る.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the back key's ACTION_DOWN is handled; its ACTION_UP and all other keys go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                String tempFile;
                try {
                    tempFile = IOUtils.saveTempFile(bmp);
                } catch (IOException e) {
                    Toast.makeText(this, "一時ファイルが作成できません.", Toast.LENGTH_SHORT).show();
                    Log.e(VanquishEyewearActivity.TAG, e.getMessage(), e);
                    // If the photo cannot be saved, a toast is shown and false is returned without
                    // leaving the screen.
                    return false;
                }
                Intent intent = new Intent(this, SelectEyewearActivity.class);
                // CLEAR_TOP returns to an existing SelectEyewearActivity instance in the back
                // stack instead of stacking a new one. The processed photo and alreadyIkemen are
                // passed so the effect is not replayed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra(getString(R.string.extra_bitmap), tempFile);
                intent.putExtra(getString(R.string.extra_facing_left), facingLeft);
                intent.putExtra(getString(R.string.extra_already_ikemen), alreadyIkemen);

                startActivity(intent);
                finish();
                return true;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * JNI skinAmplifyFull関数.
     *
     * @param srcBmp
     * 		スキンアンプする前の画像
     * @param dstBmp
     * 		スキンアンプした現在のレイヤの画像
     * @param maskBmp
     * 		マスク画像
     */
    private native void skinAmplifyFullNative(Bitmap srcBmp, Bitmap dstBmp, Bitmap maskBmp);

    /**
     * スキンアンプ処理を非同期に行うためのクラス.
     */
    class IkemenAsyncTask extends AsyncTask<Void, Void, Void> {
        // スキンアンプ後の画像 (失敗したときは元の画像. bmpはUIスレッドで置き換える)
        private Bitmap ikemenBmp = bmp;

        @Override
        protected Void doInBackground(Void... params) {
            InputStream is;
            Bitmap maskBmp;
            Bitmap dstMat;
            //処理に必要なデータの準備
            try {
                is =  getAssets().open("guideMask.jpg");
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The mask and the destination are both RGB_565, so the native routine gets
                // matching pixel formats for those two bitmaps.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                maskBmp = BitmapFactory.decodeStream(is, null, opts);
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // Returning early leaves ikemenBmp as the original bitmap; onPostExecute still
                // runs and loads the default colors.
                return null;
            }
            // Output buffer with the same dimensions as bmp, filled in place by the native call.
            dstMat = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);

            //NDK処理
            skinAmplifyFullNative(bmp, dstMat, maskBmp);

            ikemenBmp = dstMat;
            Log.d(TAG, "イケメン後のbmpのサイズ:" + dstMat.getWidth() + "," + dstMat.getHeight());
            return null;
        }

        /**
         * 非同期処理後、View更新処理.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // bmp is replaced only here, on the UI thread, after the background work has finished
            // with it.
            bmp = ikemenBmp;

            ImageView person = (ImageView) mainLayout.findViewById(R.id.image_container).findViewById(R.id.person);
            person.setImageBitmap(bmp);
            // Loads the default product's colors and composites them onto the processed photo.
            // This is the first composite on the effect path.
            setColorSelector(MAX_METAL_FRAME_ID);
        }
    }
}
