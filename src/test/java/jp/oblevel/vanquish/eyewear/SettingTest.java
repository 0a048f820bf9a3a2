/*
 * Turns the Twitter and Facebook toggles of VanquishSetting on and off. Each time, the result is
 * checked in the default shared preferences and in a freshly built screen. Twitter is first
 * reached from item 4 of the top menu and then rebuilt through toggle.
 */
package jp.oblevel.vanquish.eyewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import jp.oblevel.vanquish.eyewear.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingTest extends AppTest {

	/**
	 * A new activity is built on each call, so a checked state can only come from what was stored.
	 */
	private static ToggleButton toggle(int id) {
		return Robolectric.buildActivity(VanquishSetting.class).setup().get().findViewById(id);
	}

	/** Twitter の連携・解除、キャンセルでオフ、状態は開き直しても残る */
	@Test
	public void twitterToggleSignsInAndOut() throws Exception {
		Activity top = VanquishStart.launch();
		menu(top, 4);
		VanquishSetting setting = next(top, VanquishSetting.class);
		ToggleButton twitter = setting.findViewById(R.id.twitterToggle);
		assertFalse(twitter.isChecked());
		twitter.performClick();
		signIn(setting);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setting);
		assertEquals(Host.SCREEN_NAME, prefs.getString(setting.getString(R.string.pref_twitter_username), null));

		twitter = toggle(R.id.twitterToggle);
		assertTrue(twitter.isChecked());
		twitter.performClick();
		assertNull(prefs.getString(setting.getString(R.string.pref_twitter_token), null));

		// Turning the toggle on again starts an activity for a result. Answering with
		// RESULT_CANCELED for that same intent must leave the switch off, both here and in a new
		// screen.
		twitter.performClick();
		Activity again = (Activity) twitter.getContext();
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(twitter.isChecked());
		assertFalse(toggle(R.id.twitterToggle).isChecked());

		// 設定画面のトップメニュー
		menu(again, 3);
		// Item 3 of this screen's menu must open a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
	}

	/** Facebook のログイン・ログアウト、状態は開き直しても残る */
	@Test
	public void facebookToggleLogsInAndOut() throws Exception {
		ToggleButton facebook = toggle(R.id.facebookToggle);
		assertFalse(facebook.isChecked());
		facebook.performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(facebook.getContext());
		String key = facebook.getContext().getString(R.string.pref_facebook_token);
		// Logging in stores the token key.
		assertTrue(prefs.contains(key));

		facebook = toggle(R.id.facebookToggle);
		assertTrue(facebook.isChecked());
		facebook.performClick();
		// The test waits for the key to disappear before building a new screen.
		await(() -> !prefs.contains(key));
		assertFalse(toggle(R.id.facebookToggle).isChecked());
	}
}
