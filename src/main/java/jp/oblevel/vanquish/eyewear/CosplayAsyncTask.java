/*
 * Places a face bitmap onto a chosen background picture on a worker thread and shows the result in
 * an ImageView. doInBackground reads one CosplayBundle, mirrors a face that is not facing left,
 * builds one placement matrix from the FACE_POS_LIST row for the bundle's background, and draws
 * the face into a fresh black bitmap. When a cosplay is chosen, it places the shared mask with the
 * same matrix, loads the background and passes all three to the native Poisson blend. Otherwise
 * the face bitmap itself is the output. Eyewear and an optional overlay are drawn on top, the
 * mirror is undone, and the bitmap is posted to the main thread.
 */
package jp.oblevel.vanquish.eyewear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only params[0] is read. The task yields no progress or result value: the image reaches the user
 * through a post to the bundle's view. A failed asset load before blending ends in cancel(true).
 */
public class CosplayAsyncTask extends AsyncTask<CosplayBundle, Void, Void> {

    /**
     * Size of the black face canvas outside eyewear mode, and of the mask canvas in every mode.
     */
    public static final int cosplayImageWidth480 = 480;
    public static final int cosplayImageHeight720 = 720;

    // デバッグ用ログタグ
    private final static String TAG = "CosplayTask";
    // デバッグオンオフ
    private static final boolean DEBUGGING = BuildConfig.DEBUG;
    // スケール ピクセル*乗数値=表示
    private static final float scaleFactor = 1.5f;

