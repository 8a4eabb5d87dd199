/*
 * Shows one conversation, chosen by the "contact_number" intent extra, which may name a single
 * contact, a group or a user wall, and lets the user send text, speech-recognized text, voice
 * recordings, photos and files to it. Rows are loaded on background threads through
 * PortalDataFetcher into the shared `rows` list, and the list adapter is built and refreshed only
 * on the UI thread through `handler` message codes. Outgoing packets are ComPacket strings sent
 * through the bound ISipService. Incoming packets arrive as broadcasts that the receiver
 * registered in onResume forwards to the handler. onCreate binds the service and starts the first
 * load, onServiceConnected sends an online check and starts marking unread rows as read, and
 * onResume/onPause register and unregister the receiver and set and clear the contact currently
 * being viewed.
 */
package com.nortarex.message;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.nortarex.badge.ShortcutBadger;
import com.nortarex.configuration.AppDefault;
import com.nortarex.emojicon.EmojiconGridView;
import com.nortarex.emojicon.EmojiconsPopup;
import com.nortarex.emojicon.emoji.Emojicon;
import com.nortarex.home.HomePageActivity;
import com.nortarex.menu.HelpActivity;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.models.ServerContact;
import com.nortarex.models.portal.ExcelMessage;
import com.nortarex.models.portal.GenericFileMessage;
import com.nortarex.models.portal.History;
import com.nortarex.models.portal.ImageMessage;
import com.nortarex.models.portal.PDFMessage;
import com.nortarex.models.portal.PPTMessage;
import com.nortarex.models.portal.PortalRow;
import com.nortarex.models.portal.TextMessage;
import com.nortarex.models.portal.VoiceRecordMessage;
import com.nortarex.models.portal.WordMessage;
import com.nortarex.utils.EmoticonParser;
import com.nortarex.utils.IOManager;
import com.nortarex.utils.ImageProcessor;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.ObservableHorizontalScrollView;
import com.nortarex.utils.ThemeManager;
import com.nortarex.utils.VoiceRecorder;
import com.normetix.api.ISipService;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.ManualGroupOperations;
import com.normetix.db.ManualGroupUserOperations;
import com.normetix.db.MessageOperations;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.service.TranslationService;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.ui.incall.InTranslateCall;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.ui.prefs.SettingsActivity;
import com.normetix.utils.Compatibility;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardUtils;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

public class MessageActivity extends ListActivity {


  /**
   * Codes for the `what` field of messages sent to `handler`. Together with
   * ADAPTER_NOTIFY_SELECTLESS, LOAD_ADAPTER and STATUS_UPDATE further down they take the values 0
   * to 5, and they must stay distinct because handleMessage switches on them.
   */
  private static final int ADAPTER_NOTIFY = 1;
  private static final int MESSAGE_RECEIVED = 0;
  private static final int SEND_MESSAGE = 2;

  /**
   * CHANGE_PREFS is the request code used when the global preferences screen is opened. The public
   * values that follow are option-menu item ids, and onOptionsItemSelected tells them apart in a
   * single switch that also handles android.R.id.home and the literal 99.
   */
  private static final int CHANGE_PREFS = 1;
  public static final int ACCOUNTS_MENU = 2;
  public static final int PARAMS_MENU = 3;
  public static final int CLOSE_MENU = 4;
  public static final int HELP_MENU = 5;
  public static final int DISTRIB_ACCOUNT_MENU = 6;
  public static final int CALL_DIALOG = 89;

  /**
   * Ids of the copy and trash items added to the contextual action bar while list rows are being
   * multi-selected.
   */
  public static final int COPY_MODE = 91;
  public static final int DELETE_MODE = 92;
  private static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;

  /**
   * Menu id of the clock item that opens the message lifetime chooser. It is separate from the
   * `lifeSpan` field, which holds the chosen number of seconds.
   */
  public static final int LIFE_SPAN = 90;
  
  public static final int EDIT_GROUP = 93;
  public static final int LEAVE_GROUP = 94;
  
  public static final int CHANGE_VOICE_MESSAGE_STATE = 95;
 
  public static final int CHANGE_TRANSLATE_LANGUAGE_MENU = 96;
  public static final int CHANGE_PORTAL_BACKGROUND_MENU = 97;
  public static final int REFRESH_CONTACTS_MENU = 98;
  public static final int PICK_IMAGE_BACKGROUND = 111;

  /**
   * The incoming-message receiver registered in onResume filters on this action. Broadcasts with
   * it are read for the extras message_body, message_from, message_lifespan and message_id.
   */
  public static final String MESSAGE_RECEIVER_ACTION = "android.intent.action.MAIN";
  
  /**
   * Becomes true on any sign that a one-to-one peer is online: an incoming message, a
   * clientonlineresponse, or server status "1". An OFFLINE broadcast sets it back to false. The
   * call dialog needs it to be true, and the read-marking thread waits for it.
   */
  private boolean online = false;

  private static final int RESULT_SPEECH_TO_TEXT = 11;
 
  /**
   * Lifetime in seconds copied into every outgoing packet. It is -1 when disabled and otherwise 3,
   * 5, 10 or 60, as picked in the LIFE_SPAN dialog. Group bookkeeping in the call and receive
   * paths runs only while it is -1.
   */
  private int lifeSpan = -1;
  
  /**
   * AIDL proxy to the SIP service. It is null until onServiceConnected runs and is set back to
   * null on disconnect and in onDestroy.
   */
  private ISipService service;

  /**
   * Backing list of the adapter. It stays null until the first loadContent finishes, and each
   * loadContent replaces it with a new list. Appends from worker threads are posted to the handler
   * so that they run on the UI thread.
   */
  private ArrayList<PortalRow> rows = null;
  private PortalAdapter adapter;
  private EditText text;
  /**
   * Normalized form of `number`. It is used as the SIP destination, as the key for loading content
   * and as the value stored as the conversation being viewed.
   */
  private String remoteContact;

  /**
   * Raw number from the intent. The code checks whether it contains GROUP_NUMBER_PREFIX or
   * USER_WALL_NUMBER to switch between group, wall and one-to-one behavior.
   */
  private String number;
  private Context context;
  /**
   * List header that loads the previous page of messages when clicked. It is removed from the list
   * once a load returns fewer rows than PortalDataFetcher.PORTAL_MESSAGECOUNT.
   */
  private ViewGroup header;
  private BroadcastReceiver incomingMessageReceiver;
  private SipNotifications notifications;
  private Button callButton;
  private Button videoCallButton;
  private Button translateCallButton;
  private Button voiceMessageButton;
  private Button attachButton;
  private Button emoticonSelectButton;
  private Button micButton;
  private static final int CAMERA_REQUEST = 1888;
  private static final int PICK_IMAGE = 1889;
  /**
   * MediaStore row inserted just before the camera is launched. The camera writes the photo to it,
   * and CameraImageSender later reads the file path from it.
   */
  private Uri cameraImageUriTmp;
  /**
   * One-shot switch that makes the next onResume skip its reload and set the flag back to true. It
   * is cleared while contentLoader runs and when speech recognition is launched, so that coming
   * back from the recognizer keeps the current rows.
   */
  private boolean canLoadContent = true;
  private static final int ADAPTER_NOTIFY_SELECTLESS=3;
  private static final int LOAD_ADAPTER=4;
  private static final int STATUS_UPDATE=5;
  /**
   * Time in milliseconds when the last "writingstart" notification was sent. It is used to send at
   * most one notification every 10 seconds while typing.
   */
  private long lastWritingNotifySendTime = 0;

