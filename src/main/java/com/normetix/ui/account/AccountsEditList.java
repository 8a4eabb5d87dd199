package com.normetix.ui.account;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.normetix.wizards.BasePrefsWizard;

import java.util.ArrayList;

/**
 * The SIP accounts, one row each (display name); a tap opens the account in BasePrefsWizard.
 */
public class AccountsEditList extends ListActivity {

	private ArrayList<SipProfile> accounts = new ArrayList<SipProfile>();

	// Reloaded on every return, so an edited name shows at once.
	@Override
	protected void onResume() {
		super.onResume();
		accounts.clear();
		ArrayList<String> names = new ArrayList<String>();
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				SipProfile account = new SipProfile(c);
				accounts.add(account);
				names.add(account.display_name);
			}
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, BasePrefsWizard.class);
		intent.putExtra("wizard", accounts.get(position).wizard);
		intent.putExtra("id", accounts.get(position).id);
		startActivity(intent);
	}
}
