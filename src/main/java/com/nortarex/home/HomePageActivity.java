/*
 * Runs the home screen, which has two tabs: one lists contacts that have conversations and one is
 * an expandable list of server groups. It also offers an options menu of settings dialogs, a
 * contact search field and a QR scan that links a web client. Contact and group data are fetched
 * on worker threads (ContactLoader, ContactRefresher, GroupRefresher), which hand their results to
 * the main-thread handler; the handler swaps the list contents and then notifies the two adapters.
 * onCreate binds to SipService and builds the views and badges. onResume reloads data, starts the
 * service and registers a broadcast receiver that onPause unregisters. Several values are shared
 * across the process through static fields of Variables, OutgoingCallPstn and MessageSender.
 */
package com.nortarex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarex.badge.ShortcutBadger;
import com.nortarex.badge.util.BadgeView;
import com.nortarex.configuration.AppDefault;
import com.nortarex.menu.HelpActivity;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.utils.AnimatedTabHostListener;
import com.nortarex.utils.ClientTester;
import com.nortarex.utils.FileUpDownloader;
import com.nortarex.utils.LocationManager;
import com.nortarex.utils.IOManager;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.ThemeManager;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.service.TranslationService;
import com.normetix.ui.Wellcome;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.ui.prefs.SettingsActivity;
import com.normetix.utils.Compatibility;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardUtils;
import com.normetix.ws.WsConnector;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.talratra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomePageActivity extends Activity {

	/**
	 * Item ids for the options menu, matched by the switch in onOptionsItemSelected.
	 * OPTIONMENU_REFRESH (4) is also used as a handler message code, where arg1 decides whether
	 * the search item is visible.
	 */
	public static final int PARAMS_MENU = 3;
	public static final int ACCOUNTS_MENU = 2;
	public static final int OPTIONMENU_REFRESH = 4;
	public static final int HELP_MENU = 5;
	public static final int DISTRIB_ACCOUNT_MENU = 6;
	/**
	 * Request code for the scanner activity; onActivityResult uses it to tell a scan result from
	 * other results.
	 */
	public static final int ZBAR_SCANNER_REQUEST = 115;
	public static final int CLOSE_MENU = 4;
	public static final int CHANGE_TRANSLATE_LANGUAGE_MENU = 96;
	public static final int CHANGE_VOICE_MESSAGE_STATE = 95;
	public static final int WALL_MESSAGE_NOTIFICATION = 94;
	public static final int LOCATION_ALLOW = 93;
	public static final int CHANGE_THEME = 92;
	public static final int AUTO_DOWNLOAD = 91;
	public static final int WEB_MENU = 114;
	public static final int CHANGE_PORTAL_BACKGROUND_MENU = 97;
	public static final int SEARCH_CONTACT = 113;
	public static final int REFRESH_CONTACTS_MENU = 98;
	/**
	 * onActivityResult treats a result with this request code as a picked image and stores its
	 * file path as the portal background.
	 */
	public static final int PICK_IMAGE = 111;
	/**
	 * Static, so it outlives any one activity instance: the extra group refresh in onResume
	 * happens once per process, not once per new activity.
	 */
	private static boolean firstResume = true;
	/**
	 * Context menu ids; onContextItemSelected switches on them. The blacklist id is reused for
	 * both the add and the remove label.
	 */
	public static final int CONTACTLIST_CONTEXT_MENU_ADD_BLACKLIST = 30;
	public static final int CONTACTLIST_CONTEXT_MENU_DELETE_HISTORY = 31;
	public static final int GROUPLIST_CONTEXT_MENU_DELETE_HISTORY = 32;
	/**
	 * Action the receiver registered in onResume filters on. Any matching broadcast refreshes
	 * contacts and groups and recounts the unread badges.
	 */
	public static final String MESSAGE_RECEIVER_ACTION = "android.intent.action.MAIN";
	/**
	 * Handler message codes. They take 0 to 3, apart from OPTIONMENU_REFRESH (4), so one switch in
	 * handleMessage serves both kinds.
	 */
	private static final int NOTIFY_ADAPTER = 0;
	private static final int COMPLETE_CONTACT_LIST_REFRESH = 1;
	private static final int RESTORE_ALL_CONTACTS = 2;
	private static final int RESTORE_LOCAL_CONTACTS = 3;
	/**
	 * Request codes given to startActivityForResult for the global preferences screen and the
	 * distribution account wizard.
	 */
	private static final int CHANGE_PREFS = 1;
	private static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;

	/**
	 * Set by onCreateOptionsMenu to the last item it adds, which is the search item. It stays null
	 * until the menu is first built, which is why onResume checks it.
	 */
	private MenuItem searchMenuItem = null;
	
	private TabHost tabHost = null;
	/**
	 * Makes postStartSipService check the account count at most once per activity instance, even
	 * though onResume starts the service on every resume.
	 */
	private boolean hasTriedOnceActivateAcc = false;
	private ListView contactListView;
	private ExpandableListView groupListView;
	/**
	 * The same list object backs clAdapter for the whole life of the activity, so it is only
	 * cleared and refilled, never reassigned. groups, by contrast, is replaced together with a new
	 * GroupListAdapter.
	 */
	private ArrayList<Contact> contacts;
	private ArrayList<Group> groups;
	private ContactListAdapter clAdapter;
	private GroupListAdapter groupListAdapter;
	private Context context;
	/**
	 * Null until the binding in onCreate connects and again after disconnection or onDestroy. It
	 * is handed to clAdapter each time the handler notifies.
	 */
	private ISipService service;	
	private ImageButton addActiveContactButton;
	private BadgeView privateTabBadge;
	private BadgeView groupTabBadge;
	private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * The EditText inside the search action view. It is assigned when the search item is selected;
     * the collapse listener checks it for null because collapse can come first.
     */
    private EditText search;
	/**
	 * A new receiver is created on every onResume, and onPause unregisters whichever one is stored
	 * here, so the two calls must stay paired.
	 */
	private BroadcastReceiver incomingMessageReceiver;

    /**
     * On connection the binder is turned into an ISipService and also published to
     * MessageSender.staticService so that static send helpers can reach it. On disconnection only
     * this activity's field is cleared.
     */
    private ServiceConnection connection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
	        MessageSender.staticService = service;
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
    	
    };
    
	/**
	 * Built on the main thread, so every message and posted runnable runs there. Workers post
	 * their list swaps before sending their notify message; because the queue is ordered, adapters
	 * are notified after the data has changed.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTIFY_ADAPTER:
				clAdapter.notifyDataSetChanged();
				// The service may connect after the adapter was built, so the current reference is
				// passed again on each notify.
				clAdapter.setService(service);
				groupListAdapter.notifyDataSetChanged();
				break;
			case COMPLETE_CONTACT_LIST_REFRESH:
				clAdapter.notifyDataSetChanged();
				// Invalidating the group adapter, rather than only notifying it, makes the
				// expandable list drop and rebuild its group views.
				groupListAdapter.notifyDataSetInvalidated();
				break;
			// Sent after a conversation is deleted, after a manual contact refresh and after the
			// joined services change, all of which need the group adapter rebuilt.
			case RESTORE_ALL_CONTACTS:
				restoreAndLoadAllContacts();
				break;
			case RESTORE_LOCAL_CONTACTS:
				// Both branches end in loadContacts(null). The refresher also sends NOTIFY_ADAPTER
				// afterwards, which passes the service on and notifies the group list. The notify
				// below runs at once, with whatever data the list holds now.
				if (contacts.size() == 0) {
					new Thread(new ContactLoader(null)).start();	
				} else {
					new Thread(new ContactRefresher()).start();		
				}
				clAdapter.notifyDataSetChanged();	
				clAdapter.setService(service);
				break;
			case OPTIONMENU_REFRESH:
				// arg1 of 0 hides the search item and any other value shows it. The handler is
				// passed to AnimatedTabHostListener and ClientTester, which can send this code.
				if (msg.arg1 == 0){
					searchMenuItem.setVisible(false);
				}else{
					searchMenuItem.setVisible(true);
				}
				break;
			}
		}
		
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
		context = this;	
		// BIND_AUTO_CREATE creates SipService if it is not running. The connection callback
		// arrives later, so service is still null for the rest of onCreate.
		bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
		// The lists must exist before the adapters below are built, because the adapters are given
		// these objects.
		contacts = new ArrayList<Contact>();
		groups = new ArrayList<Group>();
        AppDefault ad = new AppDefault(context);
        PortalDataFetcher pdf = new PortalDataFetcher(context);   
        // The launcher icon badge shows the total unread count; the two tab badges further down
        // split it into private and group counts.
        int badgeCount = pdf.getUnreadTotalMessageCount();
        ShortcutBadger.with(getApplicationContext()).count(badgeCount);
        // The key and number are read from AppDefault only when either static is missing, so
        // values already set in this process are kept.
        if (Variables.PRIVATE_KEY == null || Variables.MY_NUMBER == null){
            Variables.PRIVATE_KEY = ad.getPrivateKey();
            Variables.MY_NUMBER = ad.getMyNumber();  
        }
        // Drawables are looked up by name through ThemeManager, so the current theme prefix picks
        // the resources.
        getActionBar().setBackgroundDrawable(getResources().getDrawable(ThemeManager.getDrawableId(context, "action_bar_background")));
        getActionBar().setIcon(ThemeManager.getDrawableId(context, "ic_launcher_nightly"));
        getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Talratra </font>"));
        contactListView = (ListView) findViewById(R.id.home_contact_list);
		clAdapter = new ContactListAdapter(this, contacts);
		contactListView.setAdapter(clAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked position indexes contacts directly, which matches the rows because
				// the adapter wraps this same list.
				clAdapter.navToContactPortal(contacts.get(position));
			}
			
		});
		// Both the add and remove labels use the same item id, and onContextItemSelected toggles
		// the entry by checking the list again.
		contactListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				AppDefault ad = new AppDefault(context);
				AdapterView.AdapterContextMenuInfo adapInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The black list is one comma-joined string and this is a substring test on it.
				// For example, with "1234,5678," stored, the number "234" also counts as listed.
				if (ad.getBlackList().contains(contacts.get(adapInfo.position).getNumber())){
					menu.add(0, CONTACTLIST_CONTEXT_MENU_ADD_BLACKLIST, 0, context.getResources().getString(R.string.general_ui_remove_from_blacklist));
				} else {
					menu.add(0, CONTACTLIST_CONTEXT_MENU_ADD_BLACKLIST, 0, context.getResources().getString(R.string.general_ui_add_blacklist));
				}
				menu.add(0, CONTACTLIST_CONTEXT_MENU_DELETE_HISTORY, 0, context.getResources().getString(R.string.general_ui_remove_conversation));
			}
		});
		addActiveContactButton = (ImageButton) findViewById(R.id.home_add_activecontact_button);
		addActiveContactButton.setImageResource(ThemeManager.getDrawableId(context, "add_active_contact_button"));
		addActiveContactButton.setBackgroundResource(R.drawable.transparent); // Remove button click color.
		addActiveContactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, NewMessageActivity.class);
				startActivity(i);
				
			}
		});
		ContactsList cl = new ContactsList();
		// Groups are fetched synchronously on the main thread here, replacing the empty list
		// created above before the adapter is built.
		groups = cl.getServerContactsWithServerGroups(context);
		groupListView = (ExpandableListView) findViewById(R.id.server_contact_list);
		groupListView.setGroupIndicator(null);
		groupListView.setClickable(true);
		groupListAdapter = new GroupListAdapter(this, groups);
		groupListView.setAdapter(groupListAdapter); 	
		groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		    @Override
		    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
		    	groupListAdapter.navToContactPortal(groups.get(groupPosition).getChildList().get(childPosition));
		        // Returning false leaves the click unconsumed, so the list's default child
		        // handling still runs after the portal is opened.
		        return false;
		    }
		});
		groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

	        @Override
	        public boolean onGroupClick(ExpandableListView parent, View v,
	                int groupPosition, long id) {
	        	groupListAdapter.navToContactPortal(groups.get(groupPosition));
	            // Returning true consumes the click, so tapping a group opens its portal and never
	            // expands or collapses it.
	            return true;
	        }
	    });
		groupListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Only a delete-history entry is offered for groups; onContextItemSelected acts on
				// it only for rows with a negative id.
				menu.add(0, GROUPLIST_CONTEXT_MENU_DELETE_HISTORY, 0, context.getResources().getString(R.string.general_ui_remove_conversation));
			}
		});
				
		ImageButton addServiceButton = (ImageButton) findViewById(R.id.home_add_service_button);
		addServiceButton.setImageResource(ThemeManager.getDrawableId(context, "add_active_contact_button"));
		addServiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the multi-choice dialog for joining or leaving server services, whose list
				// is fetched on a worker thread.
				createAndShowAddServiceDialog();
				
			}
		});
		tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup();
        // Tabs are added in order, so the chats tab is index 0 and the services tab is index 1.
        // The badges below attach to those indexes.
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Tab 1");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator(context.getResources().getString(R.string.home_tab_chats),null);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Tab 2");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator(context.getResources().getString(R.string.home_tab_services),null);
        tabHost.addTab(tabSpec1);
        tabHost.addTab(tabSpec2);
  
        // Colors every tab title white; the loop covers each child of the tab widget, which is the
        // two tabs added above.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#ffffff"));
        }
        
        // The listener is given both lists and the handler, so tab changes can animate the lists
        // and post handler messages such as OPTIONMENU_REFRESH.
        tabHost.setOnTabChangedListener(new AnimatedTabHostListener(context, tabHost, contactListView, groupListView, handler));
		tabHost.getTabWidget().setBackgroundResource(ThemeManager.getDrawableId(context, "home_tab_background"));
		// Badge on tab 0 with the unread private message count. onResume and the receiver update
		// it later through setString.
		privateTabBadge = new BadgeView(this, tabHost.getTabWidget(), 0);
		privateTabBadge.setText(String.valueOf(pdf.getUnreadPrivateMessageCount()));
		privateTabBadge.setBadgePosition(BadgeView.POSITION_CENTER);
		privateTabBadge.setPadding(5, 10, 5, 0);
		privateTabBadge.show();
		
		// Badge on tab 1 with the unread service-group message count.
		groupTabBadge = new BadgeView(this, tabHost.getTabWidget(), 1);
		groupTabBadge.setText(String.valueOf(pdf.getUnreadServiceGroupMessageCount()));
		groupTabBadge.setBadgePosition(BadgeView.POSITION_CENTER);
		groupTabBadge.setPadding(5, 10, 5, 0);
		groupTabBadge.show();
	
		hasTriedOnceActivateAcc = false;

        prefProviderWrapper = new PreferencesProviderWrapper(this);
        // Follows the sensor orientation unless the prevent_screen_rotation preference is set, in
        // which case the manifest or default orientation stays.
        if (!prefProviderWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
        }
         
		// The country code is looked up once per process from the SIM's ISO code. If the XML
		// lookup finds nothing it returns null, the field stays null and the next onCreate tries
		// again.
		if (OutgoingCallPstn.CURRENT_COUNTRY_CODE == null){
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			OutgoingCallPstn.CURRENT_COUNTRY_CODE = getCountryCodeFromXML(tm.getSimCountryIso());
			OutgoingCallPstn.CURRENT_COUNTRY_CODE_STR = tm.getSimCountryIso();
		}
		
		StreamService ss = new StreamService();
		// Loads the saved translation languages into the static fields that the language dialog
		// reads and writes.
		OutgoingCallPstn.OUT_LANGUAGE = ss.getOutLanguage(this);
		OutgoingCallPstn.IN_LANGUAGE = ss.getInLanguage(this);
       
    }
    
    @Override
    protected void onDestroy() {
    	// unbindService throws if no binding exists; the exception is ignored and service is
    	// cleared in either case.
    	try {
    		unbindService(connection);
    	}catch(Exception e) {
    		// That's mean the service was not create
    		
    	}
    	service = null;
    	super.onDestroy();
    }
    /**
     * Called from worker threads. The query runs off the main thread into a local list, and the
     * swap into contacts is posted to the handler so the adapter never sees a half-filled list. A
     * null or empty keyword loads the active contacts; any other keyword runs a search.
     */
    private void loadContacts(String keyword) {
    	ArrayList<Contact> tempList = new ArrayList<Contact>();
    	if(keyword == null || keyword.equals("")){
        	tempList.addAll(ContactsList.getActiveContacts(context));
    	} else {
    		tempList.addAll(ContactsList.searchACFriendsAsObject(keyword, context));
    	}
    	handler.post(new Runnable() {
	        @Override
	        public void run() {
				contacts.clear();
				contacts.addAll(tempList);
				clAdapter.notifyDataSetChanged();
	        }
	    });

	}
  
	protected void onResume() {
		// If fewer contacts are shown than getACFriends returns (for example 3 shown, 5 friends),
		// a loader runs; otherwise a refresher runs. Both reload via loadContacts(null), but only
		// the refresher also sends NOTIFY_ADAPTER.
		if (contacts.size() < ContactsList.getACFriends(context).size()){
			new Thread(new ContactLoader(null)).start();	
		} else {
			new Thread(new ContactRefresher()).start();		
		}
		// An empty group list is reloaded synchronously with a fresh adapter before the background
		// refresh starts.
		if (groups.size() == 0) {
			ContactsList cl = new ContactsList();
			groups = cl.getServerContactsWithServerGroups(context);
			groupListAdapter = new GroupListAdapter(this, groups);
			groupListView.setAdapter(groupListAdapter);
		}
		new Thread(new GroupRefresher()).start();
		// On the first resume in the process a second group refresh is started as well, guarded by
		// the static flag.
		if (firstResume) {
			new Thread(new GroupRefresher()).start();
			firstResume = false;
		}
    	// Collapsing the search view fires the collapse listener, which clears the text and
    	// reloads the full contact list.
    	if(searchMenuItem != null )
    		searchMenuItem.collapseActionView();
    	super.onResume();
		// Clears the quit flag that the disconnect dialog sets to true.
		prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", false);
		startSipService();
		IntentFilter iFilter = new IntentFilter(HomePageActivity.MESSAGE_RECEIVER_ACTION);
		// Runs on the main thread. It starts both refreshers and recounts the badges; the unread
		// counts come from a new PortalDataFetcher on the receiver's context.
		incomingMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				new Thread(new ContactRefresher()).start();
				new Thread(new GroupRefresher()).start();
				PortalDataFetcher pdf = new PortalDataFetcher(context);   
				privateTabBadge.setString(String.valueOf(pdf.getUnreadPrivateMessageCount()));
				groupTabBadge.setString(String.valueOf(pdf.getUnreadServiceGroupMessageCount()));
			}
			
		};
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(incomingMessageReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(incomingMessageReceiver, iFilter);
		// Badges are recounted on every resume because the receiver is unregistered while paused
		// and messages may have arrived in the meantime.
		PortalDataFetcher pdf = new PortalDataFetcher(context);   
		privateTabBadge.setString(String.valueOf(pdf.getUnreadPrivateMessageCount()));
		groupTabBadge.setString(String.valueOf(pdf.getUnreadServiceGroupMessageCount()));
	}
	@Override
	protected void onStart() {	
		// Check if any information updated or not.
		ClientTester ct = new ClientTester();
		// The client check is started before super.onStart and is given the handler so that it can
		// post results back to the main thread.
		ct.checkClient(context, handler);
		super.onStart();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver registered in the matching onResume.
		unregisterReceiver(incomingMessageReceiver);
	}
    
    public void onBackPressed()
    {
        // The task is sent to the background first; the default back handling then finishes this
        // activity.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    /**
     * Starting the service and the first-run checks run on a thread named StartSip. The extra
     * names this activity as the outgoing_activity component.
     */
    private void startSipService() {
    	Thread t = new Thread("StartSip") {

			@Override
			public void run() {
				Intent serviceIntent = new Intent(HomePageActivity.this, SipService.class);
				serviceIntent.putExtra("outgoing_activity", new ComponentName(HomePageActivity.this, HomePageActivity.class));
				startService(serviceIntent);
				
				postStartSipService();
			}
    	};
    	t.start();
    }
    /**
     * Runs on the StartSip thread, not the main thread. The has_already_setup flag is read and
     * then set to true, so resetAllDefaultValues runs only on the first launch after install or
     * data clear.
     */
    private void  postStartSipService() {
	// Do this only if is first time launched
		boolean doFirstParams = !prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false);
		prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
	
		if (doFirstParams) {
			prefProviderWrapper.resetAllDefaultValues();
		}
	
		if (!hasTriedOnceActivateAcc) {
			// Counts the stored SIP accounts. A null cursor or a failure leaves the count at 0,
			// which opens the Wellcome activity just as an empty table would.
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
				"id"
				}, null, null, null);
				int accountCount = 0;
				if (c != null) {
					try {
						accountCount = c.getCount();
					}catch(Exception e) {
						System.out.println("Something went wrong while retrieving the account");
					}
					finally{
						c.close();
					}
				}
			if (accountCount == 0){
				
					Intent accountIntent = new Intent(this, Wellcome.class);
					startActivity(accountIntent);
				
			}
			
			hasTriedOnceActivateAcc = true;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
   		// actionRoom stays 0 (overflow only) unless the menu_in_bar resource is true, in which
   		// case items go in the action bar when there is room.
   		int actionRoom = 0;
		boolean showBar = getResources().getBoolean(R.bool.menu_in_bar);
		if(showBar) {
			actionRoom |= MenuItem.SHOW_AS_ACTION_IF_ROOM;
		}
		
		// The distribution account item is added only when a custom distribution wizard exists;
		// DISTRIB_ACCOUNT_MENU depends on that to use the wizard without a null check.
		WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
		if(distribWizard != null) {
			menu.add(0, DISTRIB_ACCOUNT_MENU, 0, "My " + distribWizard.label)
			.setIcon(distribWizard.icon)
			.setShowAsAction(actionRoom);
		}

		// Do we have to have a menu button for other accounts
		if(CustomDistribution.distributionWantsOtherAccounts()) {
			int accountRoom = actionRoom;
			// From API 13 the accounts item also shows its text label in the bar.
			if( Compatibility.isCompatible(13) ) {
				accountRoom |= MenuItem.SHOW_AS_ACTION_WITH_TEXT ;
			}
			menu.add(0, ACCOUNTS_MENU, 0,
					(distribWizard==null)?R.string.accounts:R.string.other_accounts)
			.setIcon(ThemeManager.getDrawableId(this, "ic_menu_account_list"))
			.setAlphabeticShortcut('a')
			.setShowAsAction(accountRoom);
		
		}
		// The settings entries use setShowAsAction(0), so they always stay in the overflow menu.
		menu.add(0, CHANGE_TRANSLATE_LANGUAGE_MENU, 0, context.getResources().getString(R.string.home_menu_change_language))
			.setIcon(android.R.drawable.ic_menu_preferences)
			.setShowAsAction(0);
		menu.add(0, CHANGE_VOICE_MESSAGE_STATE, 0, context.getResources().getString(R.string.home_menu_speech_opt))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, CHANGE_PORTAL_BACKGROUND_MENU, 0, context.getResources().getString(R.string.home_menu_change_background))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, LOCATION_ALLOW, 0, context.getResources().getString(R.string.home_menu_location_perm))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, AUTO_DOWNLOAD, 0, context.getResources().getString(R.string.home_menu_auto_download))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, CHANGE_THEME, 0, context.getResources().getString(R.string.home_menu_change_theme))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, WEB_MENU, 0, "Web")
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, REFRESH_CONTACTS_MENU, 0, context.getResources().getString(R.string.home_menu_refresh_contact))
		.setIcon(android.R.drawable.ic_menu_preferences)
		.setShowAsAction(0);
		menu.add(0, PARAMS_MENU, 0, R.string.prefs).setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(0);
		menu.add(0, HELP_MENU, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help).setShowAsAction(0);
		// From API 14 the search item gets an expand listener whose collapse clears the text,
		// hides the keyboard and reloads the unfiltered contacts. Older versions skip the
		// listener.
		if (Build.VERSION.SDK_INT >= 14){
		menu.add(0, SEARCH_CONTACT, 0, "")
		.setIcon(ThemeManager.getDrawableId(context, "search_icon_th"))
		.setActionView(R.layout.search_layout)
		.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
		                if( search != null ) {
		                    search.setText("");
		                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		                    new Thread(new ContactLoader(null)).start();
		                }
				return true;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		} else {
			menu.add(0, SEARCH_CONTACT, 0, "")
			.setIcon(ThemeManager.getDrawableId(context, "search_icon_th"))
			.setActionView(R.layout.search_layout)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		// Takes the last item added, so the search item must stay the final menu.add above or
		// searchMenuItem will point at the wrong item.
		searchMenuItem = menu.getItem(menu.size()-1);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean ret = false;
       switch (item.getItemId()) {
	    	case ACCOUNTS_MENU:
	
	    		startActivity(new Intent(this, AccountsEditList.class));
				ret = true;
				break;
	        case PARAMS_MENU:
				startActivityForResult(new Intent("com.normetix.ui.action.PREFS_GLOBAL"), CHANGE_PREFS);
				ret = true;
				break;
	            
	        case OPTIONMENU_REFRESH:
	    	// Check whether incoming connections are currently or later possible
	    	boolean currentlyActiveForIncoming = prefProviderWrapper.isValidConnectionForIncoming();
	    	boolean futureActiveForIncoming = (prefProviderWrapper.getAllIncomingNetworks().size() > 0);
	    
	    	if (!currentlyActiveForIncoming && !futureActiveForIncoming) {
	    		disconnect(true);
	    	}else {
	    	    new AlertDialog.Builder(this)
	    			.setTitle(R.string.warning)
	    			.setMessage(getString(currentlyActiveForIncoming ? R.string.disconnect_and_incoming_explaination : R.string.disconnect_and_future_incoming_explaination))
	    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	
	    					prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
	    					disconnect(true);
	    				}
	    			})
	    			.setNegativeButton(R.string.cancel, null)
	    			.show();
	    	}
	    	
			ret = true;
			break;
			case HELP_MENU:
				Intent i = new Intent(this, HelpActivity.class);
				startActivity(i);
				ret = true;
				break;			
				case DISTRIB_ACCOUNT_MENU:
					WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
					// Looks up an existing account made by this wizard. If one exists its id is
					// passed so the wizard edits it; without an id the wizard opens with no
					// account selected.
					Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
					"id",
					}, "wizard" +"=?", new String[] {
					distribWizard.id
					}, null);
					
					Intent it = new Intent(this, BasePrefsWizard.class);
 					it.putExtra("wizard", distribWizard.id);
					
					if(c != null) {
						try {
							if(c.getCount() > 0) {
								c.moveToFirst();
								it.putExtra("id", c.getLong(0));
							}
						}finally {
							c.close();
						}
					}
					startActivityForResult(it, REQUEST_EDIT_DISTRIBUTION_ACCOUNT);
					
					ret = true;
					break;
					
				case SEARCH_CONTACT:
				{
				    	searchMenuItem = item;
		                // The action view from search_layout is cast to EditText. Each text change
		                // then starts a ContactLoader, and the keyboard is forced open.
		                search = (EditText) item.getActionView();
		                search.addTextChangedListener(filterTextWatcher);
		                search.requestFocus();
		    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		    			ret = true;
				}
				   break;
				
				case WEB_MENU:
					// The scan result is handled in onActivityResult under ZBAR_SCANNER_REQUEST.
					Intent zBarReqIntent = new Intent(context, ZBarScannerActivity.class);
					// 64: QR code scan mode
					zBarReqIntent.putExtra("SCAN_MODES", new int[] { 64 });
					startActivityForResult(zBarReqIntent, ZBAR_SCANNER_REQUEST);
					ret = true;
					break;
									
					case CHANGE_PORTAL_BACKGROUND_MENU:
						AppDefault ad = new AppDefault(context);
						// Display names and stored resource names are parallel arrays matched by
						// index. If the stored value matches none, such as an image path picked
						// under PICK_IMAGE, entry 0 is preselected.
						CharSequence[] backgroundNames = { "Background 1","Background 2","Background 3","Background 4","Background 5"
								,"Background 6","Background 7","Background 8","Background 9"};
						CharSequence[] backgroundPathNames = {"w_01_portal_background","w_02_portal_background","w_03_portal_background",
								"w_04_portal_background","w_05_portal_background","w_06_portal_background","w_07_portal_background",
								"w_08_portal_background","w_09_portal_background"};
						int selectedBackground = 0;
						String selectedBackgroundPath = ad.getPortalBackground2();
						for (int j = 0; j < backgroundPathNames.length; j++) {
							if (backgroundPathNames[j].equals(selectedBackgroundPath)) {
								selectedBackground = j;
							}
						}
						AlertDialog.Builder backgroundChoose = new AlertDialog.Builder(context);
						backgroundChoose.setTitle(context.getResources().getString(R.string.home_select_portalbackground));
						backgroundChoose.setSingleChoiceItems(backgroundNames, selectedBackground, new DialogInterface.OnClickListener(){
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ad.setPortalBackground2(backgroundPathNames[which].toString());
				            	dialog.dismiss();
							}
							
						});
						AlertDialog changePortalBackgroundDialog = backgroundChoose.create();
						changePortalBackgroundDialog.show();
						ret = true;
					break;
					
					case LOCATION_ALLOW:
						// Index 0 means allowed and index 1 means not allowed. Refusing stores a
						// single space as the location; allowing starts a location lookup.
						CharSequence[] statesLoc = { context.getResources().getString(R.string.home_menu_location_yes_opt),
								context.getResources().getString(R.string.home_menu_location_no_opt)};
						int currentLocState = 0;
						AppDefault ad2 = new AppDefault(context);
						if (ad2.getLocationAllow())
							currentLocState = 0;
						else
							currentLocState = 1;
			
						AlertDialog.Builder builderLoc = new AlertDialog.Builder(context);
						builderLoc.setSingleChoiceItems(statesLoc, currentLocState, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ad2.setLocationAllow((which == 0) ? true : false);
								if (which == 1)
									ad2.setLocation(" ");
								else {
									LocationManager lm = new LocationManager();
									lm.locate(context);
								}
								dialog.dismiss();
							}
						});
			
						builderLoc.show();
						ret = true;
						break;
	
					case WALL_MESSAGE_NOTIFICATION:
						// Index 0 maps to wall notifications on and index 1 to off.
						CharSequence[] states = { context.getResources().getString(R.string.general_ui_open),
								context.getResources().getString(R.string.general_ui_closed)};
						int currentState = 0;
						AppDefault ad1 = new AppDefault(context);
						if (ad1.getWallNotification())
							currentState = 0;
						else
							currentState = 1;
			
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setSingleChoiceItems(states, currentState, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ad1.setWallNotification((which == 0) ? true : false);
								dialog.dismiss();
							}
						});
			
						builder.show();
						ret = true;
						break;
					case CHANGE_VOICE_MESSAGE_STATE:
						// The option index is stored as the string "0", "1" or "2" under
						// trans_voice, with "1" written as the default when the value is missing.
						// Integer.valueOf parses it back to preselect the option.
						String[] sett = { context.getResources().getString(R.string.general_ui_always),
								context.getResources().getString(R.string.general_ui_only_screen_enable),
								context.getResources().getString(R.string.general_ui_never)};
				
						ConfigurationsOperations co = new ConfigurationsOperations(context);
						co.open();
						if (co.getConfValue("trans_voice") == null) {
							co.setConfiguration("trans_voice", "1");
						}
						if (co.getConfValue("trans_voice") != null) {
							createAndShowSingleChooserDialog(sett,
									Integer.valueOf(co.getConfValue("trans_voice")),
									"trans_voice");
						} else
							createAndShowSingleChooserDialog(sett, Integer.valueOf(1), "trans_voice");
						co.close();
						ret = true;
						break;
			
					case CHANGE_TRANSLATE_LANGUAGE_MENU: {
				
						int selected = 0;
						// The loop runs over LANGUAGE_ARRAY but reads LANGUAGE_CODE_ARRAY, so the
						// two arrays must have the same length and order. The last code equal to
						// OUT_LANGUAGE gives the preselected row, and 0 is used if none matches.
						String selectedLang = OutgoingCallPstn.OUT_LANGUAGE;
						for (int j = 0; j < TranslationService.LANGUAGE_ARRAY.length; j++) {
							if (TranslationService.LANGUAGE_CODE_ARRAY[j].equals(selectedLang)) {
								selected = j;
							}
						}
						AlertDialog.Builder inLanguage = new AlertDialog.Builder(context);
						inLanguage.setTitle(context.getResources().getString(R.string.home_select_language));
						inLanguage.setSingleChoiceItems(TranslationService.LANGUAGE_ARRAY, selected,
								new DialogInterface.OnClickListener() {
			
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// One choice sets both the in and out language to the same
										// code and saves both through StreamService with the
										// application context.
										OutgoingCallPstn.OUT_LANGUAGE = TranslationService.LANGUAGE_CODE_ARRAY[which];
										OutgoingCallPstn.IN_LANGUAGE = TranslationService.LANGUAGE_CODE_ARRAY[which];
			
										Context ctx = context.getApplicationContext();
										StreamService ss = new StreamService();
										ss.writeOutLanguage(ctx, OutgoingCallPstn.OUT_LANGUAGE);
										ss.writeInLanguage(ctx, OutgoingCallPstn.IN_LANGUAGE);
			
										dialog.dismiss();
									}
				
								});
						AlertDialog inLanguageDialog = inLanguage.create();
						inLanguageDialog.show();
						ret = true;
						break;
					} 
					case REFRESH_CONTACTS_MENU:
					   {           
							// Without a connected network nothing happens and no message is shown.
							// Otherwise friends, manual groups and services are refreshed on a
							// worker thread, then RESTORE_ALL_CONTACTS rebuilds the lists and the
							// progress dialog is closed.
							ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo ni = cm.getActiveNetworkInfo();
							if (ni != null && ni.isConnected()) {
								final ProgressDialog progress = new ProgressDialog(context);
					            progress.setMessage(context.getResources().getString(R.string.general_ui_cantact_list_progress));
					            progress.setCancelable(false);
					            progress.show();
								new Thread(new Runnable(){
				
									@Override
									public void run() {
										ContactsList.refreshFriends(context, true, false);
										ContactsList.refreshManualGroups(context);
										ContactsList.refreshServices(context);
								        Message msg = handler.obtainMessage(RESTORE_ALL_CONTACTS);
								        handler.sendMessage(msg);
								        progress.dismiss();
									}
					    		}).start();
							} 
							ret = true;
							break;	
					  }
					case AUTO_DOWNLOAD:
						FileUpDownloader.createAndShowAutoDownloadSettingsDialog(context);
						ret = true;
					break;
					case CHANGE_THEME:
						// THEMES and THEME_PREFIX are indexed together. After a choice is saved
						// the activity finishes and starts a new instance, so onCreate redraws
						// with the new theme's drawables.
						final String[] themes = ThemeManager.THEMES;
						final AppDefault ad3 = new AppDefault(context);
						int currentThemeIdx = ThemeManager.getThemeIdx(ad3.getThemePrefix()); 
						AlertDialog.Builder builderTheme = new AlertDialog.Builder(context);
						builderTheme.setSingleChoiceItems(themes, currentThemeIdx, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ad3.setThemePrefix(ThemeManager.THEME_PREFIX[which]);
								ThemeManager.setTheme(ThemeManager.THEME_PREFIX[which]);
			
								dialog.dismiss();
								finish();
				                Intent i = new Intent(context, HomePageActivity.class);
				    			context.startActivity(i); 
							}
						});
			
						builderTheme.show();
						ret = true;
						break;
				 case 99:
					 Intent intent = new Intent(this, SettingsActivity.class);
	                 startActivity(intent);
	                 ret=true;
			         break;
	        default:
	        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AppDefault ad = new AppDefault(context);
    	switch (item.getItemId()) {
    	case CONTACTLIST_CONTEXT_MENU_ADD_BLACKLIST:
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		// The black list is a string of numbers, each followed by a comma. Removing "222" from
    		// "111,222," gives "111,", and adding appends "number,". The super call runs for every
    		// item.
    		if (ad.getBlackList().contains(contacts.get(info.position).getNumber())){
    			ad.setBlackList(ad.getBlackList().replace(contacts.get(info.position).getNumber() + ",", ""));
    		} else {
    			ad.setBlackList(ad.getBlackList() + contacts.get(info.position).getNumber() + ",");	
    		}
    		break;
    	case CONTACTLIST_CONTEXT_MENU_DELETE_HISTORY:
    		AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		PortalDataFetcher pdf = new PortalDataFetcher(context);   
    		// Deletes every stored message with that number, then rebuilds both lists.
    		pdf.deleteAllConversation(contacts.get(info2.position).getNumber());
    		Message msg = handler.obtainMessage(RESTORE_ALL_CONTACTS);
           	handler.sendMessage(msg);
    		break;
    	case GROUPLIST_CONTEXT_MENU_DELETE_HISTORY:
    		ExpandableListView.ExpandableListContextMenuInfo adapInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    		// Only rows with a negative id are handled; the id is negated to get the group id. For
    		// example, id -900 gives 900. If its digits contain USER_WALL_NUMBER without its plus
    		// sign, the number is "+" followed by the id; otherwise the group number is looked up.
    		if (adapInfo.id < 0){
        		int groupId = (int) adapInfo.id;
        		groupId = groupId*-1;
        		String groupNumber = new String();
        		if (String.valueOf(groupId).contains(Variables.USER_WALL_NUMBER.replace("+", ""))){
        			groupNumber = "+" +groupId;
        		} else {
            		groupNumber = ContactsList.getGroupNumberById(context, groupId);
        		}
        		PortalDataFetcher pdf2 = new PortalDataFetcher(context);   
        		pdf2.deleteAllConversation(groupNumber);
        		Message msg2 = handler.obtainMessage(RESTORE_ALL_CONTACTS);
               	handler.sendMessage(msg2);      		
    		}
    		break;
    	}
        return super.onContextItemSelected(item);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       if (requestCode == PICK_IMAGE) {
	            if (data != null) {
	                if (data.getData() != null) {
	                    Uri uri = data.getData();
	                    // Reads the file path from the media DATA column. A picker that gives no
	                    // path has its bitmap written to a file by IOManager; if that write fails
	                    // the path stays null, and null is what gets stored.
	                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
	                    Cursor cursor = getContentResolver().query(uri,
	                            filePathColumn, null, null, null);
	                    cursor.moveToFirst();
	                    String imageFilePath = cursor.getString(0);
	                    cursor.close();
	                    if (imageFilePath == null) // a picker that gives no file path: the picture is copied to a file
	                    	try {
	                    		imageFilePath = new IOManager().imageWriter(MediaStore.Images.Media.getBitmap(getContentResolver(), uri));
	                    	} catch (IOException e) {
	                    		e.printStackTrace();
	                    	}
	                    AppDefault ad = new AppDefault(context);
	                    ad.setPortalBackground2(imageFilePath);
	                } 
	            }
	        }
	       if (resultCode == RESULT_OK && requestCode == ZBAR_SCANNER_REQUEST) {
	    	   // Runs off the main thread because of the 10 second sleep. The scanned id is
	    	   // registered with the server first, and only after the wait is the initial packet
	    	   // with the contact list sent to it as a SIP message.
	    	   new Thread(new Runnable(){

					@Override
					public void run() {
						String webClientId = data.getStringExtra("SCAN_RESULT");
						Variables.WEB_CLIENT_ID = webClientId;
						
						// Before initial packet sent this method will trigger for sending register packet to server.
				        WsConnector wsc = new WsConnector();
				        wsc.registerWebClient(webClientId);
				        
				        try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ComPacket initialWebClientPacket = new ComPacket(context);
						initialWebClientPacket.to = webClientId;
						initialWebClientPacket.type = "notification";
						initialWebClientPacket.notificationType = "webclientinitial";
						initialWebClientPacket.contacts = ContactsList.getACFriendsAsJSONArray(context);
						System.out.println("WecClientInitialize " + initialWebClientPacket.toString());
						MessageSender.sendStaticSipMessage(initialWebClientPacket.toString(), webClientId);
					}
	    	   }).start();
	    	   
	           // Runs immediately on the main thread, before the worker has registered or sent
	           // anything.
	           Toast.makeText(this, "Client ID = " + data.getStringExtra("SCAN_RESULT"), Toast.LENGTH_SHORT).show();
	            
	           
	        } else if(resultCode == RESULT_CANCELED && requestCode == ZBAR_SCANNER_REQUEST) {
	           Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
	           
	        }
			super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Holds the radio choice between a click and OK. It is reset to the starting selection each
     * time a dialog opens, so pressing OK without a change writes the starting value back.
     */
    private int selectedCh = 0;
    private void createAndShowSingleChooserDialog(String[] items, int selected, final String confName) {
    	selectedCh = selected;
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    	builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			selectedCh = which;
    		}
    	})
    	.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			ConfigurationsOperations co = new ConfigurationsOperations(context);
    			co.open();
    			co.setConfiguration(confName,
    					String.valueOf(selectedCh));
    			co.close();
    		}
    	});


    	builder.show();
    }  
    /**
     * Reloads the full contact list and then sends NOTIFY_ADAPTER. loadContacts has already posted
     * its swap, so the notify runs after the list changes.
     */
    private class ContactRefresher implements Runnable {

		@Override
		public void run() {
			loadContacts(null);
	        Message msg = handler.obtainMessage(NOTIFY_ADAPTER);
	        handler.sendMessage(msg);
		}
		
	}
    /**
     * A null CharSequence leaves keyword null, which loads the full active list; anything else
     * becomes a search keyword. No NOTIFY_ADAPTER is sent, because loadContacts notifies the
     * contact adapter itself.
     */
    private class ContactLoader implements Runnable {
    	String keyword = null;
    	public ContactLoader(CharSequence s){
    		if (s != null)
        		keyword = s.toString();
    	}
		@Override
		public void run() {
			loadContacts(keyword);
		}
		
	}
    private class GroupRefresher implements Runnable {

		@Override
		public void run() {
			// Fetches on the worker thread and swaps on the main thread. The posted runnable reads
			// the groups field when it runs, so it fills whichever list the field refers to at
			// that moment, even one replaced by restoreAndLoadAllContacts.
			ContactsList cl = new ContactsList();
			ArrayList<Group> tmpL = cl.getServerContactsWithServerGroups(context); 
			handler.post(new Runnable() {
				@Override
				public void run() {
					groups.clear();
					groups.addAll(tmpL);
				}
			});
	        Message msg = handler.obtainMessage(NOTIFY_ADAPTER);
	        handler.sendMessage(msg);
		}
		
	}
   private TextWatcher filterTextWatcher = new TextWatcher() {

	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {	    	
	    	
	    }

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each text change starts its own loader thread. The list shown is whichever thread
			// posts its swap last.
			new Thread(new ContactLoader(s)).start();
		}

	};
	private void createAndShowAddServiceDialog() {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(R.string.processing));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable(){

			@Override
			public void run() {

				// Runs off the main thread because the metadata comes from the server. joinedIds
				// is a comma-terminated id string, and a comma is put in front so whole ids match:
				// "3,12," becomes ",3,12,", which contains ",12," but not ",2,".
				ArrayList<Group> groupsMeta = ContactsList.getServerGroupsMetadata();
				if (groupsMeta != null) {
					final AppDefault ad = new AppDefault(context);
					String joinedIds = ad.getJoinedServerGroups();
					String[] items = new String[groupsMeta.size()];
					boolean[] itemsSelected = new boolean[groupsMeta.size()];
					int idx = 0;
					for (Group group : groupsMeta) {
						items[idx] = group.getName();
						if (("," + joinedIds).contains("," + group.getId() + ",")){
							itemsSelected[idx] = true;
						}else {
							itemsSelected[idx] = false;
						}
						idx ++;
					}
					final StringBuilder sendList = new StringBuilder(joinedIds);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);					
					builder.setMultiChoiceItems(items, itemsSelected, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if(isChecked) {
								sendList.append(groupsMeta.get(which).getId() + ",");
							}
							else {
								String tmp = sendList.toString();
								// Removal example: sendList "3,12," unchecking id 3 becomes
								// ",3,12," then ",12," after the replace, and substring(1) leaves
								// "12,".
								tmp = ("," + tmp).replace("," + groupsMeta.get(which).getId() + ",", ",").substring(1);
								sendList.delete(0, sendList.length());
								sendList.append(tmp);
							}
							
						}
					}).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The progress dialog shows again while the new list is saved and
							// services are refreshed on another worker. The rebuild message and
							// the dismissal are posted back to the main thread.
							progressDialog.show();
							new Thread(new Runnable(){
								@Override
								public void run() {
									ad.setJoinedServerGroups(sendList.toString());
									ContactsList.refreshServices(context);
									handler.post(new Runnable(){
								        @Override
								        public void run() {
								        	 Message msg = handler.obtainMessage(RESTORE_ALL_CONTACTS);
								             handler.sendMessage(msg);
								             progressDialog.dismiss();
								        }
									});

								}
					    		}).start();
						}

					}).setTitle(context.getResources().getString(R.string.home_groupcreate_pick_contact));
					// The dialog was built on the worker thread, so showing it and dismissing the
					// progress dialog are posted to the main thread.
					handler.post(new Runnable(){    
				        @Override
				        public void run() {
				        	progressDialog.dismiss();
				        	builder.show();
				        }
					});
				} else {
					// When the metadata is null only a console line is printed and the progress
					// dialog is closed; no dialog appears.
					System.out.println("Server connection error");
					progressDialog.dismiss();
				}
		

			}
    		}).start();
	}
	
	private void disconnect(boolean quit) {
		// Broadcasts the outgoing-unregister action naming this activity as the component; with
		// quit set the activity also finishes.
		Intent intent = new Intent("com.normetix.service.ACTION_OUTGOING_UNREGISTER");
		intent.putExtra("outgoing_activity", new ComponentName(this, HomePageActivity.class));
		sendBroadcast(intent);
		if (quit) {
			finish();
		}
    }
	/**
	 * Walks the XML asset one event at a time and stops at the first start tag whose name equals
	 * the ISO code, ignoring case. It returns the text of the event after that tag. A missing tag,
	 * an unreadable asset or a parse error all give null.
	 */
	private String getCountryCodeFromXML(String countryISO){
		String mcc = null;
		String tagName = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser parser = factory.newPullParser();
			InputStream raw = getApplicationContext().getAssets().open("mcc.xml");
			parser.setInput(raw, null); 
			int eventType = parser.getEventType();

			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case  XmlPullParser.START_DOCUMENT: break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					if(tagName.equalsIgnoreCase(countryISO)){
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
		}
		return mcc;
	}
    /**
     * Runs on the main thread from the handler. Contacts load in the background, while groups are
     * fetched synchronously with a new adapter so the expandable list starts clean. More loaders
     * and a group refresh follow to bring both lists up to date.
     */
    private void restoreAndLoadAllContacts() {
		new Thread(new ContactLoader(null)).start();
		ContactsList cl = new ContactsList();
		groups = cl.getServerContactsWithServerGroups(context);
		groupListAdapter = new GroupListAdapter(context, groups);
		groupListView.setAdapter(groupListAdapter);
		if (contacts.size() == 0) {
			new Thread(new ContactLoader(null)).start();	
		} else {
			new Thread(new ContactRefresher()).start();		
		}
		new Thread(new GroupRefresher()).start();
    
    }
}
