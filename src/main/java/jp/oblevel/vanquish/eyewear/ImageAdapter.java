/*
 * Builds list rows that show an eyewear image and a "VQ-" code for each ImageInfo, loading the
 * image either from the app's assets or from a bitmap held in memory. getView binds one row: it
 * reuses or inflates the row, marks it selected when its position equals selectedPosition, builds
 * a bitmap by cropping or by scaling and trimming, optionally mirrors it, then sets the image and
 * the text. The crop and facingLeft flags are fixed at construction, while setSelectedPosition
 * changes which row getView highlights.
 */
package jp.oblevel.vanquish.eyewear;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

public class ImageAdapter extends ArrayAdapter<ImageAdapter.ImageInfo> {
	private LayoutInflater inflater;
	private AssetManager assets;
    private List<ImageInfo> images;
    private int resourceId;
	/**
	 * When true, every row image goes through cropBitmap instead of being scaled to the list
	 * dimensions.
	 */
	private boolean crop = false;
	/**
	 * When false, each row image is mirrored horizontally before display.
	 */
	private boolean facingLeft = true;
    
    // 現在選択されている要素のインデックス
    private int selectedPosition;
    
	/**
	 * Same as the five-argument constructor with facingLeft set to true.
	 */
	public ImageAdapter(Context context, int textViewResourceId, List<ImageInfo> objects, boolean crop) {
		super(context, textViewResourceId, objects);
        this.images = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.assets = context.getResources().getAssets();
        this.selectedPosition = 0;
        this.resourceId = textViewResourceId;
        this.crop = crop;
        this.facingLeft = true;
	}

	public ImageAdapter(Context context, int textViewResourceId, List<ImageInfo> objects, boolean crop, boolean facingLeft) {
		super(context, textViewResourceId, objects);
        this.images = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.assets = context.getResources().getAssets();
        this.selectedPosition = 0;
        this.resourceId = textViewResourceId;
        this.crop = crop;
        this.facingLeft = facingLeft;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			View view = convertView;
			
			if(view == null) {
				// Inflated without a parent, so the row's root layout parameters are not taken
				// from the list.
				view = inflater.inflate(this.resourceId, null);
			}
			
			ImageInfo imageInfo = images.get(position);
			Bitmap tmpBmp;
            
            if(position == this.selectedPosition ) {
                // 選択されたアイテムをハイライトする
                view.setSelected(true);
            }
            else {
                view.setSelected(false);
            }
            
			ImageView image = (ImageView) view.findViewById(R.id.eyewear);
			TextView text = (TextView) view.findViewById(R.id.eywear_code);
            
            
            if (this.crop) {
				if(imageInfo.isAssetFile) {
					
					Bitmap eyewear = IOUtils.loadImage(assets.open(imageInfo.path));
					
					// ビットマップをクロップする
					tmpBmp = cropBitmap(eyewear);			
				
					// The asset bitmap is only needed as the source for the crop, so it is
					// recycled here; in-memory bitmaps below are left alone because ImageInfo
					// still holds them.
					eyewear.recycle();
			         
				} 
				else {
					tmpBmp = cropBitmap(imageInfo.bmp);
				}
			}
			else {
				if (imageInfo.isAssetFile) {
					tmpBmp = IOUtils.loadImage(assets.open(imageInfo.path));				
				} 
				else {
					Resources r=getContext().getResources();

					int listImageWidth = r.getDimensionPixelSize(R.dimen.bg_list_img_width);
					// Scales the frame offset from a 480-pixel base to the list width, for example
					// a 240-pixel list width gives a scale of 0.5, halving the offset.
					float scale = (listImageWidth / (float) VanquishCamera.targetWidth480); 									// 480pxが基準になっている
					int offsetH = (int)(r.getDimension(R.dimen.faceframe_offset)*scale);	// 縦方向にずらして表示する
					int imgHeight = r.getDimensionPixelSize(R.dimen.bg_list_img_height);

					tmpBmp = IOUtils.loadImageWidthBase(imageInfo.bmp, listImageWidth);
					tmpBmp = IOUtils.cropBitmapHeight(tmpBmp, offsetH, imgHeight);
				}
			}
			
			if (!facingLeft) {
				Matrix m = new Matrix();
		        m.postScale(-1, 1); // 左右反転する
		        // The negative x scale makes createBitmap return a mirrored copy of the same size.
		        tmpBmp = Bitmap.createBitmap(tmpBmp, 0, 0, tmpBmp.getWidth(), tmpBmp.getHeight(), m, true);
			}
			
			image.setImageBitmap(tmpBmp);
			// A null id, as for bitmap-based entries, shows an empty label; id 12 shows "VQ-12".
			text.setText(imageInfo.id == null ? "" : "VQ-" + imageInfo.id);
			
			return view;			
		} catch (IOException e) {
			// An asset that fails to open is logged and the row gets no view.
			Log.e("V-O-O-V", "", e);
			return null;
		}
	}
	
    /**
     * Keeps the rightmost 200 columns and the top 120 rows: with a 320-pixel-wide source, offsetX
     * is 120, so columns 120 to 319 land at 0 to 199; a source narrower than 200 is shifted right,
     * leaving the left edge transparent.
     */
    private Bitmap cropBitmap(Bitmap bmp) {
    	// 空のビットマップ作成
    	Bitmap cropped = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
	
    	int offsetX = bmp.getWidth() - 200;
    	
    	Matrix matrix = new Matrix();
    	matrix.postTranslate(- offsetX, 0);
    	
    	// 描画
    	Canvas canvas = new Canvas(cropped);
    	canvas.drawBitmap(bmp, matrix, null);
    	
    	return cropped;
    }

	/**
	 * Describes one entry as either an asset path with a numeric id or an in-memory bitmap with no
	 * id.
	 */
	public static class ImageInfo {
		public final boolean isAssetFile;
		public final String path;
		public final Integer id;
		public final Bitmap bmp;
		
		public ImageInfo(boolean isAssetFile, Integer id, String path) {
			this.isAssetFile = isAssetFile;
			this.path = path;
			this.id = id;
			this.bmp = null;
		}		
		
		public ImageInfo(Bitmap bmp) {
			this.bmp = bmp;
			this.isAssetFile = false;
			this.path = null;
			this.id = null;
		}
	}
    
    /**
     * アダプタ内のアイテムの選択状態を設定する
     */    
    public void setSelectedPosition(int position){
        // Only the stored index changes; rows show the new highlight once the list rebinds them.
        this.selectedPosition = position;
    }    
}
