package com.nortarex.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import com.nortarex.account.AccountRequestActivity;
import com.nortarex.configuration.AppDefault;
import com.nortarex.menu.HelpActivity;
import com.nortarex.models.*;
import com.nortarex.utils.*;
import com.normetix.api.SipProfile;
import com.normetix.db.*;
import com.normetix.service.*;
import com.normetix.ui.Wellcome;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.ui.prefs.SettingsActivity;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.ws.WsConnector;
import com.talratra.R;
import com.talratra.testing.*;

import java.nio.file.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class HomePageActivityTest {

	static final String KEY = "TESTKEY0123456789ABC";
	final Application app = RuntimeEnvironment.getApplication();

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void type(Activity a, int field, String s) {
		((EditText) a.findViewById(field)).setText(s);
	}

	static void click(AccountRequestActivity ara, String cc, String number, String nick) {
		type(ara, R.id.country_code, cc);
		type(ara, R.id.numberField, number);
		type(ara, R.id.nickField, nick);
		ara.findViewById(R.id.saveButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Makes the number a user of the web service, as its own phone would. */
	static void registerAtWs(String number) throws Exception {
		WsConnector ws = new WsConnector();
		ws.registerMe(number, "peer", KEY).get();
		ws.registerMeWithKeys(number, KEY, Stands.smsCode(number), "android", "android").get();
	}

	/** A user that signed up before: known to the web service, account saved, the SIP service started and bound. */
	ActivityController<HomePageActivity> signedIn(String me) throws Exception {
		registerAtWs(me);
		AppDefault ad = new AppDefault(app);
		ad.registered();
		ad.setMyNumber(Variables.MY_NUMBER = me);
		ad.setPrivateKey(Variables.PRIVATE_KEY = KEY);
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + me + "@127.0.0.1>";
		acc.reg_uri = "sips:127.0.0.1";
		acc.proxies = new String[] { acc.reg_uri };
		acc.username = acc.display_name = me;
		acc.data = KEY;
		acc.wizard = "1";
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		SipService sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.onBind(null));
		return Robolectric.buildActivity(HomePageActivity.class).setup();
	}

	/** Waits until the number is registered at kamailio: the peer's MESSAGE to it gets 200. */
	public static void reach(SipPeer peer, String number) throws Exception {
		String got = null;
		for (int i = 0; i < 8; i++) {
			peer.clear();
			peer.send(number, "XCVQ");
			try {
				if ((got = peer.next("RESP")).startsWith("RESP 200"))
					return;
			} catch (AssertionError e) { // an old registration of the number that no longer answers
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(500);
		}
		fail(number + " not reachable: " + got);
	}

	static String packet(SipPeer from, String to, int id) {
		return "{\"id\":" + id + ",\"type\":\"text\",\"body\":\"hi\",\"from\":\"" + from.number + "\",\"to\":\"" + to
				+ "\",\"groupto\":\"\",\"lifespan\":-1,\"date\":" + System.currentTimeMillis() + "}";
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static List<String> names(AdapterView<?> list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((Contact) list.getAdapter().getItem(i)).getName());
		return l;
	}

	static Menu menu(Activity a) {
		return shadowOf(a).getOptionsMenu();
	}

	/** Long-presses the row and picks the context menu item with the title. */
	static void contextItem(AbsListView list, int position, int title) {
		ShadowLooper.idleMainLooper();
		list.showContextMenuForChild(list.getChildAt(position));
		pick(text(title));
	}

	/** Taps the item with the title in the dialog on top. */
	static void pick(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		int i = 0;
		while (!items.getItem(i).toString().equals(title))
			i++;
		shadowOf(d).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstRunRegistersANewUserAndComesHome() throws Exception {
		String me = "+905300000001";
		SipPeer peer = new SipPeer("+905300000002", 5130);
		registerAtWs(peer.number);
		Stands.phoneContacts("Ayse,+905300000002");
		Robolectric.buildService(SipService.class).create();
		ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
		Stands.waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Wellcome.class.getName(), next.getComponent().getClassName());
		Wellcome wellcome = Robolectric.buildActivity(Wellcome.class, next).setup().get();
		wellcome.findViewById(R.id.wellcome_start_button).performClick();
		next = shadowOf(wellcome).getNextStartedActivity();
		AccountRequestActivity ara = Robolectric.buildActivity(AccountRequestActivity.class, next).setup().get();

		click(ara, "+90", "5300000001", "ab");
		assertEquals(text(R.string.accountrequest_nick_required), dialogMessage());
		click(ara, "90", "5300000001", "tester");
		assertEquals(text(R.string.accountrequest_countrycode_wrong), dialogMessage());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		click(ara, "+90", "5300000001", "tester");
		assertEquals(text(R.string.general_ui_no_internet_connection), dialogMessage());
		shadowOf(cm).setActiveNetworkInfo(net);
		click(ara, "+90", "5300000001", "tester");
		TextView label = ara.findViewById(R.id.countryCode);
		Stands.waitFor(() -> label.getText().toString().equals(text(R.string.accountrequest_enter_sms_code)));
		ara.onBackPressed();
		assertEquals(text(R.string.accountrequest_enter_number), label.getText().toString());
		assertEquals("5300000001", ((EditText) ara.findViewById(R.id.numberField)).getText().toString());
		click(ara, "+90", "5300000001", "tester");
		Stands.waitFor(() -> label.getText().toString().equals(text(R.string.accountrequest_enter_sms_code)));

		type(ara, R.id.numberField, "000000x");
		ara.findViewById(R.id.saveButton).performClick();
		Stands.waitFor(() -> text(R.string.accountrequest_wrong_code).equals(dialogMessage()));
		type(ara, R.id.numberField, Stands.smsCode(me));
		ara.findViewById(R.id.saveButton).performClick();
		Stands.waitFor(() -> ara.isFinishing());
		assertEquals(me, new AppDefault(app).getMyNumber());
		assertEquals(me, SipProfile.getProfileFromDbId(app, 1, DBProvider.ACCOUNT_FULL_PROJECTION).username);
		reach(peer, me);
		assertTrue(ContactsList.getACFriends(app).contains(peer.number));
		home.pause().resume();
		assertNull(shadowOf(home.get()).getNextStartedActivity()); // no Wellcome again
	}

	@Test
	public void homeListsChatsAndServicesWithUnreadCountsSearchAndContextMenus() throws Exception {
		String me = "+905300000010";
		SipPeer ayse = new SipPeer("+905300000011", 5131), bora = new SipPeer("+905300000012", 5132);
		registerAtWs(ayse.number);
		registerAtWs(bora.number);
		Stands.phoneContacts("Ayse,+905300000011", "Bora,+905300000012");
		HomePageActivity act = signedIn(me).get();
		new WsConnector().createGroup(me, ayse.number, "Team").get();
		ContactsList.refreshFriends(app, true, false);
		ContactsList.refreshManualGroups(app);
		reach(ayse, me);
		ayse.send(me, packet(ayse, me, 1));
		Thread.sleep(20);
		bora.send(me, packet(bora, me, 1));
		bora.send(me, packet(bora, me, 2));
		ListView chats = act.findViewById(R.id.home_contact_list);
		TabWidget tabs = ((TabHost) act.findViewById(R.id.tabhost)).getTabWidget();
		TextView chatBadge = (TextView) ((ViewGroup) tabs.getChildTabViewAt(0)).getChildAt(1);
		Stands.waitFor(() -> "3".equals(chatBadge.getText().toString()) && names(chats).size() > 2
				&& ((Contact) chats.getAdapter().getItem(0)).getUnreadMessageCount() == 2);
		assertEquals(View.VISIBLE, chatBadge.getVisibility());
		assertEquals(Arrays.asList("Bora", "Ayse", "Team"), names(chats).subList(0, 3));
		assertEquals(1, ((Contact) chats.getAdapter().getItem(1)).getUnreadMessageCount());
		// the launcher icon gets the total when the app starts again
		Robolectric.buildActivity(HomePageActivity.class).setup();
		Intent badge = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))
				badge = i;
		assertEquals(3, badge.getIntExtra("badge_count", -1));

		MenuItem search = menu(act).findItem(HomePageActivity.SEARCH_CONTACT);
		act.onOptionsItemSelected(search);
		((EditText) search.getActionView()).setText("Ay");
		Stands.waitFor(() -> names(chats).equals(Arrays.asList("Ayse")));
		search.collapseActionView();
		Stands.waitFor(() -> names(chats).size() > 2);

		AppDefault ad = new AppDefault(app);
		contextItem(chats, 1, R.string.general_ui_add_blacklist);
		assertTrue(ad.getBlackList().contains(ayse.number));
		contextItem(chats, 1, R.string.general_ui_remove_from_blacklist);
		assertFalse(ad.getBlackList().contains(ayse.number));
		contextItem(chats, 0, R.string.general_ui_remove_conversation);
		Stands.waitFor(() -> !names(chats).contains("Bora"));

		act.findViewById(R.id.home_add_activecontact_button).performClick();
		assertEquals(NewMessageActivity.class.getName(), started(act));

		// services tab: search is hidden, help stays; join a service and see its members
		((TabHost) act.findViewById(R.id.tabhost)).setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		assertFalse(menu(act).findItem(HomePageActivity.SEARCH_CONTACT).isVisible());
		assertTrue(menu(act).findItem(HomePageActivity.HELP_MENU).isVisible());
		ad.setJoinedServerGroups("21,"); // a service no longer offered: neither 2 nor 1 is joined
		act.findViewById(R.id.home_add_service_button).performClick();
		Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		ListView offered = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertFalse(offered.isItemChecked(0) || offered.isItemChecked(1));
		pick("News");
		pick("News"); // unchecked again: 21 stays
		pick("News");
		ok();
		ExpandableListView services = act.findViewById(R.id.server_contact_list);
		Stands.waitFor(() -> services.getExpandableListAdapter().getGroupCount() == 1);
		Group news = (Group) services.getExpandableListAdapter().getGroup(0);
		assertEquals("News", news.getName());
		assertEquals("News Desk", news.getChildList().get(0).getName());
		assertEquals("21,1,", ad.getJoinedServerGroups());

		// a refresh changes the list only on the main thread, where the view is told of it
		ad.setJoinedServerGroups("1,2,");
		ContactsList.refreshServices(app);
		java.lang.reflect.Constructor<?> refresher = Class.forName(HomePageActivity.class.getName() + "$GroupRefresher").getDeclaredConstructor(HomePageActivity.class);
		refresher.setAccessible(true);
		Thread t = new Thread((Runnable) refresher.newInstance(act)); // as resume and new messages start it
		t.start();
		t.join();
		assertEquals(1, services.getExpandableListAdapter().getGroupCount());
		ShadowLooper.idleMainLooper();
		assertEquals(2, services.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void homeMenusKeepTheChoicesAndOpenTheirScreens() throws Exception {
		String me = "+905300000020", cem = "+905300000021";
		HomePageActivity act = signedIn(me).get();
		Menu m = menu(act);
		m.performIdentifierAction(HomePageActivity.CHANGE_TRANSLATE_LANGUAGE_MENU, 0);
		pick("English");
		assertEquals("en", OutgoingCallPstn.OUT_LANGUAGE);
		assertEquals("en", new StreamService().getInLanguage(app));
		ConfigurationsOperations co = new ConfigurationsOperations(app);
		co.open();
		m.performIdentifierAction(HomePageActivity.CHANGE_VOICE_MESSAGE_STATE, 0);
		ok(); // no tap: the shown choice stays
		assertEquals("1", co.getConfValue("trans_voice"));
		m.performIdentifierAction(HomePageActivity.CHANGE_VOICE_MESSAGE_STATE, 0);
		pick(text(R.string.general_ui_never));
		ok();
		assertEquals("2", co.getConfValue("trans_voice"));
		AppDefault ad = new AppDefault(app);
		m.performIdentifierAction(HomePageActivity.CHANGE_PORTAL_BACKGROUND_MENU, 0);
		pick("Background 4");
		assertEquals("w_04_portal_background", ad.getPortalBackground2());
		m.performIdentifierAction(HomePageActivity.LOCATION_ALLOW, 0);
		pick(text(R.string.home_menu_location_no_opt));
		assertFalse(ad.getLocationAllow());
		m.performIdentifierAction(HomePageActivity.LOCATION_ALLOW, 0);
		pick(text(R.string.home_menu_location_yes_opt));
		assertTrue(ad.getLocationAllow());
		m.performIdentifierAction(HomePageActivity.AUTO_DOWNLOAD, 0);
		pick(text(R.string.home_menu_auto_download_on_wifi));
		pick("Photo");
		ok();
		assertTrue(ad.getConfBool(FileUpDownloader.CONF_PREFIX + "1_0"));

		registerAtWs(cem);
		Stands.phoneContacts("Cem," + cem);
		m.performIdentifierAction(HomePageActivity.REFRESH_CONTACTS_MENU, 0);
		Stands.waitFor(() -> ContactsList.getACFriends(app).contains(cem));

		m.performIdentifierAction(HomePageActivity.PARAMS_MENU, 0);
		Intent prefs = shadowOf(act).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(prefs, 0).activityInfo.name);
		Robolectric.buildActivity(SettingsActivity.class, prefs).setup();
		m.performIdentifierAction(HomePageActivity.HELP_MENU, 0);
		assertEquals(HelpActivity.class.getName(), started(act));
		m.performIdentifierAction(HomePageActivity.ACCOUNTS_MENU, 0);
		assertEquals(AccountsEditList.class.getName(), started(act));
		m.performIdentifierAction(HomePageActivity.DISTRIB_ACCOUNT_MENU, 0);
		Intent wizard = shadowOf(act).getNextStartedActivity();
		assertEquals(BasePrefsWizard.class.getName(), wizard.getComponent().getClassName());
		assertEquals(me, SipProfile.getProfileFromDbId(app, wizard.getLongExtra("id", -1), DBProvider.ACCOUNT_FULL_PROJECTION).username);

		m.performIdentifierAction(HomePageActivity.CHANGE_THEME, 0);
		pick("Theme 1");
		assertTrue(act.isFinishing());
		assertEquals("fb_", ad.getThemePrefix());
		Intent again = shadowOf(act).getNextStartedActivity();
		HomePageActivity themed = Robolectric.buildActivity(HomePageActivity.class, again).setup().get();
		assertEquals(R.drawable.fb_add_active_contact_button,
				shadowOf(((ImageButton) themed.findViewById(R.id.home_add_activecontact_button)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void newMessageOpensAChatInvitesByTextAndCreatesAGroup() throws Exception {
		String me = "+905300000030";
		SipPeer dila = new SipPeer("+905300000031", 5133);
		registerAtWs(dila.number);
		Stands.phoneContacts("Dila,+905300000031", "Emre,+905300000039");
		signedIn(me);
		ContactsList.refreshFriends(app, true, false);
		reach(dila, me);
		NewMessageActivity nma = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		ListView list = nma.findViewById(R.id.newmessage_contact_list);
		shadowOf(list).performItemClick(names(list).indexOf("Dila"));
		assertEquals(dila.number, shadowOf(nma).getNextStartedActivity().getStringExtra("contact_number"));
		assertTrue(nma.isFinishing());

		nma = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		menu(nma).performIdentifierAction(NewMessageActivity.INVITE_CONTACT, 0);
		pick("Emre");
		ok();
		Intent sms = shadowOf(nma).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+905300000039", sms.getDataString());
		// the nick, a space, the invitation
		assertTrue(sms.getStringExtra("sms_body").matches("\\S+ invites you to Talratra.*"));

		nma.findViewById(R.id.newmessage_newgroup_button).performClick();
		pick("Dila");
		ok();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Trip");
		dila.clear();
		ok();
		String note = dila.nextMessage("refreshmanualgroups");
		assertTrue(note, note.contains(Variables.MANUAL_GROUP_NUMBER_PREFIX));
		Stands.waitFor(() -> ContactsList.getActiveContacts(app).stream().anyMatch(c -> c.getName().equals("Trip")));
	}

	@Test
	public void startSendsTheUpdateCheck() throws Exception {
		String me = "+905300000050";
		signedIn(me);
		Path log = Paths.get(System.getProperty("talratra.ws.log"));
		Stands.waitFor(() -> new String(Files.readAllBytes(log)).contains("SOAP updateUserInfo(" + me + ") -> 1"));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // "1": nothing to tell the user
	}
}
