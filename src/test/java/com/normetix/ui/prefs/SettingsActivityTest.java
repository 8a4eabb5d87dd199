package com.normetix.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.*;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.nortarex.menu.HelpActivity;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.service.StreamService;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.talratra.testing.Stands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	final Application app = RuntimeEnvironment.getApplication();

	static void pick(int item, boolean ok) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (item >= 0)
			shadowOf(d).clickOnItem(item);
		if (ok)
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void helpShowsTheAboutText() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(((TextView) help.findViewById(android.R.id.text1)).getText().toString().startsWith("Talratra v6.2"));
	}

	@Test
	public void settingsKeepVoiceModeAndLanguageRefreshContactsAndAskForABackground() throws Exception {
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = sa.findViewById(com.talratra.R.id.listView1);
		ConfigurationsOperations co = new ConfigurationsOperations(app);
		shadowOf(list).performItemClick(0);
		pick(-1, true); // no tap: the shown choice stays
		co.open();
		assertEquals("1", co.getConfValue("trans_voice"));
		shadowOf(list).performItemClick(0);
		pick(2, true);
		assertEquals("2", co.getConfValue("trans_voice"));
		co.close();
		shadowOf(list).performItemClick(1);
		pick(4, false);
		assertEquals("de", OutgoingCallPstn.OUT_LANGUAGE);
		assertEquals("de", new StreamService().getInLanguage(app));

		String me = "+905300000060", friend = "+905300000061";
		for (String n : new String[] { me, friend }) {
			new WsConnector().registerMe(n, "u", Variables.PRIVATE_KEY = "SETTINGSKEY012345678").get();
			new WsConnector().registerMeWithKeys(n, Variables.PRIVATE_KEY, Stands.smsCode(n), "android", "android").get();
		}
		new AppDefault(app).setMyNumber(Variables.MY_NUMBER = me);
		Stands.phoneContacts("Filiz," + friend);
		shadowOf(list).performItemClick(2);
		Stands.waitFor(() -> shadowOf(sa).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class.getName(), shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ContactsList.getACFriends(app).contains(friend));

		shadowOf(list).performItemClick(3);
		Intent chooser = shadowOf(sa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
	}
}
