/*
 * Posts a saved collection image to Facebook twice: once to the user's photos and once to a page
 * album. What arrived is read from the temporary directory that Host.install names in the
 * facebook.stub.dir property. post fills in the message and presses the button, and received lists
 * an album's files by extension.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import jp.oblevel.vanquish.eyewear.facebook.FacebookActivity;
import jp.oblevel.vanquish.eyewear.facebook.PostToFBPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends AppTest {

	/** Facebook の代わりが受け取った、アルバムの写真とメッセージ */
	private static File[] received(String album, String extension) {
		// listFiles gives null when the album folder does not exist yet, so callers always get an
		// array they can index or count.
		File[] files = new File(System.getProperty("facebook.stub.dir"), album).listFiles((dir, name) -> name.endsWith(extension));
		return files == null ? new File[0] : files;
	}

	private static void post(Activity activity, String message) throws Exception {
		((EditText) activity.findViewById(R.id.facebook_text)).setText(message);
		// The counter shows 300 minus the message length: the 6-character 似合ってる? leaves 294.
		assertEquals(String.valueOf(300 - message.length()), ((TextView) activity.findViewById(R.id.upload_message_length)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.upload_image)).getDrawable());
		activity.findViewById(R.id.facebook_post_button).performClick();
		await(activity::isFinishing);
		assertEquals("投稿しました.", ShadowToast.getTextOfLatestToast());
	}

	/** ログインして、画像とメッセージを me/photos に投稿する */
	@Test
	public void photoIsPostedToFacebook() throws Exception {
		VanquishCollection collection = openCollection();
		shadowOf(collection).clickMenuItem(R.id.menu_facebook);
		post(next(collection, FacebookActivity.class), "似合ってる?");
		// The posted JPEG must equal the saved collection file byte for byte.
		assertArrayEquals(Files.readAllBytes(IOUtils.getImageFileFromUri(collection, saved).toPath()), Files.readAllBytes(received("me", ".jpg")[0].toPath()));
		assertEquals("似合ってる?", new String(Files.readAllBytes(received("me", ".txt")[0].toPath()), "UTF-8"));
	}

	/** いいね!していなければページを開くか聞き、していればページのアルバムに投稿する */
	@Test
	public void pagePostNeedsALike() throws Exception {
		// Puts a face image into the collection under the name VQ-1001-1 and hands its URI to the
		// page screen as the image_uri string.
		saved = IOUtils.addCollectionImageAsApplication(RuntimeEnvironment.getApplication().getContentResolver(), "VQ-1001-1", face());
		Intent intent = new Intent().putExtra("image_uri", saved.toString());
		Activity page = Robolectric.buildActivity(PostToFBPageActivity.class, intent).setup().get();
		page.findViewById(R.id.facebook_post_button).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("いいね！してません", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the work the click queued on the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
		// Declining to like the page leaves the page album empty.
		assertEquals(0, received("77737", ".jpg").length);

		// With this line in page_fan, the same post is accepted and exactly one image reaches the
		// album.
		Files.write(new File(System.getProperty("facebook.stub.dir"), "page_fan").toPath(), "203438599700399\n".getBytes());
		post(Robolectric.buildActivity(PostToFBPageActivity.class, intent).setup().get(), "ページへ");
		assertTrue(received("77737", ".jpg").length == 1);
	}
}
