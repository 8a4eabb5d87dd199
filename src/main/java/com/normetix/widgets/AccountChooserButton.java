package com.normetix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.normetix.api.SipProfile;
import com.talratra.R;

import java.util.ArrayList;

/**
 * Shows the SIP account that messages and calls go out with; a tap lists the accounts (and, when
 * externals are shown, the phone's own line, which is no SIP account) to choose another.
 */
public class AccountChooserButton extends Button implements View.OnClickListener {
	private ArrayList<SipProfile> accounts;
	private SipProfile account;
	private boolean showExternals = true;

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		loadAccounts();
		setAccount(accounts.isEmpty() ? null : accounts.get(0));
	}

	public void setShowExternals(boolean show) {
		showExternals = show;
	}

	public SipProfile getSelectedAccount() {
		return account;
	}

	private void setAccount(SipProfile acc) {
		account = acc;
		setText(acc == null ? getContext().getString(R.string.account_chooser_phone_line) : acc.display_name);
	}

	private void loadAccounts() {
		accounts = new ArrayList<SipProfile>();
		Cursor c = getContext().getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				accounts.add(new SipProfile(c));
			c.close();
		}
	}

	@Override
	public void onClick(View v) {
		loadAccounts();
		ArrayList<String> names = new ArrayList<String>();
		for (SipProfile acc : accounts)
			names.add(acc.display_name);
		if (showExternals)
			names.add(getContext().getString(R.string.account_chooser_phone_line));
		new AlertDialog.Builder(getContext()).setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setAccount(which < accounts.size() ? accounts.get(which) : null);
			}
		}).show();
	}
}
