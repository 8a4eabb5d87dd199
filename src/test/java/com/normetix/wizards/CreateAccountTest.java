package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivityTest;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.service.SipService;
import com.talratra.R;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

	final Application app = RuntimeEnvironment.getApplication();

	/** The phone receives an SMS with the text (one SMS-DELIVER PDU, UCS-2). */
	void receiveSms(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.writeBytes(new byte[] { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x21, (byte) 0x81, 0x21, 0, 0, 0, (byte) ud.length });
		pdu.writeBytes(ud);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
	}

	/** The screen sends its key by SMS to the entered number; the key arrives; the account is saved and registered. */
	void createsTheAccount(Class<? extends Activity> screen, String number, int peerPort) throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tr");
		Robolectric.buildService(SipService.class).create();
		// an account made and deleted before: the new one gets the next id
		app.getContentResolver().delete(app.getContentResolver().insert(SipProfile.ACCOUNT_URI, new SipProfile().getDbContentValues()), null, null);
		Activity a = Robolectric.buildActivity(screen).setup().get();
		assertEquals("+90", ((TextView) a.findViewById(R.id.countryCode)).getText().toString());
		((EditText) a.findViewById(R.id.numberField)).setText("0" + number);
		a.findViewById(R.id.saveButton).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("0" + number, sms.getDestinationAddress());
		receiveSms(sms.getText());
		Stands.waitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("+90" + number, new AppDefault(app).getMyNumber());
		SipProfile acc = SipProfile.getProfileFromDbId(app, 2, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(number, acc.username);
		Cursor filters = app.getContentResolver().query(SipManager.FILTER_URI, null, "account=?", new String[] { "2" }, null);
		assertEquals(1, filters.getCount());
		filters.close();
		HomePageActivityTest.reach(new SipPeer("+90530000004" + peerPort % 10, peerPort), "+90" + number);
	}

	@Test
	public void createAccountGetsItsKeyBySms() throws Exception {
		createsTheAccount(CreateAccount.class, "5300000040", 5134);
	}

	@Test
	public void createAccountBackupGetsItsKeyBySms() throws Exception {
		createsTheAccount(CreateAccountBackup_20150126.class, "5300000041", 5135);
	}
}
