/*
 * Registers the user's phone number as a SIP account, with the number confirmed by an SMS code. On
 * start it loads a profile by the id passed in the intent, looks up the country calling code for
 * the SIM's country in an asset XML, and prefills the number field. The save button, with a
 * network and a non-empty number, builds the profile, texts a random five-character key to that
 * number, and polls once a second for a received message containing the key. On a match it inserts
 * the account, reports it to a web service, adds a filter row, writes SIP preferences, triggers a
 * SIP restart and finishes with RESULT_OK.
 */
package com.normetix.wizards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.DBProvider;
import com.normetix.models.Filter;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CreateAccountBackup_20150126 extends Activity {
	private static final String THIS_FILE = "Base Prefs wizard";
	protected SipProfile account = null;
 	private Intent intentHome=null;
	private Button saveButton;
 	private EditText number;
 	private TextView label;
 	/**
 	 * Country calling code digits without the '+', or null when the SIM country has no entry in
 	 * the asset.
 	 */
 	private String mcc=null;
 	private Context context=null;
  	/**
  	 * Set by generateKey before the SMS is sent, then read by the polling thread in
  	 * isValidAuthenticator.
  	 */
  	private String authKey=null;
 	private boolean authenticator=false;
	/**
	 * Expected as host:port; buildAccount uses only the host in acc_id and the whole value in
	 * reg_uri.
	 */
	private String serverAddress=Variables.SERVER_URL;
	private WizardIface wizard = null;
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		context=this;
 		long accountId = getIntent().getLongExtra( SipProfile.FIELD_ID, SipProfile.INVALID_ID);
        // buildAccount later writes its fields into this loaded profile rather than creating a new
        // one.
        account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_create_page);
		number=(EditText)findViewById(R.id.numberField);
		saveButton=(Button)findViewById(R.id.saveButton);
		label=(TextView)findViewById(R.id.countryCode);
		intentHome=new Intent(this,HomePageActivity.class);
		number.setTextColor(Color.BLACK);
		label.setTextColor(Color.BLACK);
		saveButton.setTextColor(Color.BLACK);
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mcc=getCountryCodeFromXML(tm.getSimCountryIso());
		label.setText("+"+mcc);

 		if(tm.getLine1Number()!= null)
			number.setText(tm.getLine1Number().replace('+'+mcc, ""));
 		
  		String simId=tm.getSimSerialNumber();
  		ConfigurationsOperations co=new ConfigurationsOperations(this);
  		co.open();
  		// Stores the calling code and the SIM serial in the configuration store.
  		co.setConfiguration("MCC_NUMBER", mcc);
  		co.setConfiguration("SIMID", simId);
  		co.close();
 		
 	
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	   	        
	            
	            ConnectivityManager connectivityService =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo ni= connectivityService.getActiveNetworkInfo();
	            if(ni!=null&& ni.isConnected())
	            {
		            // Besides checking, this rewrites the field without a leading zero, so the
		            // calls below read the normalized number.
		            if(isValidNumber())
		            {		            
		         	   /*-- auto add friend --*/
		            	ContactsList.refreshFriends(CreateAccountBackup_20150126.this, true, true);
		            	System.out.println(ContactsList.getACFriends(CreateAccountBackup_20150126.this).size() +" --------");		         	   
		         	   /*-- auto add friend --*/
		         	  buildAccount();
		         	  generateKey();
		         	  sendSMS(number.getText().toString(), "Talratra Sms: "+authKey);
		         	  showProgressDialog();
		             }
		            else
		       		 showMessage("Dikkat!", "Lütfen geçerli bir numara girin.");
	            }
	            else
	                 showMessage("Dikkat","İnternet bağlantısı yok.");
         	  
	             
			}

		});
		
	}
	
	                
 	/**
 	 * Returns false only for empty text; otherwise it normalizes the field through checkNumber and
 	 * returns true, with no length or digit check.
 	 */
 	protected boolean isValidNumber() {   //check if number is valid or not 
 		boolean valid=true;
 		if(number.getText().toString().equals(""))
 			valid=false;
 		else
 			number.setText(checkNumber(number.getText().toString()));
 		return valid;
 	}

	/**
	 * Drops a single leading zero, e.g. "05551234567" gives "5551234567"; callers pass only
	 * non-empty text, so substring(0, 1) cannot fail.
	 */
	private String checkNumber(String number) {
 		if(number.substring(0, 1).equals("0")) 
 			return number.substring(1);
 		return number;
 	}
	 
 	protected void buildAccount() {
      	account.display_name="";
  		// Splitting on ':' keeps the port out of the account id, e.g. "host:5060" gives "host".
  		String []serverParts=serverAddress.split(":");
		// The user part is "+", the calling code and the number passed through SipUri.encodeUser,
		// e.g. "+905551234567" inside "<sip:...@host>".
		account.acc_id = "<sip:" + SipUri.encodeUser("+"+ mcc + number.getText().toString().trim()) + "@" + serverParts[0].trim() + ">";
		String regUri = "sip:" + serverAddress;
		account.reg_uri = regUri;

		account.proxies = new String[] { regUri };
		// Force REALM to be wildcard
		account.realm = "*";
		// The login name is the bare national number, unlike acc_id and display_name, which carry
		// the country code.
		account.username = number.getText().toString().trim();
		account.data = "aa";
		account.scheme = SipProfile.CRED_SCHEME_DIGEST;
		account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
		account.transport=SipProfile.TRANSPORT_UDP;
		account.wizard = "1";
		account.display_name="+"+mcc+number.getText().toString();
		account.mwi_enabled = false;
		
		
		AppDefault ad=new AppDefault(context);
		// Stores the full international number in AppDefault.
		ad.setMyNumber("+"+mcc+number.getText().toString());
 	}	
 	
	/**
	 * Runs on the polling thread once the key has been seen in a received message.
	 */
	private void saveAndFinish() {
		// Save account
		Uri uri = getContentResolver().insert(  SipProfile.ACCOUNT_URI,
                account.getDbContentValues() );
		// The new row id must be on the profile before saveFilter, which links the filter to it.
		account.id = ContentUris.parseId(uri);	
		checkAccountId();
		saveFilter();
        
		// The restart broadcast goes out before the preferences below are written.
		Intent intent =new Intent(SipManager.ACTION_SIP_REQUEST_RESTART);
        sendBroadcast(intent);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_OUT, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_IN, true);
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_OUT, true);

		String stun_server="stun.ekiga.net:3478";
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.ENABLE_STUN, false);
		SipConfigManager.setPreferenceStringValue(this, SipConfigManager.STUN_SERVER, stun_server);
		// SRTP
        SipConfigManager.setPreferenceIntegerValue(this,  SipConfigManager.DTMF_MODE, 3);
        SipConfigManager.setPreferenceIntegerValue(this,  SipConfigManager.USE_SRTP, 2);

}
	
	/**
	 * Sends the SIP user name, device id and SIM serial to the web service, then sets a status of
	 * "1" for that user; neither call's result is read here.
	 */
	private void checkAccountId()
	{  
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String IMEI=tm.getDeviceId();
  		String simId=tm.getSimSerialNumber();
		WsConnector wsc=new WsConnector();
		wsc.isUserDefined(account.getSipUserName(),IMEI, simId);
		 
		WsConnector wscStatus=new WsConnector();
		wscStatus.setStatus(account.getSipUserName(),"1");
	}
	
	/**
	 * Inserts one filter row for the new account with fixed action and matcher type.
	 */
	private void saveFilter() { 
		
		Filter filter = new Filter();
		filter.account=(int) account.id;
		filter.action=3;
		Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
		repr.type = 6;
		repr.fieldContent = "";
		filter.setMatcherRepresentation(repr);
    	// With action fixed at 3 this branch always runs and leaves an empty replace pattern.
    	if (filter.action != 2 && filter.action != 4) {
    		filter.replacePattern="";
    	}
    	Cursor currentCursor = getContentResolver().query(SipManager.FILTER_URI, new String[] {"_id"}, 
        		Filter.FIELD_ACCOUNT + "=?", new String[] { filter.account.toString() }, null);
        filter.priority = 0;
        
        if(currentCursor != null) {
        	// Priority equals the number of filters the account already has, so the new one sorts
        	// after them; it stays 0 when there are none or the cursor is null.
        	filter.priority = currentCursor.getCount();
        	currentCursor.close();
        }
		
		getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
 	}
	
	/**
	 * Does not call super, so the back key cannot leave this screen and only shows a warning.
	 */
	@Override
	public void onBackPressed() {
 		showMessage("Dikkat", "Öncelikle bir hesap oluşturun.");
 	}
	
	/**
	 * Shows a titled alert whose close button has an empty handler, so pressing it only dismisses
	 * the dialog.
	 */
	public void showMessage(String title,String message){
		AlertDialog  noWayAlert= new AlertDialog.Builder(CreateAccountBackup_20150126.this).create();
		 noWayAlert.setTitle(title);
		 noWayAlert.setMessage(message);
 		 noWayAlert.setButton("Kapat",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	                 }
			});
		 noWayAlert.show();
	}


	/**
	 * Streams mcc.xml and returns the text of the first start tag whose name equals the ISO code,
	 * ignoring case; null if none matches or parsing or reading fails.
	 */
	private String getCountryCodeFromXML(String countryISO) {
    	String mcc=null;
		XmlPullParserFactory factory;
		InputStream raw=null ;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser parser=factory.newPullParser();
			
			raw=getApplicationContext().getAssets().open("mcc.xml");
			parser.setInput(raw, null);
			int eventType=parser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT){
                switch(eventType){
                	case XmlPullParser.START_TAG:
    					if (parser.getName().equalsIgnoreCase(countryISO))
    					{
    						// Moves to the matched tag's content and then forces the loop to end
    						// by setting eventType to END_DOCUMENT.
    						eventType=parser.next();
    						mcc=parser.getText();
    						eventType=XmlPullParser.END_DOCUMENT;
    					}
    					// Skips advancing after a match, so the forced END_DOCUMENT is not
    					// replaced by the next parser event.
    					if(eventType!=XmlPullParser.END_DOCUMENT)
    						eventType=parser.next();
    					break;
                	case XmlPullParser.END_TAG:
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.TEXT:
                	default:
                		eventType=parser.next();
                		break;
                }
			}
			
			
		
		} catch (XmlPullParserException e) {
 			e.printStackTrace();
		} catch (IOException e) {
 			e.printStackTrace();
		} finally {
			// Closes the asset stream on every path and ignores a failure while closing.
			try {
				if (raw != null)
					raw.close();
			} catch (IOException e) {
			}
		}
		return mcc;
	}
	
	private boolean isValidAuthenticator() {
		String receivedMessage=OutgoingCallPstn.RECEIVED_MESSAGE;
		// Matches when the shared last-received message contains the key anywhere in its text; a
		// null message counts as no match.
		return (receivedMessage!=null && receivedMessage.contains(authKey));
	}
	
	/**
	 * Shows a non-cancelable progress dialog and verifies the SMS key on a worker thread, either
	 * saving and finishing or showing a retry alert.
	 */
	private void showProgressDialog() {
		
		// Created on the calling UI thread, so the message the worker sends on timeout is handled
		// there and the alert is shown on that thread.
		Handler diaHandler=new Handler()
		{
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
		 		showMessage("Dikkat!", "Lütfen girdiğiniz numarayı kontrol ederek tekrar deneyiniz.");
	        }
		};
		final ProgressDialog dialog=new ProgressDialog(this);
 		dialog.setMessage("Doğrulanıyor...");
 		dialog.setCancelable(false);
		dialog.show();
		final AlertDialog  noWayAlert= new AlertDialog.Builder(CreateAccountBackup_20150126.this).create();
	 
		noWayAlert.setTitle("Dikkat!");
		noWayAlert.setMessage("Lütfen girdiğiniz numarayı kontrol ederek tekrar deneyiniz.");
 		noWayAlert.setButton("Kapat",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	                 }
			});

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				int counter=0;
 				while(!isValidAuthenticator()) 
				{
					try {
			  			Thread.sleep(1000);
						// The counter grows only after a full sleep, so an interrupted sleep does
						// not count toward the timeout.
						counter++;
					} catch (InterruptedException e) {
 						e.printStackTrace();
					}
					// The key is checked once before each sleep, so after 25 failed checks, about
					// 25 seconds, the worker gives up without a final check.
					if(counter>=25)
					{
						dialog.dismiss();
						authenticator=false;
						diaHandler.sendEmptyMessage(0);
		 				return;
					}
				}
				 
				saveAndFinish();
				dialog.dismiss();
 				authenticator=true;
				// Returns the launching intent as the result and closes the wizard.
				Intent intentf=getIntent();
				setResult(RESULT_OK,intentf);
				finish();
			}
		}).start();
	}
	
 	private void showDiaMessageWithThread(String title, String message) { 

		final AlertDialog  noWayAlert= new AlertDialog.Builder(CreateAccountBackup_20150126.this).create();
		noWayAlert.setTitle(title);
		noWayAlert.setMessage(message);
 		noWayAlert.setButton("Kapat",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
	                 }
			});
 		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				noWayAlert.show();
			}
		}).start();
	}


	/**
	 * Builds a five-character key from 36 symbols with SecureRandom, giving 36^5 = 60,466,176
	 * possible keys.
	 */
	private void generateKey() { 
 	    
		int len=5;
 		String symbols="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

 		Random rnd = new SecureRandom();

 		StringBuilder sb = new StringBuilder( len );
 		for( int i = 0; i < len; i++ ) 
 			sb.append( symbols.charAt( rnd.nextInt(symbols.length()) ) );
 		authKey=sb.toString();
 		
	}
 
 
	private void sendSMS(String phoneNumber, String message)
    {                 

		// Restores a leading zero for the SMS destination, e.g. "5551234567" becomes
		// "05551234567"; the caller passes the normalized, non-empty field.
		if(!phoneNumber.substring(0, 1).equals("0"))
			phoneNumber= "0"+phoneNumber;
		System.out.println(phoneNumber);
		
        SmsManager smsMan = SmsManager.getDefault();
        // No sent or delivery intents are passed, so this screen gets no report of whether the SMS
        // went out.
        smsMan.sendTextMessage(phoneNumber, null, message, null, null);

 
        
    }
	
	private void checkOratechOffice() {
		WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiConfiguration configuration=wifi.getConfiguredNetworks().get(0);
  		System.out.println("tttttt"+ wifi.getConnectionInfo().getIpAddress());
 		if(wifi.getConnectionInfo().getIpAddress()==1895999680)
			serverAddress="192.168.1.106:5060";
  
	}
	
	class BackgroundProgress extends AsyncTask<Object, Void, String>
	{
		ProgressDialog dialog;
		Context context; 

		public BackgroundProgress(Context context) {
			this.context=context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(context);
			dialog.setMessage("Doğrulanıyor...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(Object... params) {
 			return null;
		}
		
		
		protected void onPostExecute(String result) { 
			super.onPostExecute(result);
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 3000);
				
			}
		}
	
	
}
