/*
 * Tweets a saved collection image through TwitterActivity and checks what TwitterServer received.
 * It also covers the failure path with a revoked token and the error shown when there is no image.
 * Each TwitterActivity is built from the intent the collection screen asked to start, so the menu
 * item's extras reach it.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;

import jp.oblevel.vanquish.eyewear.host.Host;
import jp.oblevel.vanquish.eyewear.host.TwitterServer;
import jp.oblevel.vanquish.eyewear.twitter.TwitterActivity;
import jp.oblevel.vanquish.eyewear.twitter.TwitterOAuthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TwitterTest extends AppTest {

	/** サインインしてから、文字数を数え、文と画像をツイートする。アカウント削除で再サインイン */
	@Test
	public void tweetPostsTextAndImage() throws Exception {
		VanquishCollection collection = openCollection();
		shadowOf(collection).clickMenuItem(R.id.menu_twitter);
		Intent intent = shadowOf(collection).getNextStartedActivity();
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		signIn(twitter);
		assertEquals(Host.SCREEN_NAME, ((TextView) twitter.findViewById(R.id.twitter_username)).getText().toString());

		((EditText) twitter.findViewById(R.id.tweet_text)).setText("メガネ男子");
		// 114 is what the counter must show with this 5-character text.
		assertEquals("114", ((TextView) twitter.findViewById(R.id.tweet_message_length)).getText().toString());
		// posts is a static list that keeps tweets from earlier tests, so the new tweet is looked
		// up at the size taken before the click.
		int posted = TwitterServer.posts.size();
		twitter.findViewById(R.id.tweet_button).performClick();
		await(twitter::isFinishing);
		TwitterServer.Post post = TwitterServer.posts.get(posted);
		assertEquals("メガネ男子", post.text);
		// The uploaded media must equal the saved file byte for byte.
		assertArrayEquals(Files.readAllBytes(IOUtils.getImageFileFromUri(twitter, saved).toPath()), post.media);

		// A new screen built from the same intent shows the name without signing in again, so the
		// sign-in was kept.
		twitter = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
		assertEquals(Host.SCREEN_NAME, ((TextView) twitter.findViewById(R.id.twitter_username)).getText().toString());
		// Item 1 on the parent of the name row removes the token and must start
		// TwitterOAuthActivity for a result again.
		click((View) twitter.findViewById(R.id.twitter_username).getParent(), 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(twitter).contains(twitter.getString(R.string.pref_twitter_token)));
		assertEquals(TwitterOAuthActivity.class.getName(),
				shadowOf(twitter).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** 投稿に失敗したら (取り消されたアカウント) そう知らせて画面に残る */
	@Test
	public void failedTweetIsReported() throws Exception {
		VanquishCollection collection = openCollection();
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(collection).edit();
		edit.putString(collection.getString(R.string.pref_twitter_token), "12345678-revoked");
		edit.putString(collection.getString(R.string.pref_twitter_secret), "secret");
		edit.putString(collection.getString(R.string.pref_twitter_username), Host.SCREEN_NAME);
		// commit writes the token, secret and name synchronously, before the menu click opens the
		// Twitter screen.
		edit.commit();
		shadowOf(collection).clickMenuItem(R.id.menu_twitter);
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, shadowOf(collection).getNextStartedActivity()).setup().get();
		int posted = TwitterServer.posts.size();
		twitter.findViewById(R.id.tweet_button).performClick();
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("投稿に失敗しました.", ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());
		// The post count is unchanged, so nothing reached the server.
		assertEquals(posted, TwitterServer.posts.size());
	}

	/** 画像のUriがなければエラーダイアログ */
	@Test
	public void noImageShowsError() {
		// The activity is built without an intent, so no image URI is given and an error dialog
		// must appear.
		Robolectric.buildActivity(TwitterActivity.class).setup();
		assertEquals("画像保存に失敗しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