    /**
     * One anti-aliased Paint shared by every draw of every task instance. The code never changes
     * it after creation, so sharing only carries the anti-alias flag.
     */
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // FACE_POS_LIST: 各アセットファイル毎の登録座標位置マトリックス、Z軸回転角度、ブレンド処理形式指定を行う
    // [ (座標X位置, 座標Y位置, 素材最大横幅幅, 素材最大縦幅幅, 回転角度(プラス値で反時計回り（左へ回転）, マイナス値で時計回り（右へ回転)), ブレンド順序タイプ(0: アイウェア->オーバーレイ, 1: オーバーレイ->アイウェア) ]
    private static final Map<String, int[]> FACE_POS_LIST =
        Collections.unmodifiableMap(new HashMap<String, int[]>() {

            // The double-brace initialiser creates an anonymous HashMap subclass, which is
            // Serializable, hence this id.
            private static final long serialVersionUID = 1L;
            {
                // 代表ビジュアル第0弾
                put("vanquish/bg0.jpg", new int[]{0, 0, 320, 426, 0, 1});
                // 代表ビジュアル第1弾
                put("vanquish/bg1.jpg", new int[]{-39, -40, 329, 439, 15, 1});
                // 代表ビジュアル第2弾
                put("vanquish/bg2.jpg", new int[]{-32, -56, 316, 423, 14, 1});
                // 代表ビジュアル第3弾
                put("vanquish/bg3.jpg", new int[]{-53, -58, 322, 431, 22, 1});
                // 代表ビジュアル第4弾
                put("vanquish/bg4.jpg", new int[]{-37, -40, 312, 417, 18, 1});
                // 代表ビジュアル第5弾
                put("vanquish/bg5.jpg", new int[]{-14, -36, 302, 403, 9, 1});
                // ROYAL SERVANT 1
                put("r/bg_r1.jpg", new int[]{-6, -70, 304, 404, -17, 1});
                // ROYAL SERVANT 2
                put("r/bg_r2.jpg", new int[]{42, -30, 179, 238, -12, 0});
                // ROYAL SERVANT 3
                put("r/bg_r3.jpg", new int[]{89, -51, 250, 335, 0, 1});
                // ROYAL SERVANT 4
                put("r/bg_r4.jpg", new int[]{31, -57, 260, 348, 10, 0});
                // ROYAL SERVANT 5
                put("r/bg_r5.jpg", new int[]{-26, -42, 234, 314, 20, 1});
                // cosplayers 1
                put("c/bg_c1.jpg", new int[]{-141, -198, 507, 689, 20, 1});
                // cosplayers 2
                put("c/bg_c2.jpg", new int[]{-15, -100, 336, 457, -48, 1});
                // cosplayers 3
                put("c/bg_c3.jpg", new int[]{-48, -105, 315, 429, 3, 1});
                // cosplayers 4
                put("c/bg_c4.jpg", new int[]{-63, -124, 416, 566, -31, 1});
                // cosplayers 5
                put("c/bg_c5.jpg", new int[]{-41, -160, 436, 593, -6, 1});
                // cosplayers 6
                put("c/bg_c6.jpg", new int[]{43, -34, 313, 426, 80, 1});
                // cosplayers 7
                put("c/bg_c7.jpg", new int[]{-40, -45, 384, 522, 10, 1});
                // cosplayers 8
                put("c/bg_c8.jpg", new int[]{22, -69, 414, 564, -30, 1});
                // cosplayers 9
                put("c/bg_c9.jpg", new int[]{-42, -71, 330, 448, 8, 1});
                // cosplayers 10
                put("c/bg_c10.jpg", new int[]{11, -16, 262, 347, 9, 1});
                // cosplayers 11
                put("c/bg_c11.jpg", new int[]{16, -80, 306, 408, 37, 0});
                // cosplayers 12
                put("c/bg_c12.jpg", new int[]{-26, -84, 315, 420, 13, 0});
                // cosplayers 13
                put("c/bg_c13.jpg", new int[]{24, -86, 358, 427, -48, 1});
                // cosplayers 14
                put("c/bg_c14.jpg", new int[]{2, -100, 273, 365, 6, 0});
                // cosplayers 15
                put("c/bg_c15.jpg", new int[]{-153, -157, 473, 630, 28, 1});
                // cosplayers 16
                put("c/bg_c16.jpg", new int[]{-1, -75, 295, 390, 3, 0});
                // cosplayers 17
                put("c/bg_c17.jpg", new int[]{58, -37, 183, 244, -5, 1});
                // cosplayers 18
                put("c/bg_c18.jpg", new int[]{89, -31, 211, 281, -30, 0});
                // cosplayers 19
                put("c/bg_c19.jpg", new int[]{-34, -83, 323, 430, 3, 0});
                // cosplayers 20
                put("c/bg_c20.jpg", new int[]{103, -65, 193, 261, -13, 1});
                // cosplayers 21
                put("c/bg_c21.jpg", new int[]{-13, -80, 275, 368, -5, 0});
                // cosplayers 22
                put("c/bg_c22.jpg", new int[]{-53, -85, 377, 505, -8, 1});
                // cosplayers 23
                put("c/bg_c23.jpg", new int[]{-35, -66, 347, 466, -12, 1});
                // cosplayers 24
                put("c/bg_c24.jpg", new int[]{35, -14, 287, 386, 10, 1});
                // cosplayers 25
                put("c/bg_c25.jpg", new int[]{5, -45, 251, 340, 35, 0});
                // cosplayers 26
                put("c/bg_c26.jpg", new int[]{71, -48, 248, 330, -40, 1});
                // cosplayers 27
                put("c/bg_c27.jpg", new int[]{42, -47, 315, 418, 8, 1});
                // cosplayers 28
                put("c/bg_c28.jpg", new int[]{-41, -8, 374, 501, 40, 1});
                // cosplayers 29
                put("c/bg_c29.jpg", new int[]{-41, -53, 277, 371, 20, 0});
                // cosplayers 30
                put("c/bg_c30.jpg", new int[]{13, -50, 289, 387, 14, 1});
            }
        });
    // ネイティブロード to libV-O-O-V.so
    static {
        // Must succeed before poissonBlendFullNative can run. If the library is missing, loading
        // this class throws UnsatisfiedLinkError.
        System.loadLibrary("V-O-O-V");
    }
    /**
     * Assigned at the start of doInBackground and read by every helper and by the posted Runnable,
     * so helpers may only run after that assignment.
     */
    private CosplayBundle mBundle;

