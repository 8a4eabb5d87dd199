/*
 * Drives a chat screen for one remote party over the SIP service. It also shows flag buttons for
 * the incoming and outgoing languages, sends dictated speech, reads translated messages aloud, and
 * streams microphone chunks as messages. The party comes from the fragment arguments or a picker
 * activity, passes through setupFrom, and is normalized by checkNumber into remoteFrom. remoteFrom
 * then keys the cursor loader, the read-status update, every send and every call. The SipService
 * binder arrives asynchronously after onAttach, so every send or call path first checks that
 * service is non-null and otherwise does nothing.
 */
package com.normetix.ui.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.RecognizerIntent;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.nortarex.models.ComPacket;
import com.normetix.api.ISipService;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.service.MessageService;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.service.TranslationService;
import com.normetix.ui.PickupSipUri;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Log;
import com.normetix.utils.SmileyParser;
import com.normetix.utils.Variables;
import com.normetix.utils.clipboard.ClipboardWrapper;
import com.normetix.widgets.AccountChooserButton;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the loader callbacks that feed the message cursor to mAdapter, and the click listener
 * that handles the subject and send views.
 */
@SuppressLint("NewApi")
public class MessageFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	// Identifiers for our menu items.
	protected static final int RESULT_SPEECH = 11;
	/**
	 * Request code for the PickupSipUri activity; onActivityResult checks it before any other
	 * code.
	 */
	private static final int PICKUP_SIP_URI = 0;
	/**
	 * Item id of the only context-menu entry, handled in onContextItemSelected.
	 */
	public static final int MENU_COPY = 1;
	/**
	 * Log tag used by every Log call in the fragment except those inside AUD.
	 */
	private static final String THIS_FILE = "ComposeMessage";
	/**
	 * Current conversation partner; after setupFrom it holds the checkNumber form, a full sip URI,
	 * and stays null until a sender is known.
	 */
	private String remoteFrom;
	private EditText bodyInput;
	private TextView fromText;
	private TextView fullFromText;
	private AccountChooserButton accountChooserButton;
	private Button sendButton;
	private MessageAdapter mAdapter;
	private SipNotifications notifications;
	private ClipboardWrapper clipboardManager;

	private Button translateButton;
	private Button flagIn;
	private Button flagOut;
	private ImageButton swapLangBut;
	private Button audBut;

	// Store service
	private ISipService service;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Wraps the raw binder so remote calls such as sendMessage and makeCallWithOptions can
			// be made through the AIDL interface.
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	/**
	 * Activity captured in onActivityCreated, used for contact lookups and the number chooser
	 * dialog.
	 */
	private Context context;
	private OnQuitListener quitListener;

	/**
	 * Lets the host react when the user leaves the picker with no party chosen, so that no empty
	 * conversation stays open.
	 */
	public interface OnQuitListener {
		void onQuit();
	}

	public void setOnQuitListener(OnQuitListener l) {
		quitListener = l;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		context = getActivity();
		ListView lv = getListView();
		// Registers this fragment for long presses so onCreateContextMenu can offer the copy
		// entry.
		lv.setOnCreateContextMenuListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView bodyMessage = (TextView) view.findViewById(R.id.text_view);
				String body = bodyMessage.getText().toString();
				// A translated message shows two texts around a dashed separator line; the part
				// after the first separator (index 1) is handed to TranslationService to be
				// spoken.
				if (body.contains("\n---------------\n")) {
					body = body.split("\n---------------\n")[1];
					TranslationService ts = new TranslationService(getActivity().getApplicationContext());
					ts.convertTextAndSpeech(body);
				}

				// Only conversations whose partner string contains this literal are parsed for
				// phone numbers, which are then offered for calling.
				if (remoteFrom.contains("Servis Mesajı")) {

					ArrayList<String> numbers = new ArrayList<String>();
					ArrayList<String> names = new ArrayList<String>();
					// Splits before each caller's number ("tarihinde +"; the name after it may be a
					// number too), so temp[0] is the text before the first number and the loop
					// starts at 1; numbers already collected are skipped, keeping names and numbers
					// parallel by index.
					String[] temp = body.split("tarihinde \\+");
					for (int i = 1; i < temp.length; i++) {
						// The last segment loses its final character before parsing. For example,
						// "905554445566 - Veli." becomes "905554445566 - Veli", and splitting on
						// the spaced dash gives "+905554445566".
						if (i == temp.length - 1 && !numbers.contains("+" + temp[i].substring(0, temp[i].length() - 1).split("\\s-\\s+")[0])) {
							String num = "+" + temp[i].substring(0, temp[i].length() - 1).split("\\s-\\s+")[0];
							numbers.add(num);
							names.add(ContactsList.getName(num, context));
						} else if (!numbers.contains(("+" + temp[i].split(",")[0]).split("\\s-\\s+")[0])) {
							String num = ("+" + temp[i].split(",")[0]).split("\\s-\\s+")[0];
							numbers.add(num);
							names.add(ContactsList.getName(num, context));
						}
					}
					// The dialog shows the looked-up names, and the chosen index selects the
					// matching number to call.
					createAndShowSingleChooserDialog(context, names.toArray(new String[names.size()]), numbers.toArray(new String[numbers.size()]));

				}
			}
		});

	}

	/**
	 * Builds a plain list dialog; the index `which` is the position in items and is used to index
	 * the parallel numbers array.
	 */
	private void createAndShowSingleChooserDialog(Context context, String[] items, final String[] numbers) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				placeCallWithOption(null, numbers[which]);
			}
		});
		builder.show();
	}

	/**
	 * Does nothing when the service is not bound. Otherwise it normalizes callee with checkNumber
	 * and asks the service to place the call with the given options bundle.
	 */
	private void placeCallWithOption(Bundle b, String callee) {
		// Use instance field for service
		if (service != null) {
			String toCall = checkNumber(callee);
			try {
				service.makeCallWithOptions(toCall, 1, b);

			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Service can't be called to make the call");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmileyParser.init(getActivity());
		notifications = new SipNotifications(getActivity());
		clipboardManager = ClipboardWrapper.getInstance(getActivity());
		// Keeps the soft keyboard hidden when the screen opens, until the user taps the editor.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.compose_message_activity, container, false);
		fullFromText = (TextView) v.findViewById(R.id.subject);
		fromText = (TextView) v.findViewById(R.id.subjectLabel);
		bodyInput = (EditText) v.findViewById(R.id.embedded_text_editor);

		bodyInput.setFocusable(true);

		accountChooserButton = (AccountChooserButton) v.findViewById(R.id.accountChooserButton);
		sendButton = (Button) v.findViewById(R.id.send_button);
		accountChooserButton.setShowExternals(false);

		// The chooser stays hidden but still supplies the account used by sendMessage and the
		// speech and audio senders.
		accountChooserButton.setVisibility(View.INVISIBLE);

		translateButton = (Button) v.findViewById(R.id.translate_but);
		translateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startVoiceTranslate();
			}
		});

		audBut = (Button) v.findViewById(R.id.translate_speaking_button);
		audBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audio();
			}
		});

		flagIn = (Button) v.findViewById(R.id.flagIn);
		// getIdentifier looks up a drawable named after the language code and returns 0 when there
		// is none, which leaves the button without an icon.
		int id = getResources().getIdentifier(OutgoingCallPstn.IN_LANGUAGE, "drawable", getActivity().getApplicationContext().getPackageName());
		flagIn.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		flagIn.setText(" " + OutgoingCallPstn.IN_LANGUAGE.toUpperCase());
		flagIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The array is rebuilt on every click, so the selection marker added below never
				// builds up across openings of the dialog.
				final CharSequence inLanList[] = { "tr", "en", "ru", "fr", "de", "it", "ja", "ko", "pl", "es", "ar", "zh", "pt", "da" };
				String selectedLang = OutgoingCallPstn.IN_LANGUAGE;
				// Mark the currently selected language
				for (int i = 0; i < inLanList.length; i++) {
					if (inLanList[i].equals(selectedLang)) {
						// Appends a marker to the current language's entry; every click handler
						// strips this marker before using the code.
						inLanList[i] = inLanList[i] + " -Seçildi";
					}
				}

				AlertDialog.Builder inLanguage = new AlertDialog.Builder(getActivity());
				inLanguage.setTitle("Gelen mesaj dilini seçin.");

				inLanguage.setItems(inLanList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Updates the shared static IN_LANGUAGE, persists it through
						// StreamService, and refreshes the flag icon and label.
						OutgoingCallPstn.IN_LANGUAGE = inLanList[which].toString().replace(" -Seçildi", "");
						Context ctx = getActivity().getApplicationContext();
						StreamService ss = new StreamService();
						ss.writeInLanguage(ctx, inLanList[which].toString().replace(" -Seçildi", ""));
						int id = getResources().getIdentifier(inLanList[which].toString().replace(" -Seçildi", ""), "drawable", getActivity().getApplicationContext().getPackageName());
						flagIn.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
						flagIn.setText(" " + inLanList[which].toString().replace(" -Seçildi", "").toUpperCase());
					}
				});

				AlertDialog inLanDialog = inLanguage.create();
				inLanDialog.show();
			}
		});

		flagOut = (Button) v.findViewById(R.id.flagOut);
		id = getResources().getIdentifier(OutgoingCallPstn.OUT_LANGUAGE, "drawable", getActivity().getApplicationContext().getPackageName());
		flagOut.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		flagOut.setText(" " + OutgoingCallPstn.OUT_LANGUAGE.toUpperCase());
		flagOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the incoming flag, but it sets OUT_LANGUAGE. That value is appended
				// to sent texts and used as the speech recognizer language.
				final CharSequence inLanList[] = { "tr", "en", "ru", "fr", "de", "it", "ja", "ko", "pl", "es", "ar", "zh", "pt", "da" };
				String selectedLang = OutgoingCallPstn.OUT_LANGUAGE;
				// Mark the currently selected language
				for (int i = 0; i < inLanList.length; i++) {
					if (inLanList[i].equals(selectedLang)) {
						inLanList[i] = inLanList[i] + " -Seçildi";
					}
				}

				AlertDialog.Builder inLanguage = new AlertDialog.Builder(getActivity());
				inLanguage.setTitle("Konuşmak istediğiniz dili seçin.");

				inLanguage.setItems(inLanList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The static is set first because the label and the persisted value below
						// are both read back from it.
						OutgoingCallPstn.OUT_LANGUAGE = inLanList[which].toString().replace(" -Seçildi", "");
						int id = getResources().getIdentifier(inLanList[which].toString().replace(" -Seçildi", ""), "drawable", getActivity().getApplicationContext().getPackageName());
						flagOut.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
						flagOut.setText(" " + OutgoingCallPstn.OUT_LANGUAGE.toUpperCase());
						Context ctx = getActivity().getApplicationContext();
						StreamService ss = new StreamService();
						ss.writeOutLanguage(ctx, OutgoingCallPstn.OUT_LANGUAGE);
					}
				});
				AlertDialog inLanDialog = inLanguage.create();
				inLanDialog.show();
			}
		});

		swapLangBut = (ImageButton) v.findViewById(R.id.swapLangButton);
		swapLangBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context ctx = getActivity().getApplicationContext();
				StreamService ss = new StreamService();
				// Swaps the values persisted by StreamService, not the static fields, then writes
				// both back so the stored values and the statics agree.
				OutgoingCallPstn.IN_LANGUAGE = ss.getOutLanguage(ctx);
				OutgoingCallPstn.OUT_LANGUAGE = ss.getInLanguage(ctx);
				ss.writeInLanguage(ctx, OutgoingCallPstn.IN_LANGUAGE);
				ss.writeOutLanguage(ctx, OutgoingCallPstn.OUT_LANGUAGE);

				int id = getResources().getIdentifier(OutgoingCallPstn.IN_LANGUAGE.replace(" -Seçildi", ""), "drawable", getActivity().getApplicationContext().getPackageName());
				flagIn.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
				flagIn.setText(" " + OutgoingCallPstn.IN_LANGUAGE.replace(" -Seçildi", "").toUpperCase());

				id = getResources().getIdentifier(OutgoingCallPstn.OUT_LANGUAGE.replace(" -Seçildi", ""), "drawable", getActivity().getApplicationContext().getPackageName());
				flagOut.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
				flagOut.setText(" " + OutgoingCallPstn.OUT_LANGUAGE.replace(" -Seçildi", "").toUpperCase());
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Removes the list divider between message rows.
		getListView().setDivider(null);

		// Call listener
		fromText.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		// Query adapter
		mAdapter = new MessageAdapter(getActivity(), null);
		getListView().setAdapter(mAdapter);

		String from;
		String fullFrom;
		from = getArguments().getString("sender");
		fullFrom = getArguments().getString("full_sender");
		// When no separate full sender is given, the short sender is also used for the contact
		// lookup and the label.
		if (fullFrom == null) {
			fullFrom = from;
		}

		setupFrom(from, fullFrom);

		// No remote party yet, ask the user to pick one
		if (remoteFrom == null) {
			chooseSipUri();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Binding is asynchronous, so service stays null for a while after attach and any send
		// attempted before then is dropped.
		getActivity().bindService(new Intent(getActivity(), SipService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		// Unbinding may throw if the bind never completed; that is ignored so detaching always
		// finishes.
		try {
			getActivity().unbindService(connection);
		} catch (Exception e) {
			// Just ignore that
		}
		service = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		Log.d(THIS_FILE, "Resume compose message act");
		super.onResume();
		// Tells notifications which conversation is on screen; onPause clears it with null.
		notifications.setViewingMessageFrom(remoteFrom);
	}

	@Override
	public void onPause() {
		super.onPause();
		notifications.setViewingMessageFrom(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(THIS_FILE, "On activity result");
		if (requestCode == PICKUP_SIP_URI) {

			// A successful pick replaces the partner; a cancel keeps whatever partner was already
			// set.
			if (resultCode == Activity.RESULT_OK) {
				String from = data.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				setupFrom(from, from);
			}
			// If there is still no partner after the picker returns, the host is asked to quit;
			// otherwise the thread is loaded.
			if (TextUtils.isEmpty(remoteFrom)) {
				if (quitListener != null) {
					quitListener.onQuit();
				}
			} else {
				loadMessageContent();
			}
		} else {

			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case RESULT_SPEECH:
				if (data != null) {
					// Send the recognized text
					ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Only the first recognition result is used, and it is sent with the "message"
					// prefix.
					optimizeAndSendSpeechToText(text, "message");

				}
				break;
			}
		}
	}

	private void loadMessageContent() {
		// Loader id 0 is restarted so onCreateLoader builds a new query from the current
		// remoteFrom; the bundle itself is not read there.
		getLoaderManager().restartLoader(0, getArguments(), this);

		// Do this to make sure we associate read status;
		String from = getArguments().getString("sender");
		getArguments().getString("receiver");

		// A bare sender is widened to match stored senders. For example, "905551112233" becomes
		// "sip:905551112233@" followed by SERVER_URL.
		if (from != null) {
			if (!from.contains("sip")) {
				from = "sip:" + from + "@" + Variables.SERVER_URL;
			}
		}

		if (!TextUtils.isEmpty(from)) {
			ContentValues args = new ContentValues();
			args.put("read", true);
			// Marks every message from that sender as read.
			getActivity().getContentResolver().update(SipMessage.MESSAGE_URI, args, "sender=?", new String[] { from });
		}

	}

	/**
	 * Create argument bundle for current arguments to this activity
	 */
	public static Bundle getArguments(String from, String fromFull) {
		// With a null sender the bundle stays empty, so onViewCreated finds no partner and opens
		// the picker.
		Bundle bundle = new Bundle();

		if (from != null) {
			bundle.putString("sender", from);
			bundle.putString("full_sender", fromFull);
		}
		return bundle;
	}

	/**
	 * For a non-null, new sender it sets remoteFrom, labels the header with the contact name or
	 * the simplified URI, reloads the thread and updates notifications. The sender is always
	 * normalized through checkNumber at the end.
	 */
	private void setupFrom(String from, String fullFrom) {
		System.out.println("ggggggg " + from + " " + fullFrom + " " + remoteFrom);
		if (from != null) {
			if (remoteFrom != from) {
				remoteFrom = from;
				CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getActivity(), fullFrom);
				if (callerInfo != null && callerInfo.contactExists) {
					fullFromText.setText(callerInfo.name);
				} else {
					fullFromText.setText(SipUri.getDisplayedSimpleContact(fullFrom));
				}

				// Update message list
				loadMessageContent();
				notifications.setViewingMessageFrom(remoteFrom);
			}

			// Normalization runs even when the sender is unchanged, so remoteFrom always ends up
			// as a full sip URI.
			remoteFrom = checkNumber(remoteFrom);
		}

	}

	private void chooseSipUri() {
		// The result comes back in onActivityResult under PICKUP_SIP_URI.
		Intent pickupIntent = new Intent(getActivity(), PickupSipUri.class);
		startActivityForResult(pickupIntent, PICKUP_SIP_URI);
	}

	private void sendMessage() {
		if (service != null) {
			SipProfile acc = accountChooserButton.getSelectedAccount();
			// Sending needs both a bound service and a selected account with a valid id; otherwise
			// the text stays in the editor.
			if (acc != null && acc.id != SipProfile.INVALID_ID) {
				try {
					String textToSend = bodyInput.getText().toString();
					if (!TextUtils.isEmpty(textToSend)) {
						// Tags the text with the outgoing language. For example, "Hello" with
						// OUT_LANGUAGE "en" is sent as "Hello%%%language@@@en". Empty text is
						// never sent.
						service.sendMessage(textToSend + "%%%language@@@" + OutgoingCallPstn.OUT_LANGUAGE, remoteFrom, (int) acc.id);
						// The editor is cleared only after sendMessage returns; on a
						// RemoteException the text is kept.
						bodyInput.getText().clear();
					}
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Not able to send message");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Routes clicks by view id: the subject view reopens the picker, and the send button sends
		// the typed text.
		int clickedId = v.getId();
		if (clickedId == R.id.subject) {
			chooseSipUri();
		} else if (clickedId == R.id.send_button) {
			sendMessage();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The thread URI ends with remoteFrom as an encoded path segment, so the query follows
		// whichever partner is current when the loader is created.
		Uri.Builder toLoadUriBuilder = SipMessage.THREAD_ID_URI_BASE.buildUpon().appendEncodedPath(remoteFrom);

		// This is called when a new Loader needs to be created. This
		// sample only has one Loader, so we don't care about the ID.
		return new CursorLoader(getActivity(),
				toLoadUriBuilder.build(), null, // Everything.
				null, null, // no where clause
				"date ASC"); // Sortby date
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hands the new cursor to the adapter; the loader keeps ownership of the old one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getResources().getBoolean(R.bool.menu_in_bar)) {

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// One copy entry is offered for every long-pressed row.
		menu.add(0, MENU_COPY, 0, R.string.copy_message_text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter item at the pressed position is a cursor placed on that row, and SipMessage
		// reads its fields from it.
		Cursor c = (Cursor) mAdapter.getItem(info.position);
		if (c != null) {
			final SipMessage msg = new SipMessage(c);
			switch (item.getItemId()) {
			case MENU_COPY: {
				// Copies the message text (a stored packet's body), passing the sender's display name
				// as the clip label.
				clipboardManager.setText(msg.getDisplayName(), msg.getBody().startsWith("{") ? new ComPacket(msg.getBody()).body : msg.getBody());
				break;
			}
			}
		}

		// Always defers to the superclass, even after handling the copy, so the method's return
		// value comes from the default handling.
		return super.onContextItemSelected(item);
	}

	private void startVoiceTranslate() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Recognizes speech in the outgoing language; the result arrives in onActivityResult under
		// RESULT_SPEECH.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, OutgoingCallPstn.OUT_LANGUAGE);
		try {
			// If no recognizer activity is installed, the exception is swallowed and nothing
			// happens.
			startActivityForResult(intent, RESULT_SPEECH);
		} catch (ActivityNotFoundException a) {
		}
	}

	private void optimizeAndSendSpeechToText(ArrayList<String> text, String ident) {
		String translateSystemIdent = null;
		// The prefix depends on ident; this fragment only passes "message". The prefix is glued
		// directly in front of the recognized text.
		if (ident.equals("message")) {
			translateSystemIdent = "NortaRexTextToSpeech%%%";
		} else if (ident.equals("speaking")) {
			translateSystemIdent = "AnadoluCellranslateSpeaking%%%";
		}
		// Recognizer results are ordered best first, so index 0 is the top match.
		String retrievedText = text.get(0);
		System.out.println(retrievedText);

		// Sipte bunu gönder.
		if (service != null) {
			SipProfile acc = accountChooserButton.getSelectedAccount();
			if (acc != null) {
				try {
					service.sendMessage(translateSystemIdent + retrievedText, remoteFrom, (int) acc.id);
					System.out.println(remoteFrom);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Strips any scheme and host, adds a country code, then rebuilds a sip URI. For example, with
	 * CURRENT_COUNTRY_CODE "90", "sip:05321234567@h" becomes "sip:+905321234567@" followed by
	 * SERVER_URL.
	 */
	public String checkNumber(String toCall) {
		String ip = null;
		String protocol = null;
		// Takes the user part between the first colon and the at sign, and drops any parentheses.
		if (toCall.contains("@")) {
			ip = toCall.split("@")[1];
			protocol = toCall.split(":")[0];
			toCall = toCall.split(":")[1].split("@")[0];
			toCall = toCall.replace("(", "");
			toCall = toCall.replace(")", "");
		}

		String mcc = OutgoingCallPstn.CURRENT_COUNTRY_CODE;

		// Inputs shorter than three characters are blanked; the length check also guarantees the
		// three-character substring below is in range.
		if (toCall.length() < 3) {
			toCall = "";

		} else if ("90".equals(mcc)) {
			// Neither "+90" nor any "+" prefix: add the Turkish country code
			if (!toCall.substring(0, 3).equals("+90") && !toCall.substring(0, 1).equals("+")) {
				if (toCall.substring(0, 1).equals("0")) {

					// A leading trunk zero takes only "+9", so "05321234567" becomes
					// "+905321234567".
					toCall = "+9" + toCall;
				} else {
					toCall = "+90" + toCall;
				}
			}
		} else if (mcc != null && !toCall.substring(0, 1).equals("+")) {
			// For other country codes, any number without a plus gets "+" and the code. For
			// example, code "49" with "1701234" gives "+491701234".
			toCall = "+" + mcc + toCall;
		}

		if (toCall.contains("@")) {
			toCall = protocol + ":" + toCall + "@" + ip;

		} else {
			// Wraps the number as a user part on SERVER_URL.
			toCall = "sip:" + toCall + "@" + Variables.SERVER_URL;

		}
		return toCall;
	}

	private void audio() {
		AUD au = new AUD();
		MessageService messageService = new MessageService();
		au.loopback(messageService);
	}

	/**
	 * Records from the microphone on one thread and sends the recorded chunks as text messages on
	 * another, passing them through bufferQueue.
	 */
	public class AUD {

		/**
		 * Sample rate in Hz used for both the buffer size query and the recorder.
		 */
		private int freq = 8000;
		private AudioRecord audioRecord = null;
		private Thread Rthread = null;
		private Thread Sthread = null;
		private AudioManager audioManager = null;
		byte[] buffer = new byte[freq];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		/**
		 * Holds recorded chunks as strings between the recording thread and the sending thread,
		 * first in, first out.
		 */
		private Queue<String> bufferQueue = new ConcurrentLinkedQueue<String>();

		protected void Start() {
		}

		protected void loopback(MessageService messageService) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Asks for the smallest buffer the device allows at 8000 Hz mono 16-bit; every read
			// fills exactly this many bytes.
			final int bufferSize = AudioRecord.getMinBufferSize(freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_DEFAULT, bufferSize);

			final byte[] buffer = new byte[bufferSize];

			audioRecord.startRecording();

			// Records 50 buffers and queues them as "_"-separated byte strings
			Rthread = new Thread(new Runnable() {
				public void run() {
					int i = 0;
					while (true) {
						i += 1;
						try {

							// Each read blocks until the buffer is filled or the recorder returns
							// a shorter count.
							audioRecord.read(buffer, 0, bufferSize);
							if (service != null) {
								accountChooserButton.getSelectedAccount();

								String tem = "";
								// Encodes each signed byte as a decimal number followed by an
								// underscore. For example, bytes 3 and -1 give "3_-1_". Chunks are
								// only queued while the service is bound.
								for (int j = 0; j < buffer.length; j++) {
									tem += buffer[j] + "_";
								}

								System.out.println("++");
								bufferQueue.add(tem);
							}
						} catch (Throwable t) {
							Log.e("Error", "Read write failed");
							t.printStackTrace();
						}
						// Stops after 50 reads, whether or not those reads queued anything.
						if (i == 50)
							break;
					}
					audioRecord.stop();
					audioRecord.release();
				}
			});
			Rthread.start();

			// Waits for some queued buffers, then sends them as messages until the queue is empty
			Sthread = new Thread(new Runnable() {
				public void run() {

					// Polls every 100 ms until at least ten chunks are queued, which gives the
					// sender a head start on the recorder.
					while (bufferQueue.size() < 10) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					int i = 0;
					while (true) {
						i += 1;
						try {

							// The two 150 ms sleeps space the sends about 300 ms apart.
							Thread.sleep(150);
							if (service != null) {
								System.out.println("-");
								SipProfile acc = accountChooserButton.getSelectedAccount();

								// Frames each chunk between delimiter markers and appends the
								// running counter i as a sequence number.
								service.sendMessage("SesSesSes@@@@@" + bufferQueue.poll() + "@@@@@" + i, remoteFrom, (int) acc.id);
							}

							Thread.sleep(150);
						} catch (Throwable t) {
							Log.e("Error", "Read write failed");
							t.printStackTrace();
						}
						// Stops as soon as the queue is empty, even if the recording thread could
						// still add more chunks later.
						if (bufferQueue.size() == 0)
							break;
					}
					System.out.println("send finish");
				}
			});

			Sthread.start();

		}
	}
}