  /**
   * Created while the activity is being constructed on the main thread, so handleMessage runs on
   * the UI thread. Every worker thread in this class hands its list and view changes to it.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // arg2 carries the local message id from the broadcast's message_id extra, or -1 when the
      // extra is missing.
      final int currentMessageId = msg.arg2;
      super.handleMessage(msg);
      switch (msg.what) {
        case MESSAGE_RECEIVED:

          PortalDataFetcher unreadFetcher = new PortalDataFetcher(context);
          // The launcher badge is set to the total number of unread messages across all
          // conversations, not just this one.
          int unreadTotal = unreadFetcher.getUnreadTotalMessageCount();
          
          ShortcutBadger.with(context).count(unreadTotal);
          
          // In a one-to-one chat any incoming message shows that the peer is online. The subtitle
          // is switched to the online text, and the three call buttons, which start disabled at
          // alpha 60, are enabled at full alpha.
          if(!number.contains(Variables.GROUP_NUMBER_PREFIX) && !number.contains(Variables.USER_WALL_NUMBER)){
          getActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>"+
          		context.getResources().getString(R.string.message_online)+" </font>"));
          
          online=true;
          
          callButton.setEnabled(true);
          callButton.getBackground().setAlpha(255);
          
          videoCallButton.setEnabled(true);
          videoCallButton.getBackground().setAlpha(255);

          translateCallButton.setEnabled(true);
          translateCallButton.getBackground().setAlpha(255);
          
          
          }
          
          // The read receipt uses the remote id of the newest stored message helper record. If
          // there is no record, the id stays -1 and no receipt is sent.
          int currentRemoteMessageId=-1;
          MessageOperations mo = new MessageOperations(context);
          MessageHelperPojo lastMessage = mo.getLastMessage();
          if(lastMessage!=null){
            currentRemoteMessageId = mo.getLastMessage().getRemoteId();
          }
          
          ComPacket packetRead = new ComPacket(context);
          packetRead.to = number;
          packetRead.type = "notification";
          packetRead.notificationType = "read";
          packetRead.notificationId = currentRemoteMessageId;
          String tmpRemote = remoteContact;
          // In a group the receipt goes to the author of the last message rather than to the
          // group. The stored SIP message body is parsed as a ComPacket, its `from` becomes both
          // the SIP destination (after normalization) and packet.to, and groupTo is cleared.
          if(number.contains(Variables.GROUP_NUMBER_PREFIX) && lastMessage!=null){
            PortalDataFetcher pdf = new PortalDataFetcher(context);
            SipMessage tmpMsg = pdf.getMessage(lastMessage.getId());
            packetRead.groupTo = "";
            if(tmpMsg != null){
              tmpRemote =  new ComPacket(tmpMsg.getBody()).from;
              tmpRemote = ContactsList.normalizeNumber(tmpRemote);
              packetRead.to =  new ComPacket(tmpMsg.getBody()).from;
            }
          }
          // send read notification
          if(currentRemoteMessageId!=-1)
            try {
              service.sendMessage(packetRead.toString(), tmpRemote, 0);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
          
          ComPacket packet = (ComPacket) msg.obj;

          PortalDataFetcher pdf = new PortalDataFetcher(context);
          // Turns the packet into a displayable row. A null result means the packet was a control
          // notification rather than content.
          PortalRow row = pdf.parseIncomingCommunicationPacket(packet, currentMessageId);
          if (row != null)
          {
            // The new row is appended and the list scrolls to the last adapter position.
            rows.add(row);
            adapter.notifyDataSetChanged();
            setSelection(adapter.getCount() - 1);
          }else
          {
            // Handles control notifications. clientonlineresponse marks a one-to-one peer as
            // online. ack and read only redraw the list, reset the adapter and scroll to the
            // newest row so that delivery marks are drawn again.
            if(packet.type.equals("notification"))
            {
              if(packet.notificationType.equals("clientonlineresponse"))
              {
                
                  if(!number.contains(Variables.GROUP_NUMBER_PREFIX) && !number.contains(Variables.USER_WALL_NUMBER)){
                    getActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>"+
                        context.getResources().getString(R.string.message_online)+" </font>"));
                    
                    online=true;
                    
                    callButton.setEnabled(true);
                    callButton.getBackground().setAlpha(255);

                    videoCallButton.setEnabled(true);
                    videoCallButton.getBackground().setAlpha(255);

                    translateCallButton.setEnabled(true);
                    translateCallButton.getBackground().setAlpha(255);
                  }
               
              }else if(packet.notificationType.equals("ack")){
                
                adapter.notifyDataSetChanged();
                setListAdapter(adapter);
                setSelection(adapter.getCount() - 1);
              }else if(packet.notificationType.equals("read")){
                
                adapter.notifyDataSetChanged();
                setListAdapter(adapter);
                setSelection(adapter.getCount() - 1);
              }
            }
          }

          break;

        // Sends a prepared packet on the UI thread. If the service is not bound, the packet is
        // dropped after a console line is printed.
        case SEND_MESSAGE:
          final ComPacket sendPacket = (ComPacket) msg.obj;

          try
          {
            if (service != null)
            {
            	System.out.println("servise not null");
              service.sendMessage(sendPacket.toString(), remoteContact, 0);
            }else
        	   System.out.println("servise null");
            
          } catch (RemoteException e)
          {
            e.printStackTrace();
          }

          break;

        // Worker threads post their rows.add first and send this code afterwards. Both go into the
        // same handler queue in FIFO order, so the new row is already in the list when the adapter
        // is notified. The header is removed when fewer than a page of rows is held.
        case ADAPTER_NOTIFY:
          if (adapter != null)
          {
        	 
            adapter.notifyDataSetChanged();
            setListAdapter(adapter);
            setSelection(adapter.getCount() - 1);
          }

          if (rows != null && rows.size() < PortalDataFetcher.PORTAL_MESSAGECOUNT)
            getListView().removeHeaderView(header);
          break;
          
        // arg1 is the number of older rows just added at the front. Selecting that position keeps
        // the list near the rows the user was reading instead of jumping to the newest message.
        case ADAPTER_NOTIFY_SELECTLESS:
          adapter.notifyDataSetChanged();
          setListAdapter(adapter);
          setSelection(msg.arg1);
          break;
          
        // Runs after loadContent has replaced `rows`. It builds a new adapter around that list and
        // the current service, shows it, and scrolls to the end.
        case LOAD_ADAPTER:
          adapter = new PortalAdapter(context,rows,service);

          adapter.notifyDataSetChanged();
          setListAdapter(adapter);
          setSelection(adapter.getCount() - 1);

          
          // A first page shorter than PORTAL_MESSAGECOUNT means there is no older history, so the
          // "load more" header is removed.
          if (rows.size() < PortalDataFetcher.PORTAL_MESSAGECOUNT)
            getListView().removeHeaderView(header);
          break;
          
        case STATUS_UPDATE:
          
          // When arg1 is 0, obj is the subtitle text to show, such as "last seen …" or "writing".
          // Any other arg1 marks the peer as online and enables the call buttons. This case has no
          // break and falls into default, which only breaks.
          if(msg.arg1==0){
            
            String statusInfo = (String)msg.obj;
            getActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>"+statusInfo+" </font>"));
          }else{
            
            getActionBar().setSubtitle(Html.fromHtml("<font color='#ffffff'>"+
                context.getResources().getString(R.string.message_online)+" </font>"));
            
            online=true;
            
            callButton.setEnabled(true);
            callButton.getBackground().setAlpha(255);

            videoCallButton.setEnabled(true);
            videoCallButton.getBackground().setAlpha(255);

            translateCallButton.setEnabled(true);
            translateCallButton.getBackground().setAlpha(255);

          }
          
        default:
          break;
      }
    }
  };
  /**
   * When the service connects, the proxy is stored, a clientonlinecheck is sent to one-to-one
   * peers, and a thread is started that marks rows unread by this user as read and sends receipts
   * for them.
   */
  private ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      service = ISipService.Stub.asInterface(binder);
      Thread messageReadChecker = new Thread(new Runnable()
      {
        private boolean isRunning = false;

        @Override
        public void run()
        {
          // Checks once per second until rows have loaded and the peer is online. It gives up once
          // the counter passes 10, which is after at most 11 sleeps, and then continues either
          // way.
          int sleepCounter=0;
          while (rows == null || !online)
          {
            try
            {
              Thread.sleep(1000);
            } catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            sleepCounter++;
            if(sleepCounter>10)
              break;
          }
            
            // Walls are skipped. The loop runs over a copy of `rows` so that rows added on the UI
            // thread meanwhile do not change the list being iterated.
            if(!number.contains(Variables.USER_WALL_NUMBER)){
              MessageOperations mo = new MessageOperations(context);
              
              ArrayList<PortalRow> tmpRows = new ArrayList<PortalRow>();
              tmpRows.addAll(rows);
              for (PortalRow row : tmpRows)
              {
                int id = (int) row.getId();
                MessageHelperPojo mhp = mo.getMessage(id);
                // Only messages whose stored state is STATE_SELF_UNREAD are handled. Each one is
                // first saved as STATE_SELF_READ, so a later pass will not send the receipt again,
                // and the receipt is then sent both over SIP and through WsConnector.setMessage.
                if (service != null && mhp != null && mhp.getState() == MessageHelperPojo.STATE_SELF_UNREAD)
                {
                  mhp.setState(MessageHelperPojo.STATE_SELF_READ);
                  mo.updateMessage(mhp);
                  
                  ComPacket packetRead = new ComPacket(context);
                  packetRead.to = number;
                  packetRead.type = "notification";
                  packetRead.notificationType = "read";
                  packetRead.notificationId = mhp.getRemoteId();
                  String tmpRemote = remoteContact;
                  if(number.contains(Variables.GROUP_NUMBER_PREFIX)){
                    PortalDataFetcher pdf = new PortalDataFetcher(context);
                    SipMessage tmpMsg = pdf.getMessage(id);
                    packetRead.groupTo = "";
                    if(tmpMsg != null){
                      tmpRemote =  new ComPacket(tmpMsg.getBody()).from;
                      tmpRemote = ContactsList.normalizeNumber(tmpRemote);
                      packetRead.to =  new ComPacket(tmpMsg.getBody()).from;
                    }
                  }
                  try
                  {
                    service.sendMessage(packetRead.toString(), tmpRemote, 0);
                    WsConnector wsc  = new WsConnector();
                    AppDefault ad = new AppDefault(context);
                    wsc.setMessage(ad.getMyNumber(), number, packetRead.toString());
                  } catch (RemoteException e)
                  {
                    e.printStackTrace();
                  }
                }

              }
              tmpRows.clear();
            }
        }
      });
      