    @Override
    protected Void doInBackground(final CosplayBundle... params) {

        // Only the first bundle is used; any further arguments are ignored.
        mBundle = params[0];
        boolean hasCosplay = mBundle.hasCosplay();
        Bitmap faceToTransform = null;
        // A face that is not facing left is mirrored here, and the finished picture is mirrored
        // back at the end, so all placement, blending and eyewear drawing run in one left-facing
        // orientation.
        if (!mBundle.facingLeft) {
            // Horizontal mirror transform
            Matrix flipMat = new Matrix();
            flipMat.preScale(-1f, 1f, 0.5f, 0.5f);
            faceToTransform = Bitmap.createBitmap(mBundle.faceBitmap, 0, 0, mBundle.faceBitmap.getWidth(),
                mBundle.faceBitmap.getHeight(), flipMat, true);
        } else {
            faceToTransform = mBundle.faceBitmap;
        }
        // Built once and shared by face and mask so both land in exactly the same spot. The
        // bundle's background name must be a FACE_POS_LIST key.
        Matrix transformMatrix = getTransformMatrix();

        Bitmap maskMat = null;
        Bitmap backgroundMat = null;

        // Created before the hasCosplay check because the pass-through branch uses this bitmap as
        // its output.
        Bitmap bgFaceMat = getFaceMat(transformMatrix, faceToTransform);

        if (hasCosplay) {
            // Mask画像作成.
            maskMat = getMaskMat(transformMatrix);
            // いよいよ背景画像作成.
            backgroundMat = getBackgroundMat();
            // Any load failure stops the task here, so the native call never receives a null
            // bitmap.
            if (bgFaceMat == null || maskMat == null || backgroundMat == null) {
                Log.e(TAG, "素材の読み込みに失敗したため、処理を中止します");
                cancel(true);
                return null;
            }
            Log.d(TAG, bgFaceMat.getConfig().toString());
            Log.d(TAG, backgroundMat.getConfig().toString());
            Log.d(TAG, maskMat.getConfig().toString());

            // After this call backgroundMat is carried forward as the output. Face and mask are
            // recycled because nothing later reads them.
            poissonBlendFullNative(bgFaceMat, backgroundMat, maskMat);
            maskMat.recycle();
            bgFaceMat.recycle();
        } else {
            // スルーパス
            backgroundMat = bgFaceMat;
        }
        // In the pass-through case (vanquish number 0), dstBmp is the black face canvas itself, so
        // the eyewear is drawn over the bare face.
        Bitmap dstBmp = backgroundMat;
        // アイウェア着色処理
        String overlayImagePath = mBundle.getOverlayFileName();
        Canvas destinationCanvas = new Canvas(dstBmp);
        destinationCanvas.save();
        Matrix identityMatrix = new Matrix();
        // An empty name means this background has no overlay, so only the eyewear is drawn.
        if (!overlayImagePath.equals("")) {
            try {
                InputStream stream = mBundle.mAssetManager.open(overlayImagePath);
                Bitmap overlayBmp = BitmapFactory.decodeStream(stream);
                stream.close();
                // Column 5 of the table row sets the stacking. For example, r/bg_r2.jpg has 0, so
                // the eyewear is drawn first and the overlay covers it.
                if (blendSequenceType() == 1) {
                    // オーバーレイ画像を先に描画し、その上にメガネ素材画像を描画
                    destinationCanvas.drawBitmap(overlayBmp, identityMatrix, paint);
                    drawEyewear(destinationCanvas);
                } else {
                    // ビジュアル絵を後描画
                    drawEyewear(destinationCanvas);
                    destinationCanvas.drawBitmap(overlayBmp, identityMatrix, paint);
                }
                overlayBmp.recycle();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // cancel does not leave this method, so the flip and the post below still run on
                // the picture drawn so far.
                cancel(true);
            }
        } else {
            drawEyewear(destinationCanvas);
        }
        // Undoes the first mirror so the output faces the same way as the input face.
        if (!mBundle.facingLeft) {
            Log.d(TAG, "反転を行います");
            // Horizontal mirror transform
            Matrix flipMat = new Matrix();
            // With a matrix, createBitmap sizes and positions the result from the transformed
            // bounds, so the mirrored picture keeps its width and height.
            flipMat.setScale(-1, 1, 0.5f, 0.5f);
            dstBmp = Bitmap.createBitmap(dstBmp, 0, 0, dstBmp.getWidth(),
                dstBmp.getHeight(), flipMat, true);
            // Only the mirrored copy made at the start is recycled; the caller's face bitmap is
            // left untouched.
            faceToTransform.recycle();
        }
        final Bitmap constDstBmp = dstBmp;
        // doInBackground runs off the UI thread, so the ImageView is updated through a Handler on
        // the main Looper.
        Handler handler = new Handler(Looper.getMainLooper());
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 前の画像をクリアしてから新しい画像をセットする
                    mBundle.view.setImageDrawable(null);
                    mBundle.view.setImageBitmap(constDstBmp);
                }
            });
        }
        return null;
    }

    // ネイティブのポアソンブレンド処理呼び出し用APIブリッジ
    private native void poissonBlendFullNative(Bitmap faceBitmap, Bitmap backgroundBitmap, Bitmap maskBitmap);
    /**
     * Maps face-bitmap pixels into the output in three steps. First it scales the whole face to
     * the table's box size times scaleFactor. Next it moves the box corner to the table position
     * times scaleFactor. Last it rotates by the negated table angle about the box centre. For
     * vanquish/bg1.jpg {-39,-40,329,439,15}, sx is 493.5/faceWidth, the translation is
     * (-58.5,-60), the pivot is (125.5*1.5, 179.5*1.5)=(188.25,269.25), and the rotation is -15
     * degrees.
     */
    private Matrix getTransformMatrix() {
        Log.d(TAG, "コスプレ画像ファイル" + mBundle.getCosplayFileName());
        int[] transformParams = FACE_POS_LIST.get(mBundle.getCosplayFileName());
        Matrix transformMatrix = new Matrix();

        // Dividing by the face size makes the result independent of input resolution. For bg0,
        // 320*1.5=480 and 426*1.5=639, so the face fills a 480 x 639 box.
        float sx = transformParams[2] * scaleFactor / mBundle.faceBitmap.getWidth();
        float sy = transformParams[3] * scaleFactor / mBundle.faceBitmap.getHeight();
        if (DEBUGGING) {
            Log.d(TAG, "sx,sy: " + sx + "," + sy);
        }
        float px = (transformParams[0] + (float) transformParams[2] / 2) * scaleFactor;
        float py = (transformParams[1] + (float) transformParams[3] / 2) * scaleFactor;

        transformMatrix.postScale(sx, sy);
        transformMatrix.postTranslate(transformParams[0] * scaleFactor, transformParams[1] * scaleFactor);
        // Android rotates positive angles clockwise on a y-down canvas, so the sign flip turns a
        // positive table angle counter-clockwise.
        transformMatrix.postRotate(-transformParams[4], px, py);
        return transformMatrix;
    }
    /**
     * Draws the transformed face onto a new bitmap whose untouched pixels stay black, so
     * everything outside the placed face is black. Eyewear mode uses the VanquishCamera size
     * instead of 480 x 720.
     */
    private Bitmap getFaceMat(Matrix transformMatrix, Bitmap faceRegionBitmap) {
        // 黒背景生成
        Bitmap baseBlackBmp;
        if (mBundle.eyewearSelect) {
            baseBlackBmp = Bitmap.createBitmap(VanquishCamera.targetWidth480, VanquishCamera.targetHeight639, Bitmap.Config.RGB_565);
        } else {
            baseBlackBmp = Bitmap.createBitmap(cosplayImageWidth480, cosplayImageHeight720, Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(baseBlackBmp);
        canvas.drawBitmap(faceRegionBitmap, transformMatrix, paint);
        return baseBlackBmp;
    }
    /**
     * Places the shared bgFaceMask.png asset with the face's matrix, so the mask covers exactly
     * the face's area on a 480 x 720 canvas. Returns null when the asset cannot be read, which
     * doInBackground treats as fatal.
     */
    private Bitmap getMaskMat(Matrix transformMatrix) {
        // NOTE: MASKは常時マスクを利用するのでアイウェアモードの設定は無視
        // マスク用画像処理
        Bitmap maskBmp;
        try {
            InputStream stream = mBundle.mAssetManager.open("bgFaceMask.png");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap originalMaskBmp = BitmapFactory.decodeStream(stream, null, opts);
            stream.close();
            maskBmp = Bitmap.createBitmap(cosplayImageWidth480, cosplayImageHeight720, Bitmap.Config.RGB_565);
            Canvas canvasM = new Canvas(maskBmp);
            canvasM.drawBitmap(originalMaskBmp, transformMatrix, paint);
            originalMaskBmp.recycle();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            maskBmp = null;
        }
        return maskBmp;
    }
    /**
     * Loads the background named by the bundle and returns a mutable RGB_565 copy, since Canvas
     * drawing needs a mutable bitmap. Returns null on IOException.
     */
    private Bitmap getBackgroundMat() {
        // 背景用画像処理
        Bitmap backgroundBmp;
        try {
            InputStream stream = mBundle.mAssetManager.open(mBundle.getCosplayFileName());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap originalBackgroundBmp = BitmapFactory.decodeStream(stream, null, opts);
            stream.close();
            backgroundBmp = originalBackgroundBmp.copy(Bitmap.Config.RGB_565, true);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            backgroundBmp = null;
        }
        return backgroundBmp;
    }
    /**
     * Reads column 5 of the background's table row, with the same key precondition as
     * getTransformMatrix.
     */
    private int blendSequenceType() {
        int[] transformParams = FACE_POS_LIST.get(mBundle.getCosplayFileName());
        return transformParams[5];
    }
    /**
     * The eyewear artwork is first scaled to 225 x 63, then moved to (140, 288) in face-bitmap
     * coordinates, and only then passed through the face's placement matrix, so it scales and
     * rotates with the face. Pre-operations apply to points before the existing matrix, which
     * gives this order. A missing asset is only logged, and the picture continues without eyewear.
     */
    private void drawEyewear(Canvas canvas) {
        try {
            InputStream stream = mBundle.mAssetManager.open(mBundle.eyewearImagePath);
            Bitmap eyewearRawBmp = BitmapFactory.decodeStream(stream);
            stream.close();
            // アイウェア着色
            Matrix eyewearMatrix = getTransformMatrix();

            eyewearMatrix.preTranslate(140.0f, 288.0f);
            eyewearMatrix.preScale(225.0f / eyewearRawBmp.getWidth(), 63.0f / eyewearRawBmp.getHeight());
            canvas.drawBitmap(eyewearRawBmp, eyewearMatrix, paint);

            eyewearRawBmp.recycle();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Returns the top-left 100 x 100 pixels. createBitmap throws IllegalArgumentException when bmp
     * is smaller than that.
     */
    public static Bitmap cropFaceRegion(Bitmap bmp) {
        return Bitmap.createBitmap(bmp, 0, 0, 100, 100);
    }
    /**
     * Logs heap figures in KB, truncated by integer division by 1024.
     */
    @SuppressWarnings("unused")
    private void showMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        Log.v(TAG, "totalMemory[KB] = " + (int) (runtime.totalMemory() / 1024));
        Log.v(TAG, "freeMemory[KB] = " + (int) (runtime.freeMemory() / 1024));
        Log.v(TAG, "usedMemory[KB] = " + (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024));
        Log.v(TAG, "maxMemory[KB] = " + (int) (runtime.maxMemory() / 1024));
    }

}
