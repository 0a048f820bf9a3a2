// Stand-in for org.metalev.multitouch.photosortr.PhotoSortrView (MT Controller sample), not served by any registry: written from the app's callers.
package org.metalev.multitouch.photosortr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * 画像1枚を PositionAndScale の位置に、その縮尺・回転で描き、タッチで動かすView.
 * 初期配置: ビューの中央、ビューの幅に合わせた縮尺、回転なし.
 */
public class PhotoSortrView extends View {
    private final MultiTouchController controller = new MultiTouchController();
    private Bitmap bitmap;

    public PhotoSortrView(Context context) {
        super(context);
    }

    public PhotoSortrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImages(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        resetPosition();
    }

    public void unloadImages() {
        bitmap = null;
        invalidate();
    }

    public PositionAndScale getPositionAndScale() {
        return controller.getPositionAndScale();
    }

    /** トラックボール押下: 画像を初期配置に戻す. */
    public void trackballClicked() {
        resetPosition();
    }

    // ビューの中央に、ビューの幅に合わせて置く (大きさが決まる前は onSizeChanged で置く)
    private void resetPosition() {
        if (bitmap != null && getWidth() > 0) {
            controller.setPositionAndScale(new PositionAndScale(getWidth() / 2f, getHeight() / 2f,
                    (float) getWidth() / bitmap.getWidth(), 0));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        resetPosition();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        PositionAndScale p = controller.getPositionAndScale();
        canvas.save();
        canvas.translate(p.getXOff(), p.getYOff());
        canvas.rotate((float) Math.toDegrees(p.getAngle()));
        canvas.scale(p.getScale(), p.getScale());
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        controller.onTouchEvent(ev);
        invalidate();
        return true;
    }
}
