/*
 * Carries the inputs for one CosplayAsyncTask run and turns a background type and number into
 * asset paths. getCosplayFileName gives the background path, which is also the key into the task's
 * placement table. getOverlayFileName gives an overlay path, or an empty string when there is
 * none. hasCosplay tells the task whether blending is needed at all.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class CosplayBundle {
    public static final int VANQUISH_COSPLAY_START_INDEX = 0;
    public static final int COSPLAY_START_INDEX = 1;

    public static final int COSPLAY_TYPE_VANQUISH = 0;
    public static final int COSPLAY_TYPE_ROYAL_SERVANT = 1;
    public static final int COSPLAY_TYPE_COSPLAYERS =2;

    // 切り取り後に合成する原稿画像
    public Bitmap faceBitmap;
    // タスク終了後に画像を表示するView
    public ImageView view;
    // コスプレタイプインデックス
    public int cosplayTypeIndex;
    // 代表ビジュアルまたはコスプレ番号
    public int cosplayNumber;
    // Assetマネージャーインスタンス
    public AssetManager mAssetManager;
    // アイウェア画像パス名
    public String eyewearImagePath;
    // プロダクトID
    public String productIdStr;
    // 左向きならtrue
    public boolean facingLeft;
    // アイウェアモードフラグ
    public boolean eyewearSelect;
    /**
     * Leaves every field null, zero or false. Callers must fill the fields before the bundle
     * reaches the task.
     */
    public CosplayBundle() {
    }
    public CosplayBundle(Bitmap bitmap,
        ImageView imageView,
        int cosplayTypeIndex,
        int cosplayIndex,
        AssetManager assetManager,
        String eyewearImagePath,
        String productIdStr,
        boolean facingLeft,
        boolean eyewearSelect) {
        this.faceBitmap = bitmap;
        this.view = imageView;
        this.cosplayTypeIndex = cosplayTypeIndex;
        this.cosplayNumber = cosplayIndex;
        this.mAssetManager = assetManager;
        this.eyewearImagePath = eyewearImagePath;
        this.productIdStr = productIdStr;
        this.facingLeft = facingLeft;
        this.eyewearSelect = eyewearSelect;
    }
    // ファイル名とコスプレ画像番号(コスプレIndex)マッピング
    public String getCosplayFileName() {
        // For example, type 2 with number 7 gives c/bg_c7.jpg. An unknown type gives an empty
        // string, which is not a placement-table key.
        String fileName;
        switch (cosplayTypeIndex) {
            case COSPLAY_TYPE_VANQUISH:
                fileName = String.format("vanquish/bg%d.jpg", cosplayNumber);
                break;
            case COSPLAY_TYPE_ROYAL_SERVANT:
                fileName = String.format("r/bg_r%d.jpg", cosplayNumber);
                break;
            case COSPLAY_TYPE_COSPLAYERS:
                fileName = String.format("c/bg_c%d.jpg", cosplayNumber);
                break;
            default:
                fileName = "";
                break;
        }
        return fileName;
    }
    // オーバーレイ画像ファイル名(オーバーレイが無い場合は空文字)
    public String getOverlayFileName() {
        // Vanquish has an overlay only for number 5 (vanquish/bg5_o.png). Royal servant always has
        // one, and cosplayers have one for every number except 28.
        String fileName;
        switch (cosplayTypeIndex) {
        case COSPLAY_TYPE_VANQUISH:
            if (cosplayNumber == 5) {
                fileName = String.format("vanquish/bg%d_o.png", cosplayNumber);
            } else {
                fileName = "";
            }
            break;
        case COSPLAY_TYPE_ROYAL_SERVANT:
            fileName = String.format("r/bg_r%d_o.png", cosplayNumber);
            break;
        case COSPLAY_TYPE_COSPLAYERS:
            // c28はオーバーレイしない.
            if (cosplayNumber == 28) {
                fileName = "";
            } else {
                fileName = String.format("c/bg_c%d_o.png", cosplayNumber);
            }
            break;
        default:
            fileName = "";
            break;
        }
        return fileName;
    }
    public boolean hasCosplay() {
        // False only for type 0 with number 0, which is vanquish/bg0.jpg, rendered by the task
        // without blending. Type 1 with number 0 is still true.
        return cosplayNumber != 0 || cosplayTypeIndex != 0;
    }
    public boolean isEyewearSelect() {
        return eyewearSelect;
    }
}
