package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.nortarex.home.HomePageActivity;
import com.nortarex.message.MessageActivity;
import com.normetix.ui.prefs.SettingsActivity;
import com.talratra.R;
import com.talratra.testing.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageMenuTest {
	final Context app = RuntimeEnvironment.getApplication();
	final StreamService ss = new StreamService();

	/** Picks the language at index in the dialog open now, which shows the current one checked; returns the list shown. */
	ListView pick(int current, int index) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		assertEquals(current, list.getCheckedItemPosition());
		shadowOf(d).clickOnItem(index);
		ShadowLooper.idleMainLooper();
		return list;
	}

	void assertStored(String code) {
		assertEquals(code, ss.getInLanguage(app));
		assertEquals(code, ss.getOutLanguage(app));
	}

	@Test
	public void homeChatAndSettingsMenusListTheLanguagesAndStoreTheChoice() throws Exception {
		HomePageActivity home = SignedIn.user("+905600000021", "tr");
		shadowOf(home).clickMenuItem(HomePageActivity.CHANGE_TRANSLATE_LANGUAGE_MENU);
		ListView list = pick(0, 1);
		assertEquals(TranslationService.LANGUAGE_ARRAY.length, list.getCount());
		assertEquals("English", list.getAdapter().getItem(1).toString());
		assertStored("en");

		Activity chat = Robolectric.buildActivity(MessageActivity.class,
				new Intent(app, MessageActivity.class).putExtra("contact_number", "+905600000022")).setup().get();
		shadowOf(chat).clickMenuItem(MessageActivity.CHANGE_TRANSLATE_LANGUAGE_MENU);
		assertEquals("Deutsch", pick(1, 4).getAdapter().getItem(4).toString());
		assertStored("de");

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf((ListView) settings.findViewById(R.id.listView1)).performItemClick(1);
		assertEquals("fr", pick(4, 3).getAdapter().getItem(3).toString());
		assertStored("fr");
	}
}
