// Stand-in for org.metalev.multitouch.controller.MultiTouchController (MT Controller), not served by any registry: written from the app's callers.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

/**
 * タッチイベントから画像の位置・縮尺・回転 (PositionAndScale) を求める.
 * 指1本で移動、指2本で指の距離の変化で拡大縮小・指の角度の変化で回転し、指の中点に付いて動く.
 */
public class MultiTouchController {
    private PositionAndScale current = new PositionAndScale(0, 0, 1, 0);
    // 指の本数が変わった時点の状態
    private PositionAndScale start;
    private float startX, startY, startDist, startAngle;
    private boolean pinch;

    public PositionAndScale getPositionAndScale() {
        return current;
    }

    public void setPositionAndScale(PositionAndScale positionAndScale) {
        current = positionAndScale;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            anchor(ev, -1);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // 離れる指を除いて基準を取り直す
            anchor(ev, ev.getActionIndex());
            break;
        case MotionEvent.ACTION_MOVE:
            float[] g = gesture(ev, -1);
            float dx = start.xOff - startX, dy = start.yOff - startY;
            float scale = 1, angle = 0;
            if (pinch) {
                scale = startDist > 0 ? g[2] / startDist : 1;
                angle = g[3] - startAngle;
            }
            // 指の中点から見た画像中心を回転・拡大して新しい中点に付ける
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            current = new PositionAndScale(
                    g[0] + scale * (dx * cos - dy * sin),
                    g[1] + scale * (dx * sin + dy * cos),
                    start.scale * scale, start.angle + angle);
            break;
        }
        return true;
    }

    private void anchor(MotionEvent ev, int skip) {
        float[] g = gesture(ev, skip);
        start = current;
        startX = g[0];
        startY = g[1];
        startDist = g[2];
        startAngle = g[3];
        pinch = g[4] > 1;
    }

    // 先頭2本の指(skip番目を除く)の {中点x, 中点y, 距離, 角度, 本数}
    private static float[] gesture(MotionEvent ev, int skip) {
        float[] x = new float[2], y = new float[2];
        int n = 0;
        for (int i = 0; i < ev.getPointerCount() && n < 2; i++) {
            if (i != skip) {
                x[n] = ev.getX(i);
                y[n] = ev.getY(i);
                n++;
            }
        }
        if (n < 2) {
            return new float[] { x[0], y[0], 0, 0, n };
        }
        float dx = x[1] - x[0], dy = y[1] - y[0];
        return new float[] { (x[0] + x[1]) / 2, (y[0] + y[1]) / 2,
                (float) Math.hypot(dx, dy), (float) Math.atan2(dy, dx), n };
    }

    /** 画像中心のビュー上の位置(ピクセル)、縮尺、回転角(ラジアン). */
    public static class PositionAndScale {
        private final float xOff, yOff, scale, angle;

        public PositionAndScale(float xOff, float yOff, float scale, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.scale = scale;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
    }
}
