package com.normetix.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.nortarex.models.Contact;
import com.normetix.db.FriendOperations;
import com.talratra.R;

import java.util.ArrayList;

/**
 * Lets the user pick the party of a conversation: a friend from the list or a typed number. The
 * choice comes back as Intent.EXTRA_PHONE_NUMBER with RESULT_OK; Back leaves RESULT_CANCELED.
 */
public class PickupSipUri extends ListActivity {
	private ArrayList<Contact> friends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickup_sip_uri);
		FriendOperations fo = new FriendOperations(this);
		fo.open();
		friends = fo.getFriendsAsObject(this);
		fo.close();
		ArrayList<String> names = new ArrayList<String>();
		for (Contact c : friends)
			names.add(c.getName() + "\n" + c.getNumber());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		findViewById(R.id.pickup_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = ((EditText) findViewById(R.id.pickup_number)).getText().toString().trim();
				if (!TextUtils.isEmpty(number))
					pick(number);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		pick(friends.get(position).getNumber());
	}

	private void pick(String number) {
		setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		finish();
	}
}
