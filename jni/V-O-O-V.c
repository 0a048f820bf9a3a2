/*
 * libV-O-O-V: VANQUISH Eyewear 自身のネイティブ画像処理 (代替品ではなくアプリ本体のコード).
 *  - CosplayAsyncTask.poissonBlendFullNative: ポアソンブレンド (顔を背景へ合成)
 *  - VanquishComposite.skinAmplifyFullNative: スキンアンプ (イケメン効果)
 * 画素の読み書きは JNI 経由で android.graphics.Bitmap の getPixels/setPixels を呼ぶ (ARGB int).
 */
#include <jni.h>
#include <stdlib.h>
#include <math.h>

// チャンネル取り出し c=0:R 1:G 2:B
#define CH(p, c) (((p) >> (16 - 8 * (c))) & 0xff)
#define LUM(p) ((CH(p, 0) * 299 + CH(p, 1) * 587 + CH(p, 2) * 114) / 1000)
#define MIN(a, b) ((a) < (b) ? (a) : (b))

// Bitmapのサイズ取得 (nullはサイズ0)
static void bmpSize(JNIEnv *env, jobject bmp, int *w, int *h) {
    *w = *h = 0;
    if (bmp == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, cls);
}

// Bitmapの(0,0)からw x hの画素を読む(set=0: getPixels)/書く(set=1: setPixels). 成功で1
static int pixels(JNIEnv *env, jobject bmp, jint *buf, int w, int h, int set) {
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, set ? "setPixels" : "getPixels", "([IIIIIII)V");
    jintArray arr = m ? (*env)->NewIntArray(env, w * h) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (arr == NULL) return 0;
    if (set) (*env)->SetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    if (!set && !(*env)->ExceptionCheck(env)) (*env)->GetIntArrayRegion(env, arr, 0, w * h, buf);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

// 調和補間: in の画素を周りの値の平均になるよう (ラプラス方程式) SOR で解く. 外側の値が境界条件.
// 先に半分の解像度で解いて初期値にする (粗い解像度から順に)
static void harmonic(float *u, unsigned char *in, int w, int h) {
    int cw = w / 2, chh = h / 2;
    float *cu = malloc(3 * sizeof(float) * cw * chh);
    unsigned char *cin = malloc(cw * chh);
    if (cw >= 8 && chh >= 8 && cu && cin) {
        for (int y = 0; y < chh; y++) {
            for (int x = 0; x < cw; x++) {
                int i = 2 * y * w + 2 * x, j = y * cw + x;
                cin[j] = x > 0 && y > 0 && x < cw - 1 && y < chh - 1 && in[i] && in[i + 1] && in[i + w] && in[i + w + 1];
                for (int c = 0; c < 3; c++) {
                    cu[3 * j + c] = (u[3 * i + c] + u[3 * (i + 1) + c] + u[3 * (i + w) + c] + u[3 * (i + w + 1) + c]) / 4;
                }
            }
        }
        harmonic(cu, cin, cw, chh);
        for (int y = 0; y < 2 * chh; y++) {
            for (int x = 0; x < 2 * cw; x++) {
                int i = y * w + x;
                for (int c = 0; in[i] && c < 3; c++) u[3 * i + c] = cu[3 * ((y / 2) * cw + x / 2) + c];
            }
        }
    }
    free(cu);
    free(cin);
    // 初期値が良いので緩和係数は 1.9 固定
    for (int it = 0; it < 5000; it++) {
        float mx = 0;
        for (int i = w; i < w * (h - 1); i++) {
            if (!in[i]) continue;
            float *p = u + 3 * i;
            for (int c = 0; c < 3; c++) {
                float v = (p[c - 3] + p[c + 3] + p[c - 3 * w] + p[c + 3 * w]) / 4 - p[c];
                p[c] += 1.9f * v;
                if (fabsf(v) > mx) mx = fabsf(v);
            }
        }
        if (mx < 0.02f) break;
    }
}

