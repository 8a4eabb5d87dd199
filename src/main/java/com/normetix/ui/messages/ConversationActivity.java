package com.normetix.ui.messages;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts MessageFragment for the party given by the extras "sender" and "full_sender" (none: the
 * fragment asks for one); ends when the fragment quits.
 */
public class ConversationActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MessageFragment fragment = (MessageFragment) getSupportFragmentManager().findFragmentByTag("conversation");
		if (fragment == null) {
			fragment = new MessageFragment();
			fragment.setArguments(MessageFragment.getArguments(getIntent().getStringExtra("sender"), getIntent().getStringExtra("full_sender")));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "conversation").commit();
		}
		fragment.setOnQuitListener(new MessageFragment.OnQuitListener() {
			@Override
			public void onQuit() {
				finish();
			}
		});
	}
}
