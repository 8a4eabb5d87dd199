package com.normetix.wizards;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.talratra.R;

/**
 * Account editor. Extras: "id" (long, -1 = new account) and "wizard" (the account wizard id,
 * stored with the account). Edits display name, user name, password and server (host[:port]),
 * saves to the account provider and asks the SIP service to reload its accounts.
 */
public class BasePrefsWizard extends Activity {

	private SipProfile account;
	private long accountId;
	private EditText displayName;
	private EditText username;
	private EditText password;
	private EditText server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_prefs_wizard);
		accountId = getIntent().getLongExtra("id", SipProfile.INVALID_ID);
		account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
		displayName = (EditText) findViewById(R.id.wizard_display_name);
		username = (EditText) findViewById(R.id.wizard_username);
		password = (EditText) findViewById(R.id.wizard_password);
		server = (EditText) findViewById(R.id.wizard_server);
		displayName.setText(account.display_name);
		username.setText(account.username);
		password.setText(account.data);
		if (account.reg_uri != null) {
			// reg_uri is "sip:host[:port]" or "sips:host[:port]"
			server.setText(account.reg_uri.substring(account.reg_uri.indexOf(':') + 1));
		}
		findViewById(R.id.wizard_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});
	}

	private void saveAccount() {
		String scheme = (account.reg_uri != null && account.reg_uri.startsWith("sips:")) ? "sips:" : "sip:";
		String host = server.getText().toString().trim();
		account.display_name = displayName.getText().toString().trim();
		account.username = username.getText().toString().trim();
		account.data = password.getText().toString();
		account.reg_uri = scheme + host;
		account.proxies = new String[] { account.reg_uri };
		account.acc_id = "<" + scheme + SipUri.encodeUser(account.username) + "@" + host.split(":")[0] + ">";
		account.realm = "*";
		account.scheme = SipProfile.CRED_SCHEME_DIGEST;
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		if (getIntent().getStringExtra("wizard") != null) {
			account.wizard = getIntent().getStringExtra("wizard");
		}
		if (accountId < 0) {
			Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			account.id = ContentUris.parseId(uri);
		} else {
			getContentResolver().update(SipProfile.ACCOUNT_URI, account.getDbContentValues(), "id=?",
					new String[] { String.valueOf(accountId) });
		}
		sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		setResult(RESULT_OK);
		finish();
	}
}
