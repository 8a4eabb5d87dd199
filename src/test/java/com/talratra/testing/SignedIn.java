package com.talratra.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.utils.Variables;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's side of a signed-in user: number, key and SIP account stored, the SIP service running and bound. */
public class SignedIn {

	/**
	 * Stores the user with in/out language lang, starts the SIP service, waits until it is registered
	 * and opens the home screen (the launcher).
	 */
	public static HomePageActivity user(String number, String lang) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppDefault ad = new AppDefault(app);
		ad.setMyNumber(number);
		ad.setPrivateKey("ABCDEFGHIJ0123456789");
		Variables.MY_NUMBER = number;
		Variables.PRIVATE_KEY = "ABCDEFGHIJ0123456789";
		new StreamService().writeInLanguage(app, lang);
		new StreamService().writeOutLanguage(app, lang);
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + number + "@127.0.0.1>";
		acc.reg_uri = "sips:127.0.0.1";
		acc.transport = SipProfile.TRANSPORT_TLS;
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		final String mark = "getMessagesV02(" + number + ")";
		final int before = Stands.wsCalls(mark);
		SipService svc = Robolectric.buildService(SipService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), svc.onBind(null));
		// registered: the service then asks the web service for what came while offline
		Stands.waitFor(() -> Stands.wsCalls(mark) > before);
		return Robolectric.buildActivity(HomePageActivity.class).setup().get();
	}
}
