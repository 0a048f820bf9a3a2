/*
 * Shows the user's photo composited with a chosen background and eyewear image, and lets the user
 * save the result to the collection. Backgrounds come in three groups (vanquish, royal servant,
 * characters), each listed as asset thumbnails in a horizontal list whose paths are built from a
 * format string and a 1-based id. Choosing a group or a thumbnail packs the shared bmp, the target
 * ImageView, a path root and an index into a CosplayBundle and runs a CosplayAsyncTask, which
 * renders into mImageView. lastSelectedBackground links group taps to thumbnail taps, because item
 * clicks read it to pick the path root.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.devsmart.android.ui.HorizontalListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.oblevel.vanquish.eyewear.ImageAdapter.ImageInfo;

public class SelectBackgroundActivity
		extends
			VqCommonMenuActivity
		implements
			AdapterView.OnItemClickListener {
	/**
	 * Each format gets a 1-based id from getBackgroundIds, e.g. VANQUISH_FILE_PATH with 3 gives
	 * "vanquish/thumb/bg3s.jpg".
	 */
	private static final String		VANQUISH_FILE_PATH	= "vanquish/thumb/bg%ds.jpg";
	private static final String		COSPLAYER_FILE_PATH	= "c/thumb/bg_c%ds.jpg";
	private static final String		ROYALSERVANT_FILE_PATH	= "r/thumb/bg_r%ds.jpg";
	/**
	 * Number of thumbnails per group; ids run from 1 up to and including this value.
	 */
	private static final int	VANQUISH_MAX_ID		= 5;
	private static final int	COSPLAYER_MAX_ID	= 30;
	private static final int	ROYALSERVANT_MAX_ID	= 5;

	private ImageView						mImageView;							// 選択された背景を表示する
	private HorizontalListView				listView;								// 背景選択の一覧をするリスト
	private ImageAdapter					mAdapter;
	private boolean 						isMetalEyewear;
	private int productId;
	private int colorId;
	private String productIdStr;
	private String eyewearImagePath;
	private int	cosplayIndex;					// アセットフォルダから背景を選択したとき
	/**
	 * View id of the current group button; onItemClick switches on it to choose the path root for
	 * asset thumbnails.
	 */
	private int	lastSelectedBackground;			// 背景をタップしたときに保持しとく値
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_background);

		

		// 背景と合成した画像を表示するImageView
		mImageView = (ImageView) findViewById(R.id.person);
		// Shows the shared bmp at once, before any background has been composited.
		mImageView.setImageBitmap(bmp);

		listView = (HorizontalListView) findViewById(R.id.scroll);
		// Starts in the vanquish group; setting lastSelectedBackground to match makes a first tap
		// on that button a no-op.
		findViewById(R.id.vanquish).setSelected(true);
		lastSelectedBackground = R.id.vanquish;
		
		List<ImageInfo> imgList = getBackgroundIds(VANQUISH_MAX_ID, VANQUISH_FILE_PATH);
		// This entry is built from bmp rather than an asset path, so onItemClick sends it down its
		// non-asset branch.
		imgList.add(0, new ImageInfo(bmp)); // 0番目に元の写真を追加
		mAdapter = new ImageAdapter(this,R.layout.background, imgList, false, facingLeft);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		// Defaults used when the extras are absent: metal, product 1001, color 1.
		isMetalEyewear = intent.getBooleanExtra(getString(R.string.extra_eyewear_is_metal), true);
		productId = intent.getIntExtra(getString(R.string.extra_eyewear_product_id), 1001);
		colorId = intent.getIntExtra(getString(R.string.extra_eyewear_color_id), 1);

		// For example metal, 1001 and 1 give "metal/1001-1.png"; these fields must be set before
		// the bundle below is built.
		eyewearImagePath = String.format("%s/%d-%d.png", 
				isMetalEyewear ? "metal" : "plastic",
				productId, colorId);
		Log.d("V-O-O-V", "アイウェアassetへのパス"+ eyewearImagePath);
		
		// Used both in the rendering bundle and as the footer text and collection name when
		// saving, e.g. "VQ-1001-1".
		productIdStr = String.format("VQ-%d-%d", productId, colorId);
		Log.d("V-O-O-V", "商品情報: " + productIdStr);
		
		// Renders the first vanquish background right away, so the screen opens with a composite.
		CosplayAsyncTask task = new CosplayAsyncTask();
		cosplayIndex = CosplayBundle.VANQUISH_COSPLAY_START_INDEX;
		CosplayBundle bundle = new CosplayBundle(bmp, 
				mImageView, CosplayBundle.COSPLAY_TYPE_VANQUISH,
				cosplayIndex, getAssets(), eyewearImagePath,
				productIdStr, facingLeft, false);
		task.execute(bundle);
	}

	
	public void onClickBack(View v) {
		finish();
	}
	
	public void showMenu(View view){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[]{
				getString(R.string.dialog_save),
				getString(R.string.dialog_back),
				getString(R.string.dialog_cancel)
				
		}, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				Log.d("V-O-O-V", "which: " + which );
				switch (which) {
				case 0: // 保存する(コレクションに追加)
					// Takes the bitmap currently shown, which is the last composite the task put
					// into mImageView.
					BitmapDrawable bd = (BitmapDrawable)mImageView.getDrawable();
					Bitmap bmp = bd.getBitmap();
					// drawFooter draws onto this same bitmap object, so the shown image gets the
					// footer too.
					drawFooter(bmp); // ロゴと商品情報を下部にいれる
					Uri uri = IOUtils.addCollectionImageAsApplication(getContentResolver(), productIdStr, bmp);
					Intent i = new Intent(SelectBackgroundActivity.this, VanquishCollection.class);
					i.putExtra("uri", uri);
					startActivity(i);
					// Temp files are cleared only after the save and after the collection screen
					// has been started.
					IOUtils.deleteTempFiles();
					break;

				case 1: // トップ画面に戻る
					Intent topIntent = new Intent(SelectBackgroundActivity.this, VanquishEyewearActivity.class);
					// CLEAR_TOP returns to an existing top screen and closes the screens above it
					// instead of stacking a new one.
					topIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					topIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(topIntent);
					finish();
					break;

				case 2: // なにもしない
				default:
					break;
				}
			}
		});
		
		builder.show();
		
	}
	
	/**
	 * 背景(バンキッシュ, ロイヤルサーバント, キャラクタ)が選択された時に呼ばれる。
	 * 
	 * @param v
	 */
	public void onSelectBackground(View v) {
		int selectedId = v.getId();

		// Tapping the current group again returns before the list is rebuilt or a new render task
		// starts.
		if(selectedId == lastSelectedBackground) { // 前に選択されたものと同じなら何もしない
			return;
		} else {
			lastSelectedBackground = selectedId;
		}
		
		resetSelectedState(v);
		List<ImageInfo> list;
		// Fallback when the id matches no case, so the bundle below still gets a valid root.
		int pathRoot = CosplayBundle.COSPLAY_TYPE_VANQUISH;
		
		switch (selectedId) {
		case R.id.vanquish:
			list = getBackgroundIds(VANQUISH_MAX_ID, VANQUISH_FILE_PATH);
			// Only the vanquish group lists the original photo at position 0; the other two lists
			// hold asset thumbnails only.
			list.add(0, new ImageInfo(bmp)); // 0番目に元の写真を追加
			mAdapter = new ImageAdapter(this,R.layout.background, list, false, facingLeft);
			cosplayIndex = CosplayBundle.VANQUISH_COSPLAY_START_INDEX;
			pathRoot = CosplayBundle.COSPLAY_TYPE_VANQUISH;
			break;
		case R.id.royal_servant:
			list = getBackgroundIds(ROYALSERVANT_MAX_ID, ROYALSERVANT_FILE_PATH);
			mAdapter = new ImageAdapter(this,R.layout.background, list, false, facingLeft);
			cosplayIndex = CosplayBundle.COSPLAY_START_INDEX;
			pathRoot = CosplayBundle.COSPLAY_TYPE_ROYAL_SERVANT;
			break;
		case R.id.characters:
			list = getBackgroundIds(COSPLAYER_MAX_ID, COSPLAYER_FILE_PATH);
			mAdapter = new ImageAdapter(this,R.layout.background, list, false, facingLeft);
			cosplayIndex = CosplayBundle.COSPLAY_START_INDEX;
			pathRoot = CosplayBundle.COSPLAY_TYPE_COSPLAYERS;
			break;
		}
		// The new adapter replaces the old one, so the highlighted item of the previous group is
		// dropped.
		listView.setAdapter(mAdapter);

		// Renders the group's starting background, so a group change updates the image without a
		// thumbnail tap.
		CosplayBundle bundle = new CosplayBundle(bmp, 
				mImageView, pathRoot, cosplayIndex, 
				getAssets(), eyewearImagePath,
				productIdStr, facingLeft, false);
		CosplayAsyncTask task = new CosplayAsyncTask();
		task.execute(bundle);
	}

	/**
	 * タップされたViewをフェードアウトして、ロイヤルサーバントとキャラクタの選択肢を表示する。
	 * 
	 * @param view
	 */
	public void onSelectCosplayers(final View view) {
		// The tapped button fades out over 500 ms; the swap happens only once the animation ends.
		AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
		fadeout.setDuration(500);
		fadeout.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// GONE removes the tapped view from layout; the two new buttons are looked up
				// through its parent and made visible.
				view.setVisibility(View.GONE);

				ViewGroup vg = (ViewGroup) view.getParent();
				View v = vg.findViewById(R.id.royal_servant);
				v.setVisibility(View.VISIBLE);
				vg.findViewById(R.id.characters).setVisibility(View.VISIBLE);

				// ロイヤルサーバントが選ばれたことにして背景を表示する
				onSelectBackground(v);
			}
		});
		view.startAnimation(fadeout);
	}
	
	/**
	 * assetフォルダ内の背景サムネイルの一覧を作成する
	 * 
	 * @param maxId
	 * @param pathFormat
	 * @return
	 */
	private List<ImageInfo> getBackgroundIds(int maxId, String pathFormat) {
		// Returns maxId entries with ids 1 to maxId, e.g. 5 gives ids 1 to 5; maxId 0 gives an
		// empty list.
		List<ImageInfo> results = new ArrayList<ImageInfo>();
		for (int i = 1; i <= maxId; i++) {
			results.add(new ImageInfo(true, i, String.format(pathFormat, i)));
		}
		return results;
	}

	/**
	 * 背景を選択したとき
	 */
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		ImageInfo imgInfo = (ImageInfo) list.getItemAtPosition(position);
		// Stops before any task starts when the list has no item at this position.
		if (imgInfo == null) {
			Log.e("V-O-O-V", "imgInfo画取得できない");
			return;
		}
		
		CosplayBundle bundle;
		if( imgInfo.isAssetFile ) {
			// The thumbnail id becomes the background index, and the group comes from
			// lastSelectedBackground.
			cosplayIndex = imgInfo.id;
			int pathRoot = CosplayBundle.COSPLAY_TYPE_VANQUISH;
			switch (lastSelectedBackground) {
			case R.id.vanquish:
				pathRoot = CosplayBundle.COSPLAY_TYPE_VANQUISH;
				break;
			case R.id.royal_servant:
				pathRoot = CosplayBundle.COSPLAY_TYPE_ROYAL_SERVANT;
				break;
			case R.id.characters:
				pathRoot = CosplayBundle.COSPLAY_TYPE_COSPLAYERS;
				break;
			}
	
			bundle = new CosplayBundle(bmp, 
					mImageView, pathRoot, cosplayIndex, 
					getAssets(), eyewearImagePath,
					productIdStr, facingLeft, false);

		}
		else {
			// The non-asset entry, the original photo at position 0 of the vanquish list, always
			// renders with the vanquish starting index.
			bundle = new CosplayBundle(bmp, 
					mImageView, CosplayBundle.COSPLAY_TYPE_VANQUISH,
					CosplayBundle.VANQUISH_COSPLAY_START_INDEX, 
					getAssets(), eyewearImagePath,
					productIdStr, facingLeft, false);
		}
		CosplayAsyncTask task = new CosplayAsyncTask();
		task.execute(bundle);
		
		// The adapter tracks the highlighted position, and the item view's siblings are cleared
		// below.
		mAdapter.setSelectedPosition(position);
		resetSelectedState(view);
	}

	/**
	 * タップされたViewの選択状態を変更する。
	 * タップされたViewの親からViewを順番に冗長的に変更するので、良くないと思う。
	 * 
	 * @param v
	 */
	private void resetSelectedState(View v) {
		// 兄弟Viewすべてのselectされた状態を解除して、自分のselectedをtrueにする。
		ViewGroup vg = (ViewGroup) v.getParent();
		// Clears the selection on every child of the parent, v included, then selects v alone; the
		// parent must be a ViewGroup.
		int total = vg.getChildCount();
		for (int i = 0; i < total; i++) {
			View tmp = vg.getChildAt(i);
			if (tmp.isSelected())
				tmp.setSelected(false);
		}
		v.setSelected(true);
	}

	private void drawFooter(Bitmap bitmap){
		try{
			Canvas footerCanvas = new Canvas(bitmap);
			InputStream is = getAssets().open("save_img_logo.png");
			Bitmap footerBmp = IOUtils.loadImage(is);
			// The logo keeps its own size and sits at the left edge, its bottom on
			// CosplayAsyncTask.cosplayImageHeight720.
			footerCanvas.drawBitmap(footerBmp, null, new Rect(0, CosplayAsyncTask.cosplayImageHeight720-footerBmp.getHeight(), footerBmp.getWidth(), CosplayAsyncTask.cosplayImageHeight720), null);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(24);
			paint.setColor(Color.WHITE);
			// Product text is drawn in white at x 295 with baseline y 670, over the logo area.
			footerCanvas.drawText(productIdStr, 295, 670, paint);
		} catch(IOException e){
			// On a failed asset read only the log is written; the caller still saves the bitmap
			// without a footer.
			Log.e("V-O-O-V", e.getMessage());
		}
	}
}