// ポアソンブレンド: マスク内は顔のラプラシアンを保ち、マスク境界で背景に一致させる. 結果はbackgroundへ.
// 結果 = 顔 + 補正値 とし、補正値 (境界で 背景-顔) をマスク内で調和補間する
JNIEXPORT void JNICALL Java_jp_oblevel_vanquish_eyewear_CosplayAsyncTask_poissonBlendFullNative(
        JNIEnv *env, jobject thiz, jobject face, jobject background, jobject mask) {
    int fw, fh, bw, bh, mw, mh;
    bmpSize(env, face, &fw, &fh);
    bmpSize(env, background, &bw, &bh);
    bmpSize(env, mask, &mw, &mh);
    // 共通領域で処理
    int w = MIN(fw, MIN(bw, mw)), h = MIN(fh, MIN(bh, mh)), n = w * h;
    if (w < 3 || h < 3) return;
    jint *fp = malloc(3 * sizeof(jint) * n), *bp = fp + n, *mp = bp + n;
    float *u = malloc(3 * sizeof(float) * n);
    unsigned char *in = malloc(n);
    if (!fp || !u || !in || !pixels(env, face, fp, w, h, 0)
            || !pixels(env, background, bp, w, h, 0) || !pixels(env, mask, mp, w, h, 0)) goto end;
    // マスク内 (白, 画像の端は除く) の判定と補正値の初期値 (背景-顔)
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            in[i] = x > 0 && y > 0 && x < w - 1 && y < h - 1 && LUM(mp[i]) >= 128;
            for (int c = 0; c < 3; c++) u[3 * i + c] = CH(bp[i], c) - CH(fp[i], c);
        }
    }
    harmonic(u, in, w, h);
    // マスク内だけ書き戻し (0..255にクランプ)
    for (int i = 0; i < n; i++) {
        if (!in[i]) continue;
        int px = bp[i] & 0xff000000;
        for (int c = 0; c < 3; c++) {
            float v = CH(fp[i], c) + u[3 * i + c] + 0.5f;
            px |= (v < 0 ? 0 : v > 255 ? 255 : (int) v) << (16 - 8 * c);
        }
        bp[i] = px;
    }
    pixels(env, background, bp, w, h, 1);
end:
    free(fp);
    free(u);
    free(in);
}

// スキンアンプ: マスク内の肌をバイラテラルフィルタで滑らかにし少し明るくする. マスク外はsrcのまま
#define R 5
JNIEXPORT void JNICALL Java_jp_oblevel_vanquish_eyewear_VanquishComposite_skinAmplifyFullNative(
        JNIEnv *env, jobject thiz, jobject src, jobject dst, jobject mask) {
    int sw, sh, dw, dh, mw, mh;
    bmpSize(env, src, &sw, &sh);
    bmpSize(env, dst, &dw, &dh);
    bmpSize(env, mask, &mw, &mh);
    int w = MIN(sw, dw), h = MIN(sh, dh);
    if (w < 1 || h < 1) return;
    jint *sp = malloc(sizeof(jint) * w * h), *dp = malloc(sizeof(jint) * w * h);
    jint *mp = malloc(sizeof(jint) * (mw * mh + 1));
    if (!sp || !dp || !mp || !pixels(env, src, sp, w, h, 0)
            || (mw * mh > 0 && !pixels(env, mask, mp, mw, mh, 0))) goto end;

    // 距離の重み (σ=3) と色差の重み (σ=30, 色差の2乗/8 ごとの表. 表の外は0)
    float ws[2 * R + 1][2 * R + 1], wr[2048];
    for (int dy = -R; dy <= R; dy++) {
        for (int dx = -R; dx <= R; dx++) ws[dy + R][dx + R] = expf(-(dx * dx + dy * dy) / 18.0f);
    }
    for (int k = 0; k < 2048; k++) wr[k] = expf(-k * 8 / 1800.0f);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int i = y * w + x;
            jint p = sp[i];
            dp[i] = p;
            // マスクの重み (JPEGの黒付近のノイズは黒扱い, マスク外は黒)
            float a = x < mw && y < mh ? (LUM(mp[y * mw + x]) - 48) / 160.0f : 0;
            if (a <= 0) continue;
            if (a > 1) a = 1;
            // バイラテラルフィルタ
            float sum[3] = {0, 0, 0}, wsum = 0;
            for (int yy = y - R; yy <= y + R; yy++) {
                if (yy < 0 || yy >= h) continue;
                for (int xx = x - R; xx <= x + R; xx++) {
                    if (xx < 0 || xx >= w) continue;
                    jint q = sp[yy * w + xx];
                    int d2 = 0;
                    for (int c = 0; c < 3; c++) d2 += (CH(q, c) - CH(p, c)) * (CH(q, c) - CH(p, c));
                    if (d2 >= 2048 * 8) continue;
                    float wt = ws[yy - y + R][xx - x + R] * wr[d2 / 8];
                    for (int c = 0; c < 3; c++) sum[c] += wt * CH(q, c);
                    wsum += wt;
                }
            }
            int px = p & 0xff000000;
            for (int c = 0; c < 3; c++) {
                float v = sum[c] / wsum;
                v += (255 - v) * 0.1f;  // 少し明るく
                v = CH(p, c) + a * (v - CH(p, c)) + 0.5f;
                px |= (v > 255 ? 255 : (int) v) << (16 - 8 * c);
            }
            dp[i] = px;
        }
    }
    pixels(env, dst, dp, w, h, 1);
end:
    free(sp);
    free(dp);
    free(mp);
}