      try
      {
        // The online check goes only to one-to-one peers. The answer comes back as a
        // clientonlineresponse broadcast, which the MESSAGE_RECEIVED case handles.
        if (!number.contains(Variables.GROUP_NUMBER_PREFIX) && !number.contains(Variables.USER_WALL_NUMBER))
        {
          ComPacket packetCheck = new ComPacket(context);
          packetCheck.to = number;
          packetCheck.type = "notification";
          packetCheck.notificationType = "clientonlinecheck";
          service.sendMessage(packetCheck.toString(), remoteContact, 0);
        }
        // The read-marking thread is started inside the same try block, so a RemoteException from
        // the online check means it is not started.
        messageReadChecker.start();

      } catch (RemoteException e)
      {
        e.printStackTrace();
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      service = null;
    }
  };
  /**
   * Deadline in milliseconds until which the peer counts as typing. Each WRITING broadcast moves
   * it 12 seconds past the current time.
   */
  private long untilWriting = 0;
  /**
   * One-shot loader started from onCreate. While it runs, canLoadContent is false, so an onResume
   * in that window skips its own load and only sets the flag back to true.
   */
  Thread contentLoader = new Thread(new Runnable()
  {
    private boolean isRunning = false;

    @Override
    public void run()
    {
      canLoadContent=false;
      loadContent();
      canLoadContent = true;
    }
  });

  /**
   * Sets up the whole screen: binds the service, reads the intent extras, sets the title, icon and
   * online status, installs the list header and starts the first content load. It then wires every
   * button, the text watchers, the multi-select mode, the microphone and the emoji popup, and
   * finally applies theme resources and disables the call buttons.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.message_activity);

    context = this;

    Intent intent = new Intent(this, SipService.class);
    // Binding is asynchronous, so `service` stays null for the rest of onCreate until
    // onServiceConnected runs.
    bindService(intent, connection, Context.BIND_AUTO_CREATE);

    text = (EditText)findViewById(R.id.text);
    EmoticonParser ep = new EmoticonParser(context);
    text.addTextChangedListener(ep);
    
    Bundle extras = getIntent().getExtras();
    // Extras must be present and must hold contact_number. contact_photo_uri is optional.
    number = extras.getString("contact_number");
    String contactPhotoUri = extras.getString("contact_photo_uri");

    
    getActionBar().setBackgroundDrawable(getResources().getDrawable(ThemeManager.getDrawableId(context,"action_bar_background")));
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // With no photo URI, the icon is an avatar generated from the contact's name. Otherwise the
    // photo is loaded, scaled to 200x200 and cut into a circle. If loading fails, `b` stays null
    // and the default icon is kept.
    if (contactPhotoUri == null || contactPhotoUri.equals(""))
    {
      getActionBar().setIcon(Contact.getAvatarIcon(ContactsList.getName(number,context)));
    }else
    {
      Uri phUri = Uri.parse(contactPhotoUri);
      Bitmap b = null;
      try
      {
        b = MediaStore.Images.Media.getBitmap(context.getContentResolver(), phUri);
      } catch (FileNotFoundException e)
      {
        e.printStackTrace();
      } catch (IOException e)
      {
        e.printStackTrace();
      }

      if (b != null)
      {
        // getRoundedRectBitmap draws only the top-left 200x200 area of its input, so the photo is
        // scaled to exactly that size first.
        b=Bitmap.createScaledBitmap(b, 200, 200, true);
        getActionBar().setIcon(new BitmapDrawable(getResources(), getRoundedRectBitmap(b,200)));
      }
    }

    getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>"+ContactsList.getName(number,context)+" </font>"));
    
    ContactsList.restoreOnlineList(context);
    
    // Only when a network is connected does a worker thread ask the server for the peer's status.
    // "1" means online and is reported with STATUS_UPDATE arg1=1, and "0" shows nothing. Any other
    // value is read as the last-seen time in epoch milliseconds.
    ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = connManager.getActiveNetworkInfo();
    if(ni != null && ni.isConnected()){
      
      final AppDefault adf = new AppDefault(context);
      
      new Thread(new Runnable() {
        @Override
        public void run() {
          
          WsConnector wsc = new WsConnector();
          try {
            
            // get() blocks this worker thread until the web service answers, which is why the call
            // is not made on the UI thread.
            String status = wsc.getUserStatus(adf.getMyNumber(),adf.getPrivateKey(),number).get();
            if(status!=null){
              if(status.equals("1")){
                ContactsList.addOnlineList(number,context);
                Message msg = handler.obtainMessage(STATUS_UPDATE);
                msg.arg1=1;
                handler.sendMessage(msg);
              }else if(status.equals("0"))
                return;
              else{
              
                long dateLong = Long.parseLong(status);
                long diff = new Date().getTime() - dateLong;
                String statusInfo = context.getResources().getString(R.string.last_seen)+" ";
                // The difference is turned into minutes and shown in the largest unit that is not
                // zero. 40 minutes gives 40/60=0, shown as "40 minutes". 150 minutes gives 2 hours
                // and 2/24=0, shown as "2 hours". 3000 minutes gives 50 hours, which is 2 days.
                diff = diff/1000/60;
                if((diff/60) == 0)
                  statusInfo += diff+" "+context.getResources().getString(R.string.minutes)+" "+
                      context.getResources().getString(R.string.ago);
                else if((diff/60/24) == 0)
                  statusInfo += (diff/60)+" "+context.getResources().getString(R.string.hours)+" "+
                  context.getResources().getString(R.string.ago);
                else
                  statusInfo += (diff/60/24)+" "+context.getResources().getString(R.string.days)+" "+
                  context.getResources().getString(R.string.ago);
                
                Message msg = handler.obtainMessage(STATUS_UPDATE);
                msg.arg1=0;
                msg.obj=statusInfo;
                handler.sendMessage(msg);
              }
            }
          
            
          } catch (InterruptedException e) {
            e.printStackTrace();
          } catch (ExecutionException e) {
            e.printStackTrace();
          }
          
        }
      }).start();
      
    }
    
    notifications = new SipNotifications(this);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Opening a conversation clears every notification this app has posted, not just this
    // contact's.
    nm.cancelAll();

    LayoutInflater inflater = getLayoutInflater();
    // Inflated against the list view with attachToRoot false, so that it gets the list's layout
    // params without being added twice.
    header = (ViewGroup) inflater.inflate(R.layout.portal_list_header, getListView(), false);

    // Runs on the UI thread. It fetches the page of messages dated before the first displayed row,
    // hides the header when that page is short, and adds any rows to the front before asking the
    // handler to redraw without jumping. It needs `rows` to be non-empty.
    header.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        PortalDataFetcher pdf = new PortalDataFetcher(context);
        ArrayList<PortalRow> loadRows = pdf.getContent(remoteContact, rows.get(0).getDate().getTime());
        if (loadRows.size() < PortalDataFetcher.PORTAL_MESSAGECOUNT)
          v.setVisibility(View.INVISIBLE);
        
        if(loadRows.size()!=0){
          rows.addAll(0, pdf.getContent(remoteContact, rows.get(0).getDate().getTime()));
          Message msg = handler.obtainMessage(ADAPTER_NOTIFY_SELECTLESS);
          msg.arg1=loadRows.size();
          handler.sendMessage(msg);
        }
      }
    });
    // Added before any adapter is set, which older platform versions require. The header is also
    // not selectable, so it cannot be checked in multi-select mode.
    getListView().addHeaderView(header, null, false);

    // Must be set before contentLoader starts, because loadContent and the header's click handler
    // both query by remoteContact.
    remoteContact = ContactsList.normalizeNumber(number);
    
    View activityRoot = findViewById(R.id.message_activity_root);
    View writeBar = findViewById(R.id.bottom_write_bar);
    
    
    if (canLoadContent)
      contentLoader.start();
    
    AppDefault ad = new AppDefault(context);
    // The stored background setting is used as a file path when such a file exists, and otherwise
    // as a themed drawable name. Without a setting the default portal background is used.
    if(ad.getPortalBackground2()!=null && new File(ad.getPortalBackground2()).isFile()){
      getWindow().setBackgroundDrawable(Drawable.createFromPath(ad.getPortalBackground2()));
    }else if(ad.getPortalBackground2()!=null){
      getWindow().setBackgroundDrawableResource(ThemeManager.getDrawableId(context,ad.getPortalBackground2()));
    }else{
      getWindow().setBackgroundDrawableResource(ThemeManager.getDrawableId(context,"w_01_portal_background"));
    }
    
    
    voiceMessageButton= (Button)findViewById(R.id.portal_voice_message_button);
    voiceMessageButton.setOnClickListener(new Button.OnClickListener() {

      @Override
      public void onClick(View v) {
        
        startVoiceTranslate();

      }
    });

    translateCallButton= (Button)findViewById(R.id.portal_translate_call_button);

    
    // A translated call opens InTranslateCall with the raw number and closes this conversation.
    translateCallButton.setOnClickListener(new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
          
          Intent intent = new Intent(context,InTranslateCall.class);
          intent.putExtra("translateToCallOut", number);
          context.startActivity(intent);
          finish();

        }
    });
    
    callButton= (Button)findViewById(R.id.portal_call_button);
    
    // Before dialing, the friend's last connection time is updated, and so is the group's when no
    // message lifetime is set. The call then goes out through the service to the normalized
    // number.
    callButton.setOnClickListener(new Button.OnClickListener() {

      @Override
      public void onClick(View v) {

        
        Contact rcontact = ContactsList.getFriend(context,number);
        
        if(rcontact!=null){
          rcontact.setLastConnectionDate(new Date().getTime());
          ContactsList.updateFriend(context, rcontact);
        }
        ContactsList cl = new ContactsList();
        Group group = cl.searchGroupByNumber(context, number);
        if(lifeSpan == -1){
          if(group != null){
            group.setLastConnectionDate(new Date().getTime());
            ContactsList.updateGroup(context, group);
          }
        }
        
        
        try
        {
          service.makeCall(ContactsList.normalizeNumber(number), 0);
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }

      }
    });
    
    text.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(final Editable s)
      {
        // resend the writing notification at most every 10 seconds
        if(!number.contains(Variables.GROUP_NUMBER_PREFIX))
          if(new Date().getTime()-lastWritingNotifySendTime > 10000){
            ComPacket packet = new ComPacket(context);
            packet.type="notification";
            packet.notificationType="writingstart";
            packet.to=number;
            MessageSender.sendStaticSipMessage(packet.toString(), number);
            lastWritingNotifySendTime=new Date().getTime();
          }

        // Posted so the swap happens after the current edit. An empty field shows the microphone
        // and attach buttons, and any text shows the send button in their place.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (s.length() == 0)
            {
              findViewById(R.id.sendButt).setVisibility(View.INVISIBLE);
              findViewById(R.id.message_activity_mic_button).setVisibility(View.VISIBLE);
              attachButton.setVisibility(View.VISIBLE);
            } else
            {
              findViewById(R.id.message_activity_mic_button).setVisibility(View.INVISIBLE);
              findViewById(R.id.sendButt).setVisibility(View.VISIBLE);
              attachButton.setVisibility(View.INVISIBLE);
            }
          }
        });

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // The first character typed (length 1) sends "writingstart" at once and stamps the time.
        // afterTextChanged, which runs right after it for the same keystroke, then sees less than
        // 10 seconds gone and sends nothing more.
        if(!number.contains(Variables.GROUP_NUMBER_PREFIX) && s.toString().length()==1 ){
          
          ComPacket packet = new ComPacket(context);
          packet.type="notification";
          packet.notificationType="writingstart";
          packet.to=number;
          MessageSender.sendStaticSipMessage(packet.toString(), number);
          lastWritingNotifySendTime=new Date().getTime();  
        }
      }
    });
    
    
    Button pickImageButton = (Button)findViewById(R.id.portal_button_temp);
    pickImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,context.getResources().getString(R.string.home_select_image)), PICK_IMAGE);

      }
    });
    
    // An empty MediaStore image row is inserted first and passed as EXTRA_OUTPUT, so that the
    // camera saves the full-size photo there. onActivityResult with CAMERA_REQUEST then starts
    // CameraImageSender, which reads it back.
    Button cameraBt = (Button)findViewById(R.id.portal_button_camera);
    cameraBt.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, context.getResources().getString(R.string.message_new_picture));
        values.put(MediaStore.Images.Media.DESCRIPTION, context.getResources().getString(R.string.message_from_your_camera));
        cameraImageUriTmp = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUriTmp);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
      }
    });
 
    videoCallButton= (Button)findViewById(R.id.call_video_button);
    // The peer first receives a "videocall" notification packet, and then a call is placed with
    // the opt_call_video option set.
    videoCallButton.setOnClickListener(new Button.OnClickListener() {

      @Override
      public void onClick(View v) {
        
        ComPacket packet = new ComPacket(context);
        packet.to = number;
        packet.type = "notification";
        packet.notificationType = "videocall";
        try
        {
          service.sendMessage(packet.toString(), remoteContact, 0);
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }

        Bundle b = new Bundle();
        b.putBoolean("opt_call_video", true);


        try
        {
          service.makeCallWithOptions(ContactsList.normalizeNumber(number), 0, b);
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }
        
      }
    });
    
    
    // Long-press starts a modal multi-select, and the callbacks below keep the adapter's selection
    // in step with the checked rows.
    getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
    {
    Menu menu;
      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu)
      {
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode)
      {
        adapter.clearSelectedList();
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu)
      {
        this.menu = menu;
        MenuItem copyItem = menu.add(0, COPY_MODE, 0, "");  
        copyItem.setIcon(ThemeManager.getDrawableId(context,"copy_ico"));
        copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item = menu.add(0, DELETE_MODE, 0, "");
        item.setIcon(ThemeManager.getDrawableId(context,"trash_ico"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (adapter != null)
          adapter.clearSelectedList();
        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item)
      {
        switch (item.getItemId())
        {
          case COPY_MODE:
            adapter.clipboardSelected();
            break;
          case DELETE_MODE:
            adapter.removeSelected();
            break;
        }
        return false;
      }

      @Override
      public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
      {
        // List positions count header views, so the header count is subtracted to get the index in
        // `rows`. History rows cannot be selected. Checking an image row hides menu item 0, the
        // copy item, because it is added first.
        int i = position - getListView().getHeaderViewsCount();
        if(!(rows.get(i) instanceof History))
          adapter.toggleSelected(i);
        
        //You cannot copy an image
        if(rows.get(i) instanceof ImageMessage){
          this.menu.getItem(0).setEnabled(false);
          this.menu.getItem(0).setVisible(false);
        }
      }

    });

    
    // A single recorder serves every press. Pressing down beeps and starts recording. Releasing
    // stops it and returns the file path, or null, and a worker thread sends the recording when
    // there is a path. Returning false leaves the touch event unconsumed.
    VoiceRecorder vr = new VoiceRecorder(context);
    micButton = (Button) findViewById(R.id.message_activity_mic_button);
    micButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction())
        {
          case MotionEvent.ACTION_DOWN: {
            // The beep plays on the notification stream at volume 70 of the generator's 0–100
            // range.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            vr.startRecording();
            break;
            }
          case MotionEvent.ACTION_UP: {

            String filePath = vr.stopRecording();
            
            if(filePath != null){
              Thread sendVoiceRecordMessage = new Thread(new VoiceRecordMessageSender(filePath));
              sendVoiceRecordMessage.start();
            }
            
            break;
            }
        }

        return false;
      }
    });

    attachButton = (Button) findViewById(R.id.message_activity_attach_button);
    attachButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        
        // The soft keyboard is hidden before the attach popup opens so that the keyboard does not
        // cover the popup.
        View view = getCurrentFocus();
        if (view != null)
        {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        
        showAttachDialog(activityRoot);
      }
    });;

    // The emoji popup is anchored to the activity root and sized to the soft keyboard's height.
    final EmojiconsPopup popup = new EmojiconsPopup(activityRoot, this);
    popup.setSizeForSoftKeyboard();

    //If the emoji popup is dismissed, change emojiButton to smiley icon
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            changeEmojiKeyboardIcon(emoticonSelectButton, ThemeManager.getDrawableId(context,"smiley"));
        }
    });
    
  //If the text keyboard closes, also dismiss the emoji popup
    popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

        @Override
        public void onKeyboardOpen(int keyBoardHeight) {
        }

        @Override
        public void onKeyboardClose() {
            if(popup.isShowing())
                popup.dismiss();
        }
    });

  //on emoji clicked, add it to edittext
    popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            if (text == null || emojicon == null) {
                return;
            }

            // With no cursor, the emoji is appended at the end. Otherwise it replaces the
            // selection, and min/max make a selection made backwards work the same way.
            int start = text.getSelectionStart();
            int end = text.getSelectionEnd();
            if (start < 0) {
            	text.append(emojicon.getEmoji());
            } else {
            	text.getText().replace(Math.min(start, end),
            			Math.max(start, end),
            			emojicon.getEmoji(),
            			0,
            			emojicon.getEmoji().length());
            }
        }
    });

  //on backspace clicked, emulate the KEYCODE_DEL key event
    popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

        @Override
        public void onEmojiconBackspaceClicked(View v) {
            // A synthetic DEL key press lets the field delete a whole emoji as one unit, just as
            // the soft keyboard would.
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
            text.dispatchKeyEvent(event);
        }
    });

  //To toggle between text keyboard and emoji keyboard keyboard(Popup)
    emoticonSelectButton = (Button) findViewById(R.id.emoticon_select_button);
    emoticonSelectButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //If popup is not showing => emoji keyboard is not visible, we need to show it
            if(!popup.isShowing()){

                //If keyboard is visible, simply show the emoji popup
                if(popup.isKeyBoardOpen()){
                    popup.showAtBottom();
                    changeEmojiKeyboardIcon(emoticonSelectButton, ThemeManager.getDrawableId(context,"ic_action_keyboard"));
                }

                //else, open the text keyboard first and immediately after that show the emoji popup
                else{
                	text.setFocusableInTouchMode(true);
                    text.requestFocus();
                    popup.showAtBottomPending();
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                    changeEmojiKeyboardIcon(emoticonSelectButton, ThemeManager.getDrawableId(context,"ic_action_keyboard"));
                }
            }

            //If popup is showing, simply dismiss it to show the undelying text keyboard
            else{
                popup.dismiss();
            }
        }
    });
    
    ImageButton sendButton = (ImageButton) findViewById(R.id.sendButt);
    sendButton.setImageResource(ThemeManager.getDrawableId(context,"portal_send_ico"));

    findViewById(R.id.message_activity_but_rela).setBackgroundResource(ThemeManager.getDrawableId(context,"start_page_input_back"));
    micButton.setBackgroundResource(ThemeManager.getDrawableId(context,"ic_micro_green_bt"));
    writeBar.setBackgroundResource(ThemeManager.getDrawableId(context,"portal_input_background_lineless"));
    callButton.setBackgroundResource(ThemeManager.getDrawableId(context,"call_ico"));
    videoCallButton.setBackgroundResource(ThemeManager.getDrawableId(context,"video_call_button_back"));
    translateCallButton.setBackgroundResource(ThemeManager.getDrawableId(context,"translate_ico"));
    voiceMessageButton.setBackgroundResource(ThemeManager.getDrawableId(context,"translate_speact2text_ico2"));
    pickImageButton.setBackgroundResource(ThemeManager.getDrawableId(context,"attach_ico"));
    cameraBt.setBackgroundResource(ThemeManager.getDrawableId(context,"portal_camera_icon"));
    
    // The call buttons start disabled and dimmed to alpha 60 of 255. They are turned on only once
    // the peer is found to be online.
    callButton.setEnabled(false);
    callButton.getBackground().setAlpha(60);
    videoCallButton.setEnabled(false);
    videoCallButton.getBackground().setAlpha(60);
    translateCallButton.setEnabled(false);
    translateCallButton.getBackground().setAlpha(60);
    
  }

  /**
   * @param button button whose background is changed
   * @param drawableResourceId new background resource
   */
  private void changeEmojiKeyboardIcon(Button button, int drawableResourceId) {
      button.setBackgroundResource(drawableResourceId);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();

  }

  /**
   * Records remoteContact as the conversation being viewed, reloads the rows unless a skip is
   * pending, and registers the receiver for incoming messages. onPause undoes the first and last
   * steps.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    
    AppDefault ad = new AppDefault(context);
    ad.setMessageActivityViewingFor(remoteContact);

    // The reload is skipped once after speech recognition or while contentLoader is running, and
    // the flag is then set back to true.
    if (canLoadContent)
      new Thread(new ContentLoaderRunnable()).start();
    else
      canLoadContent = true;

    IntentFilter iFilter = new IntentFilter(MESSAGE_RECEIVER_ACTION);
    // Each broadcast first resets the unread count of the matching friend, and of the matching
    // group when no lifetime is set. It then branches on message_body: REFRESH, OFFLINE, WRITING,
    // or a packet JSON string.
    incomingMessageReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(final Context context, Intent intent)
      {       
        Contact contact  = ContactsList.getFriend(context,ContactsList.deNormalizeNumber(remoteContact));
        if(contact!=null){
          contact.setUnreadMessageCount(0);
          ContactsList.updateFriend(context, contact);
        }
        
        ContactsList cl = new ContactsList();
        Group group = cl.searchGroupByNumber(context, ContactsList.deNormalizeNumber(remoteContact));
        if(lifeSpan == -1){
          if(group != null){
            group.setUnReadMessageCount(0);
            ContactsList.updateGroup(context, group);
          }
        }
        
        String packetJSON = intent.getStringExtra("message_body");
        // REFRESH only redraws the list through ADAPTER_NOTIFY.
        if (packetJSON.equals("REFRESH")) //Portal wall is refreshed
        {
          Message msg = handler.obtainMessage(ADAPTER_NOTIFY);
          msg.obj = packetJSON;
          handler.sendMessage(msg);

        }else if (packetJSON.equals("OFFLINE") && !number.contains(Variables.GROUP_NUMBER_PREFIX) && 
                intent.getStringExtra("message_from").equals(number))
        {
              if(online){
                String statusInfo = context.getResources().getString(R.string.last_seen)+" ";
                statusInfo += "1 "+context.getResources().getString(R.string.minutes)+" "+
                            context.getResources().getString(R.string.ago);
                Message msg = handler.obtainMessage(STATUS_UPDATE);
                msg.arg1=0;
                msg.obj=statusInfo;
                handler.sendMessage(msg);
                online=false;
              }
            
        }else if (packetJSON.equals("WRITING") && !number.contains(Variables.GROUP_NUMBER_PREFIX) && 
                intent.getStringExtra("message_from").equals(number))
        {
              // Example: WRITING arrives at t=0, so the deadline is 12 s, and its thread checks at
              // 13 s, finds 12 ≤ 13 and restores the online text. If another WRITING came at t=5,
              // the deadline became 17 s, so the first thread leaves the text alone and the second
              // restores it at 18 s.
              untilWriting = new Date().getTime() + 12000;
              
              final String statusInfo = context.getResources().getString(R.string.writing);
              Thread dynamicWritingStatusThread = new Thread(new Runnable() {
                @Override 
                public void run() {
                  
                 Message msg = handler.obtainMessage(STATUS_UPDATE);
                 msg.arg1=0;
                 msg.obj=statusInfo;
                 handler.sendMessage(msg);
                  try {
                    Thread.sleep(13000);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  
                  if(untilWriting <= new Date().getTime()){
                    String onlineInfo = context.getResources().getString(R.string.message_online);
                    Message onlineMsg = handler.obtainMessage(STATUS_UPDATE);
                    onlineMsg.arg1=0;
                    onlineMsg.obj=onlineInfo;
                    handler.sendMessage(onlineMsg); 
                  }
                  
                  
                }
              });
              
              dynamicWritingStatusThread.start();
            
        }       
        else
        {
          // Any other body is parsed as a ComPacket. It is forwarded only when message_from
          // contains this number, with the lifespan in arg1 and the local id in arg2.
          final ComPacket packet = new ComPacket(packetJSON);

          String from = intent.getStringExtra("message_from");
          int lifeSp = intent.getIntExtra("message_lifespan", -1);
          int id = intent.getIntExtra("message_id", -1);
          if (from.contains(number))
          {
            Message msg = handler.obtainMessage(MESSAGE_RECEIVED);
            msg.obj = packet;
            msg.arg1= lifeSp;
            msg.arg2= id;
            handler.sendMessage(msg);
          }        
        }

      }
    };
    // Registration with RECEIVER_NOT_EXPORTED, available from API level 33, keeps other apps'
    // broadcasts from reaching this receiver.
    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(incomingMessageReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(incomingMessageReceiver, iFilter);

  }

  @Override
  public void onPause()
  { 
    super.onPause();
    AppDefault ad = new AppDefault(context);
    ad.setMessageActivityViewingFor(null);
    
    // Every onResume creates and registers a new receiver, and every onPause unregisters it, so
    // the two calls stay paired.
    unregisterReceiver(incomingMessageReceiver);

  }

  @Override
  protected void onDestroy()
  {
    try
    {
      // Unbinding pairs with the bindService in onCreate. The proxy is then set to null so late
      // callbacks find no service.
      unbindService(connection);
    } catch (Exception e)
    {
      // This is not an error here
    }

    service = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    
    // When the screen was opened with call_activity "Home", it simply finishes. Otherwise the home
    // page is started with CLEAR_TOP before finishing, and a slide animation is applied in both
    // cases.
    if (getIntent().getStringExtra("call_activity") != null && getIntent().getStringExtra("call_activity").equals("Home"))
    {
      finish();
    }else{
      Intent homeIntent = new Intent();
      homeIntent.setClass(getApplicationContext(), HomePageActivity.class);
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(homeIntent);
      finish();
    }
    
    overridePendingTransition(R.anim.slide_right_from_left_outside_none_effect, R.anim.slide_right_none_effect);
  }

  /**
   * Runs on a worker thread. It passes now+now as the upper time bound, far after any message's
   * date, so the query the header uses for older pages returns the newest page. The result
   * replaces `rows`, and LOAD_ADAPTER builds the adapter on the UI thread.
   */
  private void loadContent()
  {
    PortalDataFetcher pdf = new PortalDataFetcher(context);
    rows = pdf.getContent(remoteContact, new Date().getTime() + new Date().getTime());
    Message msg = handler.obtainMessage(LOAD_ADAPTER);
    handler.sendMessage(msg);
  }

  private class ContentLoaderRunnable implements Runnable
  {
    private boolean isRunning = false;

    @Override
    public void run()
    {
      loadContent();
    }
  }

  /**
   * Click handler for the send button. Does nothing without a bound service or with text that is
   * empty after trimming. The field is cleared before sending. Group chats address the packet
   * through groupTo.
   */
  public void sendMessage(View v)
  {
    if (service != null)
    {
      final String newMessage = text.getText().toString().trim();
      if (newMessage.length() > 0)
      {
        text.setText("");
        try
        {
          ComPacket packetText = new ComPacket(context);
          packetText.to = number;
          packetText.type = "text";
          packetText.lifespan = lifeSpan;
          packetText.body = newMessage;
          if (number.contains(Variables.GROUP_NUMBER_PREFIX))
          {
            packetText.groupTo = number;
          }else
          {
            packetText.to = number;
          }
          service.sendMessage(packetText.toString(), remoteContact, 0);
          
          PortalDataFetcher pdf = new PortalDataFetcher(getApplicationContext());
          int currentMessageId=0;
          // The local row uses the id of the newest stored text message, or 0 when there is none.
          if(pdf.getLastTextMessage() != null){
            currentMessageId=(int) pdf.getLastTextMessage().getId();
          }
          addNewMessage(new TextMessage(currentMessageId, packetText, true, new Date().getTime(),lifeSpan));
         }catch (RemoteException e)
        {
          e.printStackTrace();
        }	
      }
    }
  }

  

  /**
   * Must be called on the UI thread. It appends the row, notifies the adapter and scrolls to the
   * new row.
   */
  void addNewMessage(TextMessage m)
  {
    rows.add(m);
    adapter.notifyDataSetChanged();
    getListView().setSelection(rows.size() - 1);
  }
  
  void addNewMessage(ImageMessage m)
  {
    rows.add(m);
    adapter.notifyDataSetChanged();
    getListView().setSelection(rows.size() - 1);
  }

  
  
  /**
   * Fire an intent to start the speech recognition activity.
   */
  private void startVoiceTranslate() {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, OutgoingCallPstn.OUT_LANGUAGE);
      
      try {
        startActivityForResult(intent, RESULT_SPEECH_TO_TEXT);
        // The flag is cleared only after the recognizer has launched, so the rows survive the
        // onResume that follows it. If no recognizer is installed, the exception is ignored and
        // the flag is left unchanged.
        canLoadContent = false;
      } catch (ActivityNotFoundException e) {
      }
          
    }
  
  
  /**
   * Handles results of the speech recognition, camera and image picker activities.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Speech results are used whenever data is present, whatever the result code. Camera photos
      // need RESULT_OK, because the camera writes into cameraImageUriTmp. Picked items need a data
      // URI. Each kind of sending runs on its own thread.
      switch (requestCode) {
      case RESULT_SPEECH_TO_TEXT: {
          if (null != data) {
              
              ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
              
              optimizeAndSendSpeechToText(results);
          }
          break;
        }
      }
    
    if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK)
     {
       Thread cameraImageSender = new Thread(new CameraImageSender(null));
       cameraImageSender.start();
     }
    
    if (requestCode == PICK_IMAGE && data != null && data.getData() != null) {
       Uri uri = data.getData();
       
       Thread galeryImageSender = new Thread(new GaleryImageSender(uri));
       galeryImageSender.start();
       
     }
  
   super.onActivityResult(requestCode, resultCode, data);
  
  }

  

  private void optimizeAndSendSpeechToText(ArrayList<String> results) {
    // Only the first recognizer candidate, the best match, is sent. It goes out as a "voicetext"
    // packet that carries the current lifetime.
    String retrievedText = results.get(0);
    
      if (service != null)
      {
        ComPacket packetVoiceText = new ComPacket(context);
        packetVoiceText.to = number;
        packetVoiceText.type = "voicetext";
        packetVoiceText.lifespan = lifeSpan;
        packetVoiceText.body = retrievedText;
        if (number.contains(Variables.GROUP_NUMBER_PREFIX))
          packetVoiceText.groupTo = number;

        try
        {
          service.sendMessage(packetVoiceText.toString(), remoteContact, 0);
          // When no text message is stored yet, the local row falls back to id 1.
          int currentMessageId=1;
          PortalDataFetcher pdf = new PortalDataFetcher(context);
          if(pdf.getLastTextMessage() != null){
            currentMessageId=(int) pdf.getLastTextMessage().getId();
          }
          addNewMessage(new TextMessage(currentMessageId, packetVoiceText, true, new Date().getTime(),lifeSpan));
        } catch (RemoteException e)
        {
          e.printStackTrace();
        }
    }
  }
  

  /**
   * Builds the options menu. It adds the distribution and account items when the distribution asks
   * for them, edit group only for the owner, leave group for any group, then the settings items,
   * the lifetime clock titled with the current value (for example "-1"), and the call dialog icon.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {

    
    int actionRoom = getResources().getBoolean(R.bool.menu_in_bar) ? MenuItem.SHOW_AS_ACTION_IF_ROOM
        : MenuItem.SHOW_AS_ACTION_NEVER;

    WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
    if (distribWizard != null)
    {
      menu.add(0, DISTRIB_ACCOUNT_MENU, 0, "My " + distribWizard.label).setIcon(distribWizard.icon)
          .setShowAsAction(actionRoom);
    }

    if (CustomDistribution.distributionWantsOtherAccounts())
    {
      int accountRoom = actionRoom;
      // From API 13 on, the accounts item also shows its text when placed in the action bar.
      if (Compatibility.isCompatible(13))
      {
        accountRoom |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
      }
      menu.add(0, ACCOUNTS_MENU, 0, (distribWizard == null) ? R.string.accounts : R.string.other_accounts)
          .setIcon(ThemeManager.getDrawableId(context,"ic_menu_account_list")).setAlphabeticShortcut('a')
          .setShowAsAction(accountRoom);
    }

    
    ContactsList cl = new ContactsList();
    AppDefault aDef = new AppDefault(context);
    boolean isOwner=false;
    // The user owns the group when the stored owner number equals their own number, and only the
    // owner gets the edit item.
    Group group = cl.searchGroupByNumber(context, number);
    if(group!=null)
      if(group.getOwnerNumber()!=null)
        if(group.getOwnerNumber().equals(aDef.getMyNumber()))
          isOwner=true;
    
    if(number.contains(Variables.GROUP_NUMBER_PREFIX) && isOwner){
      menu.add(0, EDIT_GROUP, 0, context.getResources().getString(R.string.message_menu_edit_group))
        .setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    
    if(number.contains(Variables.GROUP_NUMBER_PREFIX)){
      menu.add(0, LEAVE_GROUP, 0, context.getResources().getString(R.string.message_menu_leave_group))
        .setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    

    menu.add(0, PARAMS_MENU, 0, R.string.prefs).setIcon(android.R.drawable.ic_menu_preferences)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    menu.add(0, CHANGE_TRANSLATE_LANGUAGE_MENU, 0, context.getResources().getString(R.string.home_menu_change_language))
      .setIcon(android.R.drawable.ic_menu_preferences)
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    
    menu.add(0, CHANGE_VOICE_MESSAGE_STATE, 0, context.getResources().getString(R.string.home_menu_speech_opt))
    .setIcon(android.R.drawable.ic_menu_preferences)
    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


    menu.add(0, LIFE_SPAN, 0, this.lifeSpan+"").setIcon(ThemeManager.getDrawableId(context,"clock2"))
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    
    menu.add(0, CALL_DIALOG, 0, "").setIcon(ThemeManager.getDrawableId(context,"call_ico_w"))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    switch (item.getItemId())
    {
      
      case CALL_DIALOG:{
        
        // The call dialog opens only for a peer known to be online. Otherwise a toast explains
        // why.
        if(!online){
          Toast.makeText(context, getResources().getString(R.string.message_remote_isnot_online), Toast.LENGTH_SHORT).show();
          break;
        }
        
        LayoutInflater layoutInflater = getLayoutInflater();  
       View popupView = layoutInflater.inflate(R.layout.dialog_call, null);  
            final PopupWindow popupWindow = new PopupWindow(
              popupView, 
              ViewGroup.LayoutParams.WRAP_CONTENT,  
              ViewGroup.LayoutParams.WRAP_CONTENT);  
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setAnimationStyle(R.style.PopupAnimationCall);
            final TypedValue tv = new TypedValue();
            
            // The popup is placed just below the action bar. Its height comes from the theme
            // attribute, and the status bar height is read by resource name, staying 0 when that
            // resource is absent.
            context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            final int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
            int statusBarHeight=0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
              statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            
            // The three call button fields are set to the popup's buttons, so later online-state
            // updates change those buttons instead of the ones from onCreate.
            translateCallButton= (Button)popupView.findViewById(R.id.calldialog_translatecall_button);
            translateCallButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                  
                  Intent intent = new Intent(context,InTranslateCall.class);
                  intent.putExtra("translateToCallOut", number);
                  context.startActivity(intent);
                  finish();
                }
            });
            
            callButton= (Button)popupView.findViewById(R.id.calldialog_call_button);
            
            callButton.setOnClickListener(new Button.OnClickListener() {

              @Override
              public void onClick(View v) {

                
                Contact rcontact = ContactsList.getFriend(context,number);
                
                if(rcontact!=null){
                  rcontact.setLastConnectionDate(new Date().getTime());
                  ContactsList.updateFriend(context, rcontact);
                }
                ContactsList cl = new ContactsList();
                Group group = cl.searchGroupByNumber(context, number);
                if(lifeSpan == -1){
                  if(group != null){
                    group.setLastConnectionDate(new Date().getTime());
                    ContactsList.updateGroup(context, group);
                  }
                }
                
                
                try
                {
                  service.makeCall(ContactsList.normalizeNumber(number), 0);
                } catch (RemoteException e)
                {
                  e.printStackTrace();
                }
              }
            });
            
            videoCallButton= (Button)popupView.findViewById(R.id.calldialog_videocall_button);
            videoCallButton.setOnClickListener(new Button.OnClickListener() {

              @Override
              public void onClick(View v) {
                
                ComPacket packetVideoNotify = new ComPacket(context);
                packetVideoNotify.to = number;
                packetVideoNotify.type = "notification";
                packetVideoNotify.notificationType = "videocall";
                try
                {
                  service.sendMessage(packetVideoNotify.toString(), remoteContact, 0);
                } catch (RemoteException e)
                {
                  e.printStackTrace();
                }

                Bundle b = new Bundle();
                b.putBoolean("opt_call_video", true);

                try
                {
                  service.makeCallWithOptions(ContactsList.normalizeNumber(number), 0, b);
                } catch (RemoteException e)
                {
                  e.printStackTrace();
                }
                
              }
            });
            
        
        // The y offset is the action bar height plus the status bar height, which sets the popup
        // at the top-right just under the action bar.
        popupWindow.showAtLocation((View) findViewById(R.id.message_activity_root), Gravity.TOP | Gravity.RIGHT, 0, actionBarHeight+statusBarHeight);
      }
      
      // Also reached by the offline toast path, and continues to the superclass handler.
      break;
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
      
      case CHANGE_VOICE_MESSAGE_STATE:{
        // Indexes 0, 1 and 2 map to the always, screen-on-only and never choices, and the index is
        // stored as text under "trans_voice".
        final String[] items = new String[3];
        items[0]= context.getResources().getString(R.string.general_ui_always);
        items[1]= context.getResources().getString(R.string.general_ui_only_screen_enable);
        items[2]= context.getResources().getString(R.string.general_ui_never);


        ConfigurationsOperations co = new ConfigurationsOperations(context);
        
        co.open();
        // A missing setting is first saved as "1", so the next check finds a value and the dialog
        // opens with that index preselected.
        if(co.getConfValue("trans_voice") == null)
            co.setConfiguration("trans_voice", "1");
        
        if(co.getConfValue("trans_voice") != null)
            createAndShowSingleChooserDialog(items, Integer.valueOf(co.getConfValue("trans_voice")),"trans_voice");
        else
            createAndShowSingleChooserDialog(items, 1,"trans_voice");
        
        co.close();
        
        return true;
      
      }
      
      
      case CHANGE_TRANSLATE_LANGUAGE_MENU:{
        
        int selected = 0;
        
        // The current language code is matched against LANGUAGE_CODE_ARRAY to preselect its entry.
        // This assumes the code array is at least as long as LANGUAGE_ARRAY.
        String selectedLang=OutgoingCallPstn.OUT_LANGUAGE;
        
        for(int j=0;j<TranslationService.LANGUAGE_ARRAY.length;j++)
            if(TranslationService.LANGUAGE_CODE_ARRAY[j].equals(selectedLang))
                selected=j;
 
        
        AlertDialog.Builder inLanguage = new AlertDialog.Builder(context);
        inLanguage.setTitle(context.getResources().getString(R.string.home_select_language));
        inLanguage.setSingleChoiceItems(TranslationService.LANGUAGE_ARRAY, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // One choice sets both the outgoing and incoming static language codes and saves
                // both through StreamService before the dialog closes.
                OutgoingCallPstn.OUT_LANGUAGE = TranslationService.LANGUAGE_CODE_ARRAY[which].toString();
                OutgoingCallPstn.IN_LANGUAGE = TranslationService.LANGUAGE_CODE_ARRAY[which].toString();
                Context ctx =context.getApplicationContext();
                StreamService outWriter = new StreamService();
                outWriter.writeOutLanguage(ctx, OutgoingCallPstn.OUT_LANGUAGE);
                StreamService inWriter = new StreamService();
                inWriter.writeInLanguage(ctx, OutgoingCallPstn.IN_LANGUAGE);
                dialog.dismiss();
            }
        });
        AlertDialog langAlert = inLanguage.create();
        langAlert.show();
        return true;
      }
      
      
      
      case 99:{
        intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;
      }
      
      case CHANGE_PORTAL_BACKGROUND_MENU:
        return true;
        
      case REFRESH_CONTACTS_MENU:
      {
        // Refreshing needs a network connection, and without one nothing happens. A non-cancelable
        // progress dialog covers the background refresh of friends and manual groups, and the home
        // page is opened afterwards.
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();

        if (ni != null && ni.isConnected())
        {
          final ProgressDialog dialog = new ProgressDialog(context);
          dialog.setMessage(context.getResources().getString(R.string.general_ui_cantact_list_progress));
          dialog.setCancelable(false);
          dialog.show();
          new Thread(new Runnable()
          {
            public void run()
            {
              ContactsList.refreshFriends(context,true,false);
              ContactsList.refreshManualGroups(context);
              dialog.dismiss();
              Intent intent = new Intent(context, HomePageActivity.class);
              context.startActivity(intent); 
            }
          }).start();
        }
        return true;
      }
      
      case PARAMS_MENU:
      {
        startActivityForResult(new Intent("com.normetix.ui.action.PREFS_GLOBAL"), CHANGE_PREFS);
        return true;
      }
      case ACCOUNTS_MENU:
      {

        startActivity(new Intent(this, AccountsEditList.class));
        return true;
      }
      case HELP_MENU:
      {
        intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        return true;
      }
      case DISTRIB_ACCOUNT_MENU:
      {
        WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
        // Looks for an existing account created by the distribution wizard. If one is found, its
        // id is passed so the wizard edits it rather than creating another account.
        Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { "id" }, "wizard=?",
            new String[] { distribWizard.id }, null);
        Intent it = new Intent(this, BasePrefsWizard.class);
        it.putExtra("wizard", distribWizard.id);
        Long accountId = null;
        if (c != null && c.getCount() > 0)
        {
          try
          {
            c.moveToFirst();
            accountId = c.getLong(0);
          } finally
          {
            c.close();
          }
        }
        if (accountId != null)
          it.putExtra("id", accountId);
        startActivityForResult(it, REQUEST_EDIT_DISTRIBUTION_ACCOUNT);
        return true;
      }
      case LIFE_SPAN:{
    	  String[] opt = new String[5]; 
    	  opt[0] = context.getResources().getString(R.string.general_ui_closed);
    	  opt[1] = context.getResources().getString(R.string.message_3_sec);
    	  opt[2] = context.getResources().getString(R.string.message_5_sec);
    	  opt[3] = context.getResources().getString(R.string.message_10_sec);
    	  opt[4] = context.getResources().getString(R.string.message_60_sec);
    	  int selectedIndex =0;
    	  
    	  // Turns the current lifetime into a dialog index. For example, 10 seconds gives index 3,
    	  // and -1 or any unknown value gives index 0, "closed".
    	  if(lifeSpan==3)
    		  selectedIndex=1;
    	  else if(lifeSpan==5)
    		  selectedIndex=2;
    	  else if(lifeSpan==10)
    		  selectedIndex=3;
    	  else if(lifeSpan==60)
    		  selectedIndex=4;

        item.setTitle(context.getResources().getString(R.string.message_time));
    	  
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setSingleChoiceItems(opt,selectedIndex, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int which) {
    	               
    	            selectedCh = which;
    	            
                // Turns the chosen index back into seconds: 1→3, 2→5, 3→10, 4→60, and 0 gives -1,
                // meaning disabled.
                lifeSpan = (selectedCh==1)?3:
                  (selectedCh==2)?5: 
                    (selectedCh==3)?10: 
                        (selectedCh==4)?60: -1;
                
                dialog.dismiss();
              }
    	}).setTitle(context.getResources().getString(R.string.message_select_time));
      AlertDialog selLifeSpan = builder.create();
      selLifeSpan.show();
        // Ends in the superclass handler.
        break;
      }
      case EDIT_GROUP:
          showUserDialogForEditGroup();
        return true;
      case LEAVE_GROUP:
        showUserDialogForLeaveGroup();
        return true;
      default:
    	  
        
    }
    return super.onOptionsItemSelected(item);
  }
  /**
   * Last index clicked in a single-choice dialog. The lifetime dialog and
   * createAndShowSingleChooserDialog share it.
   */
  private int selectedCh=0;
  
  /**
   * Reads the file path column of the first row the content URI returns. managedQuery ties the
   * cursor to the activity's lifecycle, and a provider without that column makes
   * getColumnIndexOrThrow throw.
   */
  public String getRealPathFromURI(Uri contentUri) {
    String[] proj = { MediaStore.Audio.Media.DATA };
    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
}
  
  /**
   * Draws a filled circle of radius 100 centered on a transparent 200x200 canvas, then draws the
   * bitmap with SRC_IN so that only pixels inside the circle remain. The output is always 200x200,
   * and it is null when the input is null or memory runs out.
   */
  public static  Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels){
    Bitmap result = null;
    try {
      result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(result);

      int color = 0xff424242;
      Paint paint = new Paint();
      Rect rect = new Rect(0, 0, 200, 200);

      paint.setAntiAlias(true);
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(color);
      canvas.drawCircle(100, 100, 100, paint);

      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(bitmap, rect, rect, paint);

    } catch (NullPointerException e) {
    } catch (OutOfMemoryError o) {
    }
    return result;
  }
  
  /**
   * Builds a comma-separated recipient list from the group's children, going one level into nested
   * groups and leaving out the user's own number. For example, children A, B (the user) and a
   * subgroup {C, D} give "A,C,D". The image packet is posted with a sender key made of the group
   * number, a marker and the user's number, and is tried a second time if the first result is
   * null.
   */
  private String sendImageGroup(Group group, String tmpPhotoStr){
    
    String result = null;
    String to = "";
    ArrayList<Group> childs =group.getChildList();
    AppDefault ad = new AppDefault(this.getApplicationContext());
    
    for(Group child : childs){
      
       if(!child.getNumber().contains(Variables.GROUP_NUMBER_PREFIX)){
         if(!child.getNumber().contains(ad.getMyNumber()))
           to+=child.getNumber()+",";
      }else{
        ArrayList<Group> childchilds = child.getChildList();
        
        for(Group childchild : childchilds){
          if(!childchild.getNumber().contains(ad.getMyNumber()))
            to+=childchild.getNumber()+",";
        }
      }
      
    }
    
    if(to.length()>0)
      to = to.substring(0,to.length()-1);
    
    WsConnector wsc = new WsConnector();
    
    ComPacket packetImage = new ComPacket(context);
    packetImage.to = number;
    packetImage.type = "image";
    packetImage.body = tmpPhotoStr;
    packetImage.lifespan = lifeSpan;
    packetImage.groupTo = group.getNumber();
    
    try {
      result = wsc.setMessage(group.getNumber()+"%%i%"+ad.getMyNumber(), to, 
          packetImage.toString()).get();
      
      if(result==null){
        result = wsc.setMessage(group.getNumber()+"%%i%"+ad.getMyNumber(), to, 
            packetImage.toString()).get();
      }
      
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Uses the same recipient expansion and retry as sendImageGroup, but for a "voicerecord" packet
   * with its own sender marker. Returns the service response, or null.
   */
  private String sendVoiceRecordGroup(Group group, String fileString){
    
    String result = null;
    String to = "";
    ArrayList<Group> childs =group.getChildList();
    AppDefault ad = new AppDefault(this.getApplicationContext());
    
    for(Group child : childs){
      
       if(!child.getNumber().contains(Variables.GROUP_NUMBER_PREFIX)){
         if(!child.getNumber().contains(ad.getMyNumber()))
           to+=child.getNumber()+",";
      }else{
        ArrayList<Group> childchilds = child.getChildList();
        
        for(Group childchild : childchilds){
          if(!childchild.getNumber().contains(ad.getMyNumber()))
            to+=childchild.getNumber()+",";
        }
      }
      
    }
    
    if(to.length()>0)
      to = to.substring(0,to.length()-1);
    
    WsConnector wsc = new WsConnector();
    
    ComPacket packetVoiceRecord = new ComPacket(context);
    packetVoiceRecord.to = number;
    packetVoiceRecord.type = "voicerecord";
    packetVoiceRecord.body = fileString;
    packetVoiceRecord.lifespan = lifeSpan;
    packetVoiceRecord.groupTo = group.getNumber();
    
    try {
      result = wsc.setMessage(group.getNumber()+"%%v%"+ad.getMyNumber(), to, 
          packetVoiceRecord.toString()).get();
      
      if(result==null){
        result = wsc.setMessage(group.getNumber()+"%%v%"+ad.getMyNumber(), to, 
            packetVoiceRecord.toString()).get();
      }
      
      
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  
  
  private void createAndShowSingleChooserDialog(final String[] items, int selected,final String confName) {
      
      // selectedCh starts at the current value, so pressing OK without touching the list saves the
      // existing choice again. Closing without OK saves nothing.
      selectedCh = selected;
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              selectedCh = which;

          }
      }).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
              ConfigurationsOperations co = new ConfigurationsOperations(context);
              co.open();
              co.setConfiguration(confName, String.valueOf(selectedCh));
              co.close();
          }
          
      });
      builder.show();
  }
  
  
  
  
  private void showUserDialogForWall(){
    
  }
  
  /**
   * After a yes, a worker thread tells the server the user is leaving, deletes the local group,
   * refreshes the manual groups, closes the progress dialog and opens the home page. A no does
   * nothing.
   */
  private void showUserDialogForLeaveGroup() {
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
        public void onClick(DialogInterface dialog, int which) {
        synchronized (builder){
          
          switch (which){
          case DialogInterface.BUTTON_POSITIVE:
              final ProgressDialog progressDialog = new ProgressDialog(context);
              progressDialog.setMessage(context.getResources().getString(R.string.general_ui_please_wait));
              progressDialog.setCancelable(false);
              progressDialog.show();
            new Thread(new Runnable() {
              
              @Override
              public void run() {
                WsConnector wsc = new WsConnector();
                AppDefault ad = new AppDefault(context);
                int groupId = ContactsList.getGroupIdByNumber(context, number);
                wsc.leaveGroup(ad.getMyNumber(), groupId+"");
                ManualGroupOperations mo = new ManualGroupOperations(context);
                mo.open();
                mo.deleteGroup(groupId);
                mo.close();
                ContactsList.refreshManualGroups(context);
                progressDialog.dismiss();
                Intent intent = new Intent(context, HomePageActivity.class);
                context.startActivity(intent);
              }
            }).start();
            
            break;
          case DialogInterface.BUTTON_NEGATIVE:
              //No button clicked
              break;
          }
        
        }
      }
    };
    
    builder.setMessage(context.getResources().getString(R.string.message_menu_leave_group_decision_dialog)).
      setPositiveButton(
        context.getResources().getString(R.string.yes), dialogClickListener)
      .setNegativeButton(
        context.getResources().getString(R.string.no), dialogClickListener).show();
  }
  
  /**
   * Lists the user's friends with current group members checked and keeps `sendList` as "number,"
   * entries matching the checked items. When confirmed while online, it sends the list to the
   * server, refreshes groups and opens the home page.
   */
  private void showUserDialogForEditGroup() {
    
    final ArrayList<String> procContactNames = new ArrayList<String>();
    final ArrayList<String> friends = ContactsList.getACFriends(context);
    final ArrayList<String> currentGroupMembers = new ArrayList<String>();
    final AppDefault ad = new AppDefault(context);
    final StringBuilder sendList = new StringBuilder("");
    boolean[] checkedItems = new boolean[friends.size()]; 

    for(boolean o : checkedItems){
      o=false;
    }
    ContactsList cl = new ContactsList();
    final int groupId = cl.searchGroupByNumber(context, number).getId();
    ManualGroupUserOperations mguo = new ManualGroupUserOperations(context);
    
    // Members are read from the local group user table, and the user's own number is left out so
    // it never appears as a choice.
    ArrayList<ServerContact> serverContacts = mguo.getAllServerContacts(groupId);
    
    for(ServerContact serverContact : serverContacts){
      if(serverContact.getGroupId()==groupId){
        if(!serverContact.getNumber().equals(ad.getMyNumber()))
          currentGroupMembers.add(serverContact.getNumber());
      }
    }
    
    {
      int i=0;
      
      for(String number : friends){
        if(!procContactNames.contains(number)){
          procContactNames.add(ContactsList.getName(number,context));
          if(currentGroupMembers.contains(number)){
            checkedItems[i] = true;
            sendList.append(number+",");
          }
        }
        i++;
      }
    }
    String[] items = new String[procContactNames.size()];
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMultiChoiceItems(procContactNames.toArray(items), checkedItems,
        new DialogInterface.OnMultiChoiceClickListener() {
          public void onClick(DialogInterface dialog, int which,
              boolean isChecked) {
            // Checking appends "number," and unchecking removes that exact entry. For example,
            // "111,222," with 111 unchecked becomes "222,".
            if (isChecked) {
              sendList.append(friends.get(which)+",");
            } else {
              sendList.replace(sendList.indexOf(friends.get(which)+","), 
                  sendList.indexOf(friends.get(which)+",")+friends.get(which).length()+1, "");
            }
          }
        }).setPositiveButton(
          context.getResources().getString(R.string.ok),
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The update is sent only when the list has more than three characters and a network
              // is connected. The trailing comma is removed before the numbers go to updateGroup.
              if(sendList.length()>3){
                
                AppDefault ad = new AppDefault(context);
                
                ConnectivityManager connectivityService
                    = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityService.getActiveNetworkInfo();

                if (ni != null && ni.isConnected())
                {
                  final ProgressDialog progressDialog = new ProgressDialog(context);
                  progressDialog.setMessage(context.getResources().getString(R.string.message_group_edit_progress));
                  progressDialog.setCancelable(false);
                  progressDialog.show();
                  new Thread(new Runnable()
                  {
                    public void run()
                    {
                      WsConnector wsc = new WsConnector();
                      wsc.updateGroup(ad.getMyNumber(), sendList.substring(0, sendList.length() - 1).toString(), groupId+"");
                      ContactsList.refreshManualGroups(context);
                      progressDialog.dismiss();
                      Intent intent = new Intent(context, HomePageActivity.class);
                      context.startActivity(intent);
                    }
                  }).start();
                  
                }
                
              }
            }
          })
        .setTitle(context.getResources().getString(R.string.message_group_pick_members));
    AlertDialog membersDialog = builder.create();
    membersDialog.show();
    
  }
  
  /**
   * Saves an outgoing voice recording as a sent SIP message whose body is the local file path,
   * registers a helper record waiting to be sent, shows the row, and hands the encoded file to
   * MessageSender. Runs on a worker thread.
   */
  private class VoiceRecordMessageSender implements Runnable{

    private String filePath;
    
    public VoiceRecordMessageSender(String filePath) {
       this.filePath = filePath;
    }
    
    @Override
    public void run() {
      IOManager ioManager = new IOManager();
      String fileString = ioManager.fileToString(filePath);
      // File name and extension are the parts after the last "/" and the last ".". For example,
      // "/x/y/note.amr" gives "note.amr" and "amr".
      String fileName = filePath.toString().split("/")[filePath.toString().split("/").length-1];
      
      ComPacket packetDb = new ComPacket(context);
      packetDb.to = number;
      packetDb.type = "voicerecord";
      packetDb.body = filePath;
      packetDb.fileSize = fileString.getBytes().length;
      packetDb.extension = filePath.split("\\.")[filePath.split("\\.").length-1];
      packetDb.fileName = fileName;
      final SipMessage msg = new SipMessage("SELF", "sip:" + number + "@" + Variables.SERVER_URL, "sip:" + number + "@" + Variables.SERVER_URL,
          packetDb.toString(), "text/plain", new Date().getTime(), SipMessage.MESSAGE_TYPE_SENT, "<sip:" + number + "@" + Variables.SERVER_URL + ">");
      msg.setRead(true);
      ContentResolver cr = context.getContentResolver();
      cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
      AppDefault ad = new AppDefault(context);
      PortalDataFetcher pdf = new PortalDataFetcher(context);
      // The row just inserted is expected to be the newest stored text message, so its id becomes
      // this message's local id.
      int currentMessageId = (int) pdf.getLastTextMessage().getId();

      MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId,-1 ,MessageHelperPojo.STATE_WAITING_FOR_SEND, -1, ad.getLocation());
      MessageOperations mo = new MessageOperations(getApplicationContext());
      mo.addMessage(mhp);
    
      final PortalRow row = new VoiceRecordMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
      // The add is posted before ADAPTER_NOTIFY is sent, so the handler queue runs it first and
      // the new row is in the list when the adapter is notified.
      handler.post(new Runnable() { public void run() { rows.add(row); } });
      Message uiMessage = handler.obtainMessage(ADAPTER_NOTIFY);
      handler.sendMessage(uiMessage);
      
      MessageSender messageSender = new MessageSender(context,service);
      messageSender.sendAttachMessage(number, fileString, "voicerecord", lifeSpan, currentMessageId, filePath);
      
      
    }
    
  }
  
  /**
   * Sends one photo, either from the file path given to it (the attach strip) or, when that is
   * null, from the file behind cameraImageUriTmp. It follows the same store, show and send steps
   * as the voice sender, but the stored body is a downscaled copy that IOManager writes.
   */
  private class CameraImageSender implements Runnable{
    
    private String path;
    private Bitmap photo;
    
    public CameraImageSender(String _path) {
       path=_path;
    }
    
    @Override
    public void run() {
      ImageProcessor ip = new ImageProcessor();

      DisplayMetrics displaymetrics = new DisplayMetrics();
      // The photo is decoded at a sample size fitted to the screen width, so large camera images
      // are not loaded at full resolution.
      getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      final int screenWidth  = displaymetrics.widthPixels;
      
      if(cameraImageUriTmp == null && path == null){
        System.out.println("cameraImageUriTmp null");
        return;
      }
      
      if(path != null){
        
        photo =ip.decodeSampledBitmapFromFile(path, screenWidth, 5);
        
      }else{
        
        Cursor cursor=context.getContentResolver().query(cameraImageUriTmp, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
        
        // If the camera row cannot be read, the user sees a toast on the UI thread and nothing is
        // sent.
        if(cursor == null || !cursor.moveToFirst()){
          runOnUiThread(new Runnable() { public void run() {
          Toast toast = Toast.makeText(context, context.getResources().getString(R.string.messageactivity_camera_cursor_error), Toast.LENGTH_LONG);
          toast.show();
          }});
          return;
        }
        String imageFilePath = cursor.getString(0);
        cursor.close();
        
        photo =ip.decodeSampledBitmapFromFile(imageFilePath, screenWidth, 5);
      }
       
       
       final String tmpPhotoStr = ip.bitMapToString(photo);
       
       AppDefault ad = new AppDefault(context);
       
       IOManager iom = new IOManager();
       String imagePath = iom.imageWriter(photo);
       
       ComPacket packetDb = new ComPacket(context);
       packetDb.to = number;
       packetDb.type = "image";
       packetDb.body = imagePath;
       packetDb.fileSize = tmpPhotoStr.getBytes().length;
       packetDb.extension = imagePath.split("\\.")[imagePath.split("\\.").length-1];
       final SipMessage msg = new SipMessage("SELF", "sip:" + number + "@" + Variables.SERVER_URL, "sip:" + number + "@" + Variables.SERVER_URL,
           packetDb.toString(), "text/plain", new Date().getTime(), SipMessage.MESSAGE_TYPE_SENT, "<sip:" + number + "@" + Variables.SERVER_URL + ">");
       msg.setRead(true);
       ContentResolver cr = context.getContentResolver();
       cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
       int currentMessageId = (int) new PortalDataFetcher(context).getLastTextMessage().getId();

       MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId,-1 ,MessageHelperPojo.STATE_WAITING_FOR_SEND, -1, ad.getLocation());
       MessageOperations mo = new MessageOperations(getApplicationContext());
       mo.addMessage(mhp);
     
       final PortalRow row = new ImageMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
       handler.post(new Runnable() { public void run() { rows.add(row); } });
       Message uiMessage= handler.obtainMessage(ADAPTER_NOTIFY);
       handler.sendMessage(uiMessage);
       
       MessageSender messageSender = new MessageSender(context,service);
       messageSender.sendAttachMessage(number, tmpPhotoStr, "image", lifeSpan, currentMessageId,imagePath);      
    }
  }
  
  /**
   * Sends an item chosen from the picker. The URI text is checked for .pdf, .xls, .doc and .ppt in
   * that order. Otherwise the file path column is read, and video files become generic files,
   * audio files go to the voice sender, and everything else is treated as an image. A URI with no
   * readable row is sent as a generic file.
   */
  private class GaleryImageSender implements Runnable{

    private Uri uri;
    
    public GaleryImageSender(Uri _uri) {
       this.uri = _uri;
    }
    
    @Override
    public void run() {
      Bitmap photo;
      boolean isPDF = false;
      boolean isExcel = false;
      boolean isWord = false;
      boolean isPPT = false;
      boolean isGeneric = false;
      IOManager ioManager;
      boolean isImage = false;
      String messageType;
      Cursor cursor  =  null;
      
      if(uri.toString().contains(".pdf")){
        isPDF=true;
        messageType = "pdf";
      }else if(uri.toString().contains(".xls") || uri.toString().contains(".xlsx")){
        isExcel=true;
        messageType = "excel";
      }else if(uri.toString().contains(".doc") || uri.toString().contains(".docx")){
        isWord = true;
        messageType = "word";
      }else if(uri.toString().contains(".ppt") || uri.toString().contains(".pptx")){
        isPPT = true;
        messageType = "ppt";
      }else {
        cursor=context.getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
        
        if(cursor != null && cursor.moveToFirst()){

          String imageFilePath = cursor.getString(0);
          if(imageFilePath.contains(".mp4") || imageFilePath.contains(".avi") ||
              imageFilePath.contains(".3gp")){
            isGeneric = true;
            isImage = false;
            messageType = "genericfile";
            // The URI becomes a file URI, so the non-image branch below reads the video directly
            // from disk.
            uri = Uri.fromFile(new File(imageFilePath));
          }else if(imageFilePath.contains(".mp3") || imageFilePath.contains(".wav") ||
              imageFilePath.contains(".ogg")){
            
            IOManager songCopier = new IOManager(); // a copy: the message's file is deleted with it
            Thread voiceMessageSender = new Thread(new VoiceRecordMessageSender(songCopier.writeOutVoiceRecord(songCopier.fileToString(imageFilePath))));
            voiceMessageSender.start();
            return;
            
          }else{
            isGeneric = false;
            isImage = true;
            messageType = "image";
          }
        }else{
          isImage = false;
          isGeneric = true;
          messageType = "genericfile";
        }
      }
        
        
         String tmpPhotoStr;
         String imagePath;
         
         // Images are downscaled and rewritten exactly as in CameraImageSender. Other files are
         // sent with their encoded contents.
         if(isImage){
           DisplayMetrics displaymetrics = new DisplayMetrics();
           getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
           final int screenWidth  = displaymetrics.widthPixels;
           ImageProcessor ip = new ImageProcessor();
           cursor=context.getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
           
           if(cursor == null || !cursor.moveToFirst()){
             runOnUiThread(new Runnable() { public void run() {
             Toast toast = Toast.makeText(context, context.getResources().getString(R.string.messageactivity_camera_cursor_error), Toast.LENGTH_LONG);
             toast.show();
             }});
             return;
           }
           String imageFilePath = cursor.getString(0);
           cursor.close();
           photo =ip.decodeSampledBitmapFromFile(imageFilePath, screenWidth, 5);
          tmpPhotoStr = ip.bitMapToString(photo);
          ioManager = new IOManager();
          imagePath = ioManager.imageWriter(photo);
         }else{
           ioManager = new IOManager();
           File file = new File(uri.getPath());
           // For content URIs the bytes are read through the resolver in 8 KB chunks until read
           // returns 0 or -1, Base64 encoded and written to a local file named after the last URI
           // segment. If an IOException occurs, the original URI path is kept.
           if ("content".equals(uri.getScheme())) { // a picked document: its bytes come through the resolver
             try {
               InputStream in = context.getContentResolver().openInputStream(uri);
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               byte[] buffer = new byte[8192];
               for (int n; (n = in.read(buffer)) > 0; )
                 bytes.write(buffer, 0, n);
               in.close();
               file = new File(ioManager.writeOutGenericFile(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT), file.getName()));
             } catch (IOException e) {
               e.printStackTrace();
             }
           }
           imagePath = file.getAbsolutePath();
           tmpPhotoStr = ioManager.fileToString(imagePath);
         }
        
         String fileName = imagePath.toString().split("/")[imagePath.toString().split("/").length-1];
         ComPacket packetDb = new ComPacket(context);
         packetDb.type = messageType;
         packetDb.body = imagePath;
         packetDb.to = number;
         packetDb.fileSize=tmpPhotoStr.getBytes().length;
         packetDb.extension = imagePath.split("\\.")[imagePath.split("\\.").length-1];
         packetDb.fileName = fileName;
         final SipMessage msg = new SipMessage("SELF", "sip:" + number + "@" + Variables.SERVER_URL, "sip:" + number + "@" + Variables.SERVER_URL,
             packetDb.toString(), "text/plain", new Date().getTime(), SipMessage.MESSAGE_TYPE_SENT, "<sip:" + number + "@" + Variables.SERVER_URL + ">");
         msg.setRead(true);
         ContentResolver cr = context.getContentResolver();
         cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
         AppDefault ad = new AppDefault(context);
         int currentMessageId = (int) new PortalDataFetcher(context).getLastTextMessage().getId();

         MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId,-1 ,MessageHelperPojo.STATE_WAITING_FOR_SEND, -1, ad.getLocation());
         MessageOperations mo = new MessageOperations(getApplicationContext());
         mo.addMessage(mhp);

         try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
         PortalRow row = null;
         // The row type follows the flags in the same order as the classification. If no flag
         // matches, the row stays null and the posted add skips it.
         if(isImage){
           row = new ImageMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }else if(isPDF){
           row = new PDFMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }else if(isExcel){
           row = new ExcelMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }else if(isWord){
           row = new WordMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }else if(isPPT){
           row = new PPTMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }else if(isGeneric){
           row = new GenericFileMessage(currentMessageId, packetDb, true, new Date().getTime(),lifeSpan);
         }
         final PortalRow newRow = row;
         handler.post(new Runnable() { public void run() { if (newRow != null) rows.add(newRow); } });
         
         Message uiMessage= handler.obtainMessage(ADAPTER_NOTIFY);
         handler.sendMessage(uiMessage);
         
         
         MessageSender messageSender = new MessageSender(context,service);
         
         messageSender.sendAttachMessage(number, tmpPhotoStr, messageType, lifeSpan, currentMessageId, imagePath);
       
    }
  }


  /**
   * Shows a bottom popup with a horizontal strip of the device's photos, whose thumbnails load
   * lazily in groups of seven. Tapping a thumbnail toggles its selection, the send/hide button
   * sends the selected photos one by one, and the camera, gallery and file buttons start their
   * pickers and close the popup.
   */
  public void showAttachDialog(final View activityRoot){

    // Selection state of a photo in the attach strip
    class PhotoPojo {
      ImageView imageView;
      Bitmap unCheckBitmap;
      boolean checked;
      String path;
    }

    // Loads the thumbnail of one strip position in the background and shows it
    class PhotoLoadRunnable implements Runnable {
      /**
       * Index of the strip position to load. It is also the index in `photos` and the child index
       * in `layout`, because views are added in photo order.
       */
      private final int ndx;
      private final List<Integer> loadNdxs;
      private final ArrayList<String> photos;
      private final float pxPhotoSize;
      private final Bitmap checkBase;
      private final LinearLayout layout;
      private final Queue<ImageView> loadImageQueue;
      private final Bitmap noPhotoThumb;

      PhotoLoadRunnable(int ndx, List<Integer> loadNdxs, ArrayList<String> photos, float pxPhotoSize,
          Bitmap checkBase, LinearLayout layout, Queue<ImageView> loadImageQueue, Bitmap noPhotoThumb) {
        this.ndx = ndx;
        this.loadNdxs = loadNdxs;
        this.photos = photos;
        this.pxPhotoSize = pxPhotoSize;
        this.checkBase = checkBase;
        this.layout = layout;
        this.loadImageQueue = loadImageQueue;
        this.noPhotoThumb = noPhotoThumb;
      }

      @Override
      public void run() {
        // Indexes outside the photo list are ignored. The synchronized check-and-add on loadNdxs
        // makes sure each index is decoded only once per popup, even when scrolling starts
        // overlapping loaders.
        if(ndx < 0 || ndx >= photos.size())
          return;
        synchronized (loadNdxs) {
          if(loadNdxs.contains(ndx))
            return;
          loadNdxs.add(ndx);
        }

        int size = (int) pxPhotoSize;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos.get(ndx), options);
        // The sample size doubles while both halved dimensions still reach the thumbnail size. For
        // example, a 4000x3000 photo with 240 px thumbnails stops at 8, because at 16 the height
        // would be 187, so a 500x375 image is decoded.
        int sampleSize = 1;
        while(options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size)
          sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap source = BitmapFactory.decodeFile(photos.get(ndx), options);

        final Bitmap thumb;
        if(source == null){
          thumb = noPhotoThumb;
        }else{
          // The thumbnail is squared without keeping the aspect ratio, and the unchecked badge is
          // drawn 5 px in from the top-right corner. An image that cannot be decoded gets the
          // placeholder instead.
          thumb = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
          Canvas canvas = new Canvas(thumb);
          canvas.drawBitmap(Bitmap.createScaledBitmap(source, size, size, false), new Matrix(), null);
          canvas.drawBitmap(checkBase, size - checkBase.getWidth() - 5, 5, null);
        }

        // View changes must happen on the UI thread, so the bitmap is applied through the handler.
        // The index is checked to be an ImageView first.
        handler.post(new Runnable() {
          @Override
          public void run() {
            View child = layout.getChildAt(ndx);
            if(child instanceof ImageView){
              ImageView imageView = (ImageView) child;
              imageView.setImageBitmap(thumb);
              loadImageQueue.add(imageView);
            }
          }
        });
      }
    }
    
    LayoutInflater layoutInflater = getLayoutInflater();  
   View popupView = layoutInflater.inflate(R.layout.dialog_attach, null);  
        final PopupWindow popupWindow = new PopupWindow(
          popupView, 
          ViewGroup.LayoutParams.MATCH_PARENT,  
          ViewGroup.LayoutParams.WRAP_CONTENT);  
   
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        
        
        // Sizes in dp are turned into pixels. At a density of 3.0, thumbnails are 240 px and
        // badges 90 px.
        final float scale = getBaseContext().getResources().getDisplayMetrics().density;
        final float pxPhotoSize = 80 * scale;
        final float pxPhotoBadgeSize = 30 * scale;
        
        final Bitmap photoCheckBase = BitmapFactory.decodeResource(getResources(),R.drawable.photo_check_base);
        final Bitmap badgeScaledphotoCheckBase = Bitmap.createScaledBitmap(photoCheckBase, (int)pxPhotoBadgeSize, (int)pxPhotoBadgeSize, false);
        
        final Bitmap photoChecked = BitmapFactory.decodeResource(getResources(),R.drawable.photo_checked);
        final Bitmap badgeScaledphotoChecked = Bitmap.createScaledBitmap(photoChecked, (int)pxPhotoBadgeSize, (int)pxPhotoBadgeSize, false);
        
        Bitmap noPhoto = BitmapFactory.decodeResource(getResources(),R.drawable.nophoto);
        noPhoto = Bitmap.createScaledBitmap(noPhoto, (int)pxPhotoSize, (int)pxPhotoSize, false);
        // Placeholder shown until a thumbnail loads: the no-photo image with the unchecked badge
        // drawn over it.
        Bitmap noPhotoThumb = Bitmap.createBitmap((int)pxPhotoSize, (int)pxPhotoSize,Bitmap.Config.RGB_565);
        Canvas mCanvas = new Canvas(noPhotoThumb);
        mCanvas.drawBitmap(noPhoto, new Matrix(),null);
        mCanvas.drawBitmap(badgeScaledphotoCheckBase, (int)pxPhotoSize - badgeScaledphotoCheckBase.getWidth() - 5, 5, null);
        
        final LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int)pxPhotoSize, (int)pxPhotoSize);
        
        final LinearLayout layout = (LinearLayout) popupView.findViewById(R.id.attach_linearlayout);
        final ObservableHorizontalScrollView horizontalScrollView = (ObservableHorizontalScrollView) popupView.findViewById(R.id.attach_horizontal_scroll);
        
        final ArrayList<String> photos = ImageProcessor.getAllShownImagesPath(context);
        final ArrayList<PhotoPojo> selectedPhotos = new ArrayList<PhotoPojo>();
        final Button attachSendHideButton = ((Button) popupView.findViewById(R.id.attach_sendhide_button));
        
        attachSendHideButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            
            // Selected photos are sent one after another, each thread joined before the next
            // starts, so that each message's insert and its newest-id lookup finish before the
            // next photo's begin. The popup closes whether or not anything was selected.
            if(selectedPhotos.size()!=0){
              
              Thread imageSenderThread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                  
                  for(PhotoPojo photoPojo : selectedPhotos){
                    Thread imageSender = new Thread(new CameraImageSender(photoPojo.path));
                    imageSender.start();
                    try {
                      imageSender.join();
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  }
                  
                }
              });
              imageSenderThread.start();
            }
            
            handler.post(new Runnable() {
              
              @Override
              public void run() {
                popupWindow.dismiss();  
              }
            });
          }
        });
        

        for(int i=0; i<photos.size(); i++){
          final ImageView imageView = new ImageView(this);
          imageView.setLayoutParams(imageLayoutParams);
          // The view id is the photo index, and the click handler uses it to find the photo's
          // path.
          imageView.setId(i);
          imageView.setPadding(4, 2, 4, 2);
          imageView.setImageBitmap(noPhotoThumb);
          imageView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              
              // A photo that is already selected goes back to its saved unchecked bitmap and is
              // removed. The method returns right after the removal, so the loop does not continue
              // over the changed list. An empty selection switches the button to the hide icon.
              for(final PhotoPojo photoPojo : selectedPhotos){
                if(photoPojo.imageView.getId()==imageView.getId()){
                  imageView.setImageBitmap(photoPojo.unCheckBitmap);
                  photoPojo.checked = false;
                  selectedPhotos.remove(photoPojo);
                  
                  if(selectedPhotos.size()==0){
                    handler.post(new Runnable() {
                      
                      @Override
                      public void run() {
                          attachSendHideButton.setBackgroundResource(R.drawable.attach_hide);
                      }
                    });
                    
                  }
                  return;
                }
              }
              
              final PhotoPojo photoPojo = new PhotoPojo();
              // The current drawable, which may still be the placeholder if loading has not
              // finished, is saved for unselecting. A copy with the checked badge is shown, and
              // the button switches to the send icon.
              photoPojo.unCheckBitmap=((BitmapDrawable)imageView.getDrawable()).getBitmap();
              Bitmap photoThumb = Bitmap.createBitmap((int)pxPhotoSize, (int)pxPhotoSize,Bitmap.Config.RGB_565);
              Canvas mCanvas = new Canvas(photoThumb);
              mCanvas.drawBitmap(((BitmapDrawable)imageView.getDrawable()).getBitmap(), new Matrix(),null);
              mCanvas.drawBitmap(badgeScaledphotoChecked, (int)pxPhotoSize - badgeScaledphotoChecked.getWidth() - 5, 5, null);
              imageView.setImageBitmap(photoThumb);
              photoPojo.imageView=imageView;
              photoPojo.checked=true;
              photoPojo.path = photos.get(imageView.getId());
              selectedPhotos.add(photoPojo);
              
              handler.post(new Runnable() {
                @Override
                public void run() {
                    attachSendHideButton.setBackgroundResource(R.drawable.attach_send);
                }
              });
              
            }
          });
          layout.addView(imageView);
        }
        

        // loadNdxs is shared by every loader thread, so it is synchronized. loadImageQueue is
        // changed only in handler posts on the UI thread.
        final List<Integer> loadNdxs =  Collections.synchronizedList(new ArrayList<Integer>());
        final Queue<ImageView> loadImageQueue = new LinkedList<ImageView>();

        horizontalScrollView.setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener()
        {
          @Override
          public void onScrollChanged(int l, int t, int oldl, int oldt)
          {
            if( l!=oldl ) {

              int scrollX=l;
              // The first visible index is the scroll offset divided by the thumbnail width, and
              // seven positions are loaded from there. For example, with 240 px thumbnails and a
              // scroll of 1000 px, indexes 4 to 10 are loaded.
              final int loadStartNdx=scrollX/(int) pxPhotoSize;
              for(int i =loadStartNdx; i<loadStartNdx+7; i++){
                PhotoLoadRunnable photoLoadRunnable = new PhotoLoadRunnable(i,loadNdxs,photos,pxPhotoSize,badgeScaledphotoCheckBase,layout,loadImageQueue,noPhotoThumb);
                Thread loadingThread = new Thread(photoLoadRunnable);
                loadingThread.start();
              }
            }
          }
        });
        
        
        new Thread(new Runnable() {
          
          @Override
          public void run() {
            // The first seven thumbnails load on opening, with loader threads started 300 ms
            // apart.
            for(int i =0; i<7; i++){
              try {
                Thread.sleep(300);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              PhotoLoadRunnable photoLoadRunnable = new PhotoLoadRunnable(i,loadNdxs,photos,pxPhotoSize,badgeScaledphotoCheckBase,layout,loadImageQueue,noPhotoThumb);
              Thread loadingThread = new Thread(photoLoadRunnable);
              loadingThread.start();

            }
            
          }
        }).start();
          
        
        
        Button popupCameraButton = (Button)popupView.findViewById(R.id.attach_camera_button);
        popupCameraButton.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, context.getResources().getString(R.string.message_new_picture));
            values.put(MediaStore.Images.Media.DESCRIPTION, context.getResources().getString(R.string.message_from_your_camera));
            cameraImageUriTmp = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUriTmp);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
            handler.post(new Runnable() {
              @Override
              public void run() {
                popupWindow.dismiss();  
              }
            });
          }
        });
        
        
        Button popupAttachButton = (Button)popupView.findViewById(R.id.attach_attach_button);
        popupAttachButton.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,context.getResources().getString(R.string.home_select_image)), PICK_IMAGE);
            handler.post(new Runnable() {
              @Override
              public void run() {
                popupWindow.dismiss();  
              }
            });
          }
        });
        
        Button popupFileButton = (Button)popupView.findViewById(R.id.attach_file_button);
        popupFileButton.setOnClickListener(new View.OnClickListener() {
          
           @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The file picker accepts any type but uses the PICK_IMAGE request code, so its result
            // also goes through GaleryImageSender's classification.
            startActivityForResult(Intent.createChooser(intent,context.getResources().getString(R.string.home_select_image)), PICK_IMAGE);
                      
            handler.post(new Runnable() {
              @Override
              public void run() {
                popupWindow.dismiss();  
              }
            });
          }
        });
        
        
        popupWindow.showAtLocation(activityRoot, Gravity.BOTTOM, 0, 0);
        
        // Dismissing the popup removes every thumbnail view from the strip, so the popup no longer
        // holds their bitmaps.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
          
          @Override
          public void onDismiss() {
            layout.removeAllViews();
          }
        });
        
  }

}
