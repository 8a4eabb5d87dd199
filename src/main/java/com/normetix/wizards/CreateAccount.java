/*
 * Registers the phone's own number as a SIP account, confirmed by an SMS code. onCreate maps the
 * SIM's country ISO to a dialing code through assets/mcc.xml, prefills the number and stores the
 * code and SIM serial. On save, with a connected network and a non-empty number, the click handler
 * fills the shared SipProfile, makes a random key, texts it to the entered number and starts a
 * polling thread. The thread checks OutgoingCallPstn.RECEIVED_MESSAGE for the key once a second.
 * On a match it inserts the account, a filter and SIP preferences, then finishes with RESULT_OK;
 * after 25 tries it shows a retry warning instead.
 */
package com.normetix.wizards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.DBProvider;
import com.normetix.models.Filter;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CreateAccount extends Activity {
	/**
	 * Loaded in onCreate from the "id" extra; buildAccount overwrites its fields and saveAndFinish
	 * inserts it as a new row and stores the returned id.
	 */
	protected SipProfile account = null;

	// UI widgets
	private EditText number;
	private Button saveButton;
	private TextView label;
	private Context context = null;
	private Intent intentHome = null;
	/**
	 * Dialing code read from mcc.xml, null when no tag matches the SIM ISO; prefixed with "+" in
	 * the label, the SIP identity and the stored own number.
	 */
	private String mcc = null;
	/**
	 * Set by generateKey, sent by SMS and searched for by isValidAuthenticator, so it must be
	 * generated before polling starts.
	 */
	private String authKey = null;
	private boolean authenticator = false;
	/**
	 * Expected as "host:port"; buildAccount takes the part before ':' as the identity host and
	 * uses the whole value as the registrar.
	 */
	private String serverAddress = Variables.SERVER_URL;

	private static final String THIS_FILE = "Base Prefs wizard";
	private WizardIface wizard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		// Falls back to SipProfile.INVALID_ID when the intent carries no "id" extra.
		long accountId = getIntent().getLongExtra("id", SipProfile.INVALID_ID);
		account = SipProfile.getProfileFromDbId(this, accountId,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_create_page);
		number = (EditText) findViewById(R.id.numberField);
		saveButton = (Button) findViewById(R.id.saveButton);
		label = (TextView) findViewById(R.id.countryCode);
		intentHome = new Intent(this, HomePageActivity.class);

		number.setTextColor(Color.BLACK);
		label.setTextColor(Color.BLACK);
		saveButton.setTextColor(Color.BLACK);

		// getting country code
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getSimCountryIso returns a two-letter code; the parser compares tag names to it ignoring
		// case.
		mcc = getCountryCodeFromXML(tm.getSimCountryIso());
		label.setText("+" + mcc);

		// Strips the "+code" prefix, e.g. "+905321234567" with mcc "90" leaves "5321234567".
		if (tm.getLine1Number() != null)
			number.setText(tm.getLine1Number().replace("+" + mcc, ""));

		String simId = tm.getSimSerialNumber();
		// The configuration store is opened before writing and closed right after.
		ConfigurationsOperations co = new ConfigurationsOperations(this);
		co.open();
		co.setConfiguration("MCC_NUMBER", mcc);
		co.setConfiguration("SIMID", simId);
		co.close();

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo ni = connectivityService.getActiveNetworkInfo();
				// Verification is attempted only with an active, connected network.
				if (ni != null && ni.isConnected()) {
					if (isValidNumber()) {
						System.out.println(ContactsList.getACFriends(CreateAccount.this)
								.size() + " --------");

						// Order matters: the profile is filled before saveAndFinish reads it, and
						// the key exists before it is texted and polled for.
						buildAccount();
						generateKey();
						sendPrivateKeyWS(number.getText().toString()

						);

						showProgressDialog();

					} else
						showMessage("Dikkat!",
								"Lütfen geçerli bir numara girin.");
				} else
					showMessage("Dikkat", "İnternet bağlantısı yok.");
			}
		});
	}

	protected boolean isValidNumber() {
		boolean value = true;
		// An empty field fails; otherwise the field is rewritten with its leading zero removed, so
		// every later read sees the shortened number.
		if (number.getText().toString().equals("")) // hiç boşmu?
			value = false;
		else
			number.setText(checkNumber(number.getText().toString()));
		return value;
	}

	private String checkNumber(String number) {
		String number_ = number;
		// Removes only one leading zero, e.g. "05321234567" becomes "5321234567"; the caller has
		// already rejected an empty string.
		if (number.substring(0, 1).equals("0"))
			number_ = number.substring(1);
		return number_;
	}

	protected void buildAccount() {
		account.display_name = "";
		// For "host:5060", serverParts[0] is "host", giving an identity like "<sip:" + encoded
		// "+905321234567" + "@host>".
		String[] serverParts = serverAddress.split(":");
		account.acc_id = "<sip:" + SipUri.encodeUser("+" + mcc
				+ number.getText().toString().trim()) + "@"
				+ serverParts[0].trim() + ">";
		String regUri = "sip:" + serverAddress;
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.username = number.getText().toString().trim();
		account.data = "aa";

		account.scheme = SipProfile.CRED_SCHEME_DIGEST;
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		account.transport = SipProfile.TRANSPORT_UDP;
		account.wizard = "1";
		// Replaces the empty display name set at the top of this method.
		account.display_name = "+" + mcc + number.getText().toString();
		account.mwi_enabled = false;
		AppDefault ad = new AppDefault(context);
		ad.setMyNumber("+" + mcc + number.getText().toString());
	}

	/**
	 * Runs on the polling thread after the SMS key has been matched.
	 */
	private void saveAndFinish() {
		Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI,
				account.getDbContentValues());

		// The id is the last segment of the returned URI; saveFilter needs it to bind the filter
		// to this account.
		account.id = ContentUris.parseId(uri);
		checkAccountId();
		saveFilter();
		// Asks the SIP service to restart so the newly inserted account is picked up.
		Intent intent = new Intent(SipManager.ACTION_SIP_REQUEST_RESTART);
		sendBroadcast(intent);
		// Set default configuration preferences
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_3G_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_3G_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_GPRS_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_GPRS_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_EDGE_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.USE_EDGE_OUT, true);

		// STUN is switched off but the server address is still stored for later use.
		String stun_server = "stun.ekiga.net:3478";
		SipConfigManager.setPreferenceBooleanValue(this,
				SipConfigManager.ENABLE_STUN, false);
		SipConfigManager.setPreferenceStringValue(this,
				SipConfigManager.STUN_SERVER, stun_server);
		SipConfigManager.setPreferenceIntegerValue(this,
				SipConfigManager.DTMF_MODE, 3);
		SipConfigManager.setPreferenceIntegerValue(this,
				SipConfigManager.USE_SRTP, 2);

	}

	private void checkAccountId() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();
		String simId = tm.getSimSerialNumber();

		WsConnector wsc = new WsConnector();
		// Reports the SIP user name with the device IMEI and SIM serial to the web service, then
		// sets the user's status to "1".
		wsc.isUserDefined(account.getSipUserName(), IMEI, simId);

		WsConnector wscStatus = new WsConnector();
		wscStatus.setStatus(account.getSipUserName(), "1");
	}

	private void saveFilter() {
		Filter filter = new Filter();
		// Ties the filter to the account row just inserted.
		filter.account = (int) account.id;
		filter.action = 3;

		Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
		repr.type = 6;
		repr.fieldContent = "";
		filter.setMatcherRepresentation(repr);

		// With action fixed at 3 this branch always runs, so the replace pattern is empty.
		if (filter.action != 2 && filter.action != 4) {
			filter.replacePattern = "";
		}

		// Priority becomes the number of filters this account already has, e.g. none gives 0, so
		// the new filter ranks after existing ones; a null cursor leaves it at 0.
		Cursor currentCursor = getContentResolver().query(
				SipManager.FILTER_URI, new String[] { "_id" },
				Filter.FIELD_ACCOUNT + "=?",
				new String[] { filter.account.toString() }, null);
		filter.priority = 0;
		if (currentCursor != null) {
			// Set priority to the current count
			filter.priority = currentCursor.getCount();
			currentCursor.close();
		}

		getContentResolver()
				.insert(SipManager.FILTER_URI, filter.getDbContentValues());

	}

	@Override
	public void onBackPressed() {
		showMessage("Dikkat", "Öncelikle bir hesap oluşturun.");
	}

	/**
	 * The single button's listener is empty; pressing it just closes the dialog.
	 */
	public void showMessage(String title, String message) {
		AlertDialog noWayAlert = new AlertDialog.Builder(this).create();
		noWayAlert.setTitle(title);
		noWayAlert.setMessage(message);
		noWayAlert.setButton("Kapat",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		noWayAlert.show();
	}

	/**
	 * Walks the start tags of assets/mcc.xml until one's name equals the ISO code ignoring case,
	 * then returns the text of the next event. Returns null when nothing matches or on a parse or
	 * I/O error; the stream is closed in finally either way.
	 */
	private String getCountryCodeFromXML(String countryISO) {
		String mcc = null;
		XmlPullParserFactory pullParserFactory;
		InputStream in_s = null;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setValidating(false);
			XmlPullParser parser = pullParserFactory.newPullParser();

			in_s = getApplicationContext().getAssets().open(
					"mcc.xml");
			parser.setInput(in_s, null);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagname = "";

				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagname = parser.getName();
					if (tagname.equalsIgnoreCase(countryISO)) {
						eventType = parser.next();
						mcc = parser.getText();
						return mcc;
					}
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in_s != null)
					in_s.close();
			} catch (IOException e) {
			}
		}
		return mcc;

	}

	/**
	 * True only when the latest message stored in OutgoingCallPstn's static field contains the
	 * generated key.
	 */
	private boolean isValidAuthenticator() {
		String receivedMessage = OutgoingCallPstn.RECEIVED_MESSAGE;
		if (receivedMessage != null && receivedMessage.contains(authKey))
			return true;
		return false;
	}

	private void showProgressDialog() {

		// Created on the UI thread, so messages sent from the worker are handled there and can
		// show the dialog.
		final Handler diaHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				showMessage("Dikkat!",
						"Lütfen girdiğiniz numarayı kontrol ederek tekrar deneyiniz.");
			}
		};
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Doğrulanıyor...");
		dialog.setCancelable(false);
		dialog.show();
		AlertDialog noWayAlert = new AlertDialog.Builder(this).create();
		noWayAlert.setTitle("Dikkat!");
		noWayAlert
				.setMessage("Lütfen girdiğiniz numarayı kontrol ederek tekrar deneyiniz.");
		noWayAlert.setButton("Kapat",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		new Thread(new Runnable() {
			public void run() {
				// Poll once a second for the received key, giving up after 25 tries
				int counter = 0;
				// Each pass checks for the key before sleeping, so a match already present ends
				// the loop at once.
				while (true) {
					if (isValidAuthenticator())
						break;

					try {
						Thread.sleep(1000);
						counter++;
					} catch (InterruptedException e) {
						e.printStackTrace();

					}
					// The counter grows only after an uninterrupted sleep, so giving up takes 25
					// completed one-second waits, about 25 seconds.
					if (counter >= 25) {
						dialog.dismiss();
						authenticator = false;
						diaHandler.sendEmptyMessage(0);
						return;

					}
				}
				// Success path: persist account, filter and preferences, then close the dialog and
				// return the caller's intent with RESULT_OK.
				saveAndFinish();
				dialog.dismiss();
				authenticator = true;
				Intent intentf = getIntent();
				setResult(RESULT_OK, intentf);
				finish();

			};
		}).start();
	}

	private void showDiaMessageWithThread(String title, String message) {
		final AlertDialog noWayAlert = new AlertDialog.Builder(this).create();
		noWayAlert.setTitle(title);
		noWayAlert.setMessage(message);

		noWayAlert.setButton("Kapat",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		new Thread(new Runnable() {
			public void run() {
				noWayAlert.show();
			}
		}).start();
	}

	/**
	 * Five symbols drawn by SecureRandom from 36 characters give 36^5 = 60,466,176 possible keys.
	 */
	private void generateKey() {
		char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		int keyLength = 5;

		Random rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(keyLength);
		for (int i = 0; i < keyLength; i++)
			sb.append(chars[rnd.nextInt(chars.length)]);
		authKey = sb.toString();
	}

	private void sendPrivateKeyWS(String phoneNumber) {
		// Adds a leading zero if missing, e.g. "5321234567" becomes "05321234567", restoring the
		// digit isValidNumber removed.
		if (!phoneNumber.substring(0, 1).equals("0"))
			phoneNumber = "0" + phoneNumber;
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, "Talratra Sms: " + authKey, null, null);
	}

	/**
	 * Switches serverAddress to a LAN address when the Wi-Fi IP, read as an int, equals a fixed
	 * value; it affects the profile only if run before buildAccount.
	 */
	private void checkOratechOffice() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration conf = wifi.getConfiguredNetworks().get(0);
		System.out.println("tttttt" + wifi.getConnectionInfo().getIpAddress());

		if (wifi.getConnectionInfo().getIpAddress() == 1895999680)
			serverAddress = "192.168.1.106:5060";
	}

	/**
	 * Shows a progress dialog before the background step, which returns null at once; the dialog
	 * is dismissed three seconds after completion.
	 */
	class BackgroundProgress extends AsyncTask<Object, Void, String> {
		Context context = null;
		ProgressDialog dialog = null;

		public BackgroundProgress(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(context);
			dialog.setMessage("Doğrulanıyor...");
			dialog.show();

		}

		@Override
		protected String doInBackground(Object... params) {

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Created in onPostExecute on the main thread, so the delayed dismissal runs there
			// 3000 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			}, 3000);

		}

	}
}
