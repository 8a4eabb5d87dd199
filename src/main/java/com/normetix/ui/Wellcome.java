package com.normetix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortarex.account.AccountRequestActivity;
import com.talratra.R;

/**
 * First-run screen, shown while no SIP account exists: a short text and a button that leads to
 * the account request screen.
 */
public class Wellcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellcome);
		findViewById(R.id.wellcome_start_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Wellcome.this, AccountRequestActivity.class);
				intent.putExtra("id", -1L);
				startActivity(intent);
				finish();
			}
		});
	}
}
