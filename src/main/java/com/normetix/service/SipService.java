package com.normetix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.nortarex.message.PortalDataFetcher;
import com.nortarex.message.QueueDelegate;
import com.nortarex.models.ComPacket;
import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.pjsip.PjSipService;
import com.normetix.utils.OfflineChecker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SIP background service: runs the stack with the accounts of SipProfile.ACCOUNT_URI, sends
 * messages and calls for the screens (ISipService) and stores what arrives.
 */
public class SipService extends Service {
	private static final String ACTION_OUTGOING_UNREGISTER = "com.normetix.service.ACTION_OUTGOING_UNREGISTER";

	public static class SameThreadException extends Exception {
		private static final long serialVersionUID = 1L;

		public SameThreadException() {
			super("Should be run from the SIP service's worker thread");
		}
	}

	public SipNotifications notificationManager;
	private PjSipService pjService;
	// network and stack work runs here, one job at a time
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean networkLost;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_OUTGOING_UNREGISTER.equals(action)) {
				executor.execute(new Runnable() {
					public void run() {
						pjService.sipStop();
					}
				});
				stopSelf();
			} else if (SipManager.ACTION_SIP_REQUEST_RESTART.equals(action)) {
				restartSip();
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (ni == null || !ni.isConnected()) {
					networkLost = true;
				} else if (networkLost) {
					networkLost = false;
					restartSip();
				}
			}
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void sendMessage(String body, final String to, final long accountId) {
			final String message = storeOutgoing(body, to);
			executor.execute(new Runnable() {
				public void run() {
					try {
						pjService.sendMessage(to, message, accountId);
					} catch (SameThreadException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void makeCall(String callee, int accountId) {
			makeCallWithOptions(callee, accountId, null);
		}

		@Override
		public void makeCallWithOptions(final String callee, final int accountId, Bundle options) {
			// the stack signals calls only (no media), so opt_call_video changes nothing
			executor.execute(new Runnable() {
				public void run() {
					pjService.makeCall(callee, accountId);
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = new SipNotifications(this);
		pjService = new PjSipService(this);
		IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_REQUEST_RESTART);
		filter.addAction(ACTION_OUTGOING_UNREGISTER);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		restartSip();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		executor.execute(new Runnable() {
			public void run() {
				pjService.sipStop();
			}
		});
		executor.shutdown();
		super.onDestroy();
	}

	/** (Re)starts the stack and registers every account of SipProfile.ACCOUNT_URI. */
	private void restartSip() {
		executor.execute(new Runnable() {
			public void run() {
				pjService.sipStop();
				if (!pjService.sipStart()) {
					return;
				}
				Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
						null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						pjService.addAccount(new SipProfile(c));
					}
					c.close();
				}
			}
		});
	}

	/** An account got registered: resend the queue, fetch what came while offline. */
	public void onAccountRegistered() {
		executor.execute(new Runnable() {
			public void run() {
				QueueDelegate.start(SipService.this, binder);
				OfflineChecker checker = new OfflineChecker(SipService.this, SipService.this);
				checker.checkOfflineMessages(pjService);
				checker.checkMissedCalls();
			}
		});
	}

	// a new text or voicetext packet (id -1) is stored as sent first, which gives it its id; of the
	// plain bodies, the conversation view's typed (language-tagged) and dictated texts are stored as sent
	private String storeOutgoing(String body, String to) {
		if (!body.startsWith("{")) {
			if (body.contains("%%%language@@@") || body.startsWith("NortaRexTextToSpeech%%%")) {
				new PortalDataFetcher(this).insertSentMessage(SipUri.getDisplayedSimpleContact(to), body);
			}
			return body;
		}
		ComPacket packet = new ComPacket(body);
		if (packet.id != -1 || !(packet.type.equals("text") || packet.type.equals("voicetext"))) {
			return body;
		}
		new PortalDataFetcher(this).insertMessage(SipUri.getDisplayedSimpleContact(to), packet);
		return packet.toString();
	}
}
