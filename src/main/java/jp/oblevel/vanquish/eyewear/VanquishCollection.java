/*
 * Shows the saved photos one at a time in an ImageSwitcher and lets the user page through them,
 * delete them, open a product link, or share the current one. fileList, loaded once in onCreate,
 * and position, an index into it, are the shared state: the paging methods, title, info button,
 * delete handler and share menu all read the entry at position. Paging is driven by the arrow
 * buttons or a horizontal fling. The showNext flag works as a lock, so a new page change is not
 * started until the slide animation has ended. The Back key returns to VanquishEyewearActivity and
 * finishes this screen.
 */
package jp.oblevel.vanquish.eyewear;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.List;

import jp.oblevel.vanquish.eyewear.facebook.FacebookActivity;
import jp.oblevel.vanquish.eyewear.twitter.TwitterActivity;

public class VanquishCollection extends VqCommonMenuActivity
implements ViewSwitcher.ViewFactory, Animation.AnimationListener, DialogInterface.OnClickListener {

  private static final String TAG = "VanquishCollection";
  /**
   * Minimum horizontal distance in pixels between the down and up events for a fling to change the
   * image.
   */
  private static final int THRESHOLD = 150;
  private static final int DIALOG_ID_DELETE = 1;
  private ImageSwitcher imageSwitcher;
  private List<String> fileList;
  private int position = 0;
  private AnimationSet leftIn;
  private AnimationSet rightIn;
  private AnimationSet leftOut;
  private AnimationSet rightOut;
  private GestureDetector myGestureDetector;
  /**
   * True when no slide animation is running; it is cleared when a page change starts and set again
   * in onAnimationEnd.
   */
  private boolean showNext = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.collection);

    fileList = IOUtils.getImageFilePathList();
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Present when this screen is opened after saving a photo, so the list opens at that photo
      // instead of the first.
      Uri uri = (Uri) bundle.get("uri");
      getLastSavedImage(uri);
    }

    // getLastSavedImage may run before this check, but with an empty list lastIndexOf returns -1
    // and position falls back to 0, so nothing is read from the list first.
    if (fileList.isEmpty()) {
      Toast.makeText(this, "画像が撮影されていません.", Toast.LENGTH_SHORT).show();
      finish();
    } else {
      myGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

        public boolean onSingleTapUp(MotionEvent e) {
          Log.d("V-O-O-V", "onSingletapUp");
          return false;
        }

        public void onShowPress(MotionEvent e) {
          Log.d("V-O-O-V", "onShowPress");
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          Log.d("V-O-O-V", "onScroll");
          return false;
        }

        public void onLongPress(MotionEvent e) {
          Log.d("V-O-O-V", "onLongPress");
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          Log.d("V-O-O-V", "onFling");

          // Only a horizontal travel of more than 150 px counts. A negative velocityX (a leftward
          // swipe) moves to the next index through showPrevious, and a positive one moves to the
          // previous index through showNext.
          if(Math.abs(e2.getX() - e1.getX()) > THRESHOLD){
            showNext = false;
            if(velocityX < 0){
              showPrevious();
            }else{
              showNext();
            }
            return true;
          }else{
            return false;
          }
        }

        // While an animation is running this returns false, so the touch listener does not claim
        // the gesture and no fling is detected until onAnimationEnd.
        public boolean onDown(MotionEvent e) {
          Log.d("V-O-O-V", "onDown");
          return showNext;
        }
      });

      imageSwitcher = (ImageSwitcher) findViewById(R.id.collection_image);
      imageSwitcher.setFactory(this);
      imageSwitcher.setOnTouchListener(new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
          return myGestureDetector.onTouchEvent(event);
        }
      });

      setTitle();
      setInfoBtn();

      leftIn = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.right_in);
      leftOut = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.right_out);
      rightIn = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.left_in);
      rightOut = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.left_out);

      // Only rightIn and rightOut have the listener. showNext() uses rightIn and showPrevious()
      // uses rightOut, so every page change reaches onAnimationEnd and unlocks paging.
      rightIn.setAnimationListener(this);
      rightOut.setAnimationListener(this);
    }
  }

  /**
   * 写真保存時のIntentから渡されたUriを元に、最終保存写真のイメージを特定する
   * @param uri 最終保存写真のUri
   */
  private void getLastSavedImage(Uri uri) {
    String file = "";
    String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
    // Looks up the display name of the saved image and sets position to the last index whose entry
    // equals it; with no row or no match, position stays 0.
    Cursor c = getContentResolver().query(uri, projection, null, null, null);
    if (c.moveToFirst()) {
      int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
      file = c.getString(columnIndex);
    }
    c.close();
    position = fileList.lastIndexOf(file);
    if (position < 0) {
      position = 0;
    }
  }

  /* (非 Javadoc)
   * @see android.widget.ViewSwitcher.ViewFactory#makeView()
   */
  public View makeView() {
    // Called by the ImageSwitcher for each of its child views; every view it makes starts with the
    // image at the current position.
    ImageView image = new ImageView(this);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setAdjustViewBounds(true);
    image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    image.setImageBitmap(IOUtils.loadImage(fileList.get(position)));
    return image;
  }

  public void onShowNext(View v) {
    if(showNext){
      showNext = false;
      showNext();
    }
  }

  private void showPrevious() {
    // Moves to the next index and wraps past the end: with 3 images, position 2 becomes 0.
    position++;
    if (position > fileList.size() - 1) {
      position = 0;
    }
    imageSwitcher.setInAnimation(leftIn);
    imageSwitcher.setOutAnimation(rightOut);

    // The switcher plays the animations set above while it replaces the shown image with the newly
    // loaded one.
    imageSwitcher.setImageDrawable(new BitmapDrawable(IOUtils.loadImage(fileList.get(position))));

    setTitle();
    setInfoBtn();
  }

  public void onShowPrevious(View v) {
    if(showNext){
      showNext = false;
      showPrevious();
    }
  }

  public void onDeleteImage(View v) {
    // Builds and shows a new confirmation dialog on every tap; the answer comes back in onClick.
    onCreateDialog(DIALOG_ID_DELETE);
  }

  public void onInfoClick(View v) {
    String productId = (String) v.getTag();
    // The product id minus its last two characters is put into the collection_link string, so an
    // 8-character id contributes its first 6. The tag is non-null here because setInfoBtn hides
    // the button otherwise.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        getString(R.string.collection_link, productId.substring(0, productId.length() - 2))
    ));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  private void setTitle() {
    TextView text = (TextView) findViewById(R.id.title);
    // Shows a 1-based counter: position 0 of 5 images reads 1/5.
    text.setText(String.format("%d/%d", position + 1, fileList.size()));
  }

  private void setInfoBtn() {
    Button btn = (Button) findViewById(R.id.info);
    // The tag holds the product id for the current file; when there is none, the button is hidden.
    btn.setTag(IOUtils.getProductId(getAssets(), fileList.get(position)));
    if (btn.getTag() == null) {
      btn.setVisibility(View.GONE);
    } else {
      btn.setVisibility(View.VISIBLE);
    }
  }

  private void showNext() {
    // Moves to the previous index and wraps below zero: position 0 with 3 images becomes 2.
    position--;
    if (position < 0) {
      position = fileList.size() - 1;
    }

    imageSwitcher.setInAnimation(rightIn);
    imageSwitcher.setOutAnimation(leftOut);

    imageSwitcher.setImageDrawable(new BitmapDrawable(IOUtils.loadImage(fileList.get(position))));

    setTitle();
    setInfoBtn();
  }

  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog alertDlg = null;
    switch (id) {
    case DIALOG_ID_DELETE :
      alertDlg = new AlertDialog.Builder(this).create();
      dialog = alertDlg;
      alertDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "キャンセル", this);
      alertDlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", this);
      alertDlg.setMessage(getResources().getString(R.string.confirm_delete));
      // The dialog is shown here as well as returned, since onDeleteImage calls this method
      // directly.
      alertDlg.show();
      break;

    default :
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Unlocks paging once the incoming or outgoing slide has finished.
    showNext = true;
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
    case AlertDialog.BUTTON_POSITIVE:
      try {
        // The content entry is deleted before the list entry, so on an IOException the list keeps
        // the file and the current image stays shown.
        IOUtils.deleteContentImage(this, fileList.get(position));
        fileList.remove(position);
        if (fileList.isEmpty()) {
          Toast.makeText(this, "画像がなくなったので、再度撮影してください.", Toast.LENGTH_SHORT).show();
          finish();
        } else {
          // 削除した位置には次の画像が詰められているので、その画像を表示する
          position--;
          // position-- followed by the position++ in showPrevious keeps the same index, which now
          // holds the following image. Deleting index 0 gives -1, then 0. If the last image was
          // deleted the index wraps: deleting index 3 of 4 leaves 3 images and shows index 0.
          showNext = false;
          showPrevious();
        }
      } catch (IOException e) {
        Toast.makeText(this, "画像が削除できませんでした.", Toast.LENGTH_SHORT).show();
        Log.e(TAG, e.getMessage(), e);
      }
      break;
    case AlertDialog.BUTTON_NEGATIVE:
      dialog.dismiss();
      break;
    default:
      break;
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Back is handled on ACTION_DOWN. CLEAR_TOP brings the main screen forward and clears the
    // activities above it, and returning true keeps the default back handling from running.
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if(event.getAction() == KeyEvent.ACTION_DOWN){
        Intent i = new Intent(this, VanquishEyewearActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
        // 重要 : この画面は破棄します。
      finish();
      return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Menu items from the parent class are added first, then collection_menu.
    super.onCreateOptionsMenu(menu);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.collection_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = false;

    // The content Uri of the current image is resolved once and shared by every share action.
    Uri uri = IOUtils.getFileUri(getContentResolver(), fileList.get(position));

    switch (item.getItemId()) {
    case R.id.menu_email:
      Intent intent1 = new Intent(Intent.ACTION_SEND);
      // The read grant lets the chosen mail app open the image Uri.
      intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent1.setType("image/jpeg");
      intent1.putExtra(Intent.EXTRA_STREAM, uri);
      startActivity(Intent.createChooser(intent1, "Choose Email Client"));
      res = true;
      break;

    case R.id.menu_twitter:
      Intent intent2 = new Intent(this, TwitterActivity.class);
      intent2.putExtra(getString(R.string.key_image_uri), uri.toString());
      startActivity(intent2);
      res = true;
      break;

    case R.id.menu_facebook:
      Intent intent3 = new Intent(this, FacebookActivity.class);
      intent3.putExtra(getString(R.string.key_image_uri), uri.toString());
      startActivity(intent3);
      res = true;
      break;

    // Cancel only consumes the selection; an id not listed here leaves res false.
    case R.id.menu_cancel:
      res = true;
      break;
    default:
    }
    return res;
  }

}
