/*
 * Runs a two-step phone-number registration and then creates a TLS SIP account. In the first step
 * the user enters a country code, a number and a nickname. A fresh 20-character key is generated
 * and sent with them to the web service, and on success a certificate is downloaded, the
 * registered state is saved in AppDefault and the handler switches the screen to code entry. In
 * the second step the same field holds the SMS code, which is sent with the stored number and key.
 * On success the profile is built, inserted with a filter, the SIP stack is told to restart,
 * preferences are written and the activity finishes with RESULT_OK. Back press leaves code entry,
 * clears the registered flag and returns to the number step.
 */
package com.nortarex.account;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.home.HomePageActivity;
import com.nortarex.utils.SipSecurity;
import com.nortarex.utils.ThemeManager;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.DBProvider;
import com.normetix.models.Filter;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.wizards.WizardIface;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountRequestActivity extends Activity{
/**
 * Message codes for the handler below; worker threads send these so that UI changes happen on the
 * main thread.
 */
private static final int REQUEST_DONE = 22;
private static final int WRONG_CODE_DIALOG = 33;
/**
 * Filled from AppDefault by the two state-change methods; buildAccount depends on
 * changeState2WaitingCode having set it first.
 */
private String myNumber;
/**
 * Set by generatePrivateKey20 just before registerMe runs; the same key later serves as the SIP
 * password.
 */
private String privateKey;
protected SipProfile account = null;
private TextView label;
private EditText number;
private Button saveButton;
private Context context = null;
private Intent intentHome = null;
private EditText nick;
private TextView pageBottomInfo;
private TextView mccTV;
/**
 * buildAccount splits this on ':' and uses only the first part as the account domain.
 */
private String serverAddress = Variables.SERVER_URL;
private TextView smsScreenInfo;
AlertDialog wrongCodeAlert;

/**
 * Created as a field initializer during activity construction, so it is bound to the main thread
 * and handleMessage runs there.
 */
private Handler handler = new Handler(){
    @Override
    public  void handleMessage(Message msg){
    	super.handleMessage(msg);
    	switch(msg.what){
    	case REQUEST_DONE:
    		changeState2WaitingCode();
    		break;
    	case WRONG_CODE_DIALOG:
    		wrongCodeAlert.show();
    	default:
    		break;
    	}
    }
};
private WizardIface wizard = null;
@Override
protected void onCreate(Bundle savedInstanceState) {
	context = this;
	Intent intent = getIntent();
	// Falls back to INVALID_ID when the launching intent carries no "id" extra.
	final long accountId = intent.getLongExtra("id", SipProfile.INVALID_ID);
	account = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.account_request_page);
	
	number = (EditText)findViewById(R.id.numberField);
	mccTV = (TextView)findViewById(R.id.country_code);
	saveButton = (Button)findViewById(R.id.saveButton);
	label = (TextView)findViewById(R.id.countryCode);
	nick = (EditText)findViewById(R.id.nickField);
	pageBottomInfo = (TextView)findViewById(R.id.account_request_page_info);
	smsScreenInfo = (TextView)findViewById(R.id.smsScreenInfoTV);
	
	smsScreenInfo.setVisibility(View.GONE);
	intentHome = new Intent(this,HomePageActivity.class);
	number.setTextColor(Color.BLACK);
	label.setTextColor(Color.BLACK);
	saveButton.setTextColor(Color.BLACK);
	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	// The SIM serial is stored under the "SIMID" configuration key, with the operations object
	// opened before the write and closed after it.
	String simId = tm.getSimSerialNumber();
	ConfigurationsOperations co = new ConfigurationsOperations(this);
	co.open();
	co.setConfiguration("SIMID", simId);
	co.close();
	AppDefault ad = new AppDefault(context);
	// A registration that was saved on an earlier launch opens the screen directly in the
	// code-entry state.
	if(ad.isRegistered()){
		changeState2WaitingCode();
	}
	
	// A single dialog is built here and reused for every rejected code; only the handler shows it.
	wrongCodeAlert = new AlertDialog.Builder(this).create();
	wrongCodeAlert.setTitle("Dikkat!");
	wrongCodeAlert.setMessage(getResources().getString(R.string.accountrequest_wrong_code));
	wrongCodeAlert.setButton(getResources().getString(R.string.general_ui_close), new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			
		}
	});
	final Activity activity = this;
	saveButton.setOnClickListener(new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			//We check that we have internet connectivity
			ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	         NetworkInfo ni = connectivityService.getActiveNetworkInfo();
	         
	         
	        // With no active network, or one that is not connected, only a warning is shown and no
	        // request is made.
	        if(ni == null || !ni.isConnected()){
	 			showMessage(getResources().getString(R.string.warning), getResources().getString(R.string.general_ui_no_internet_connection));
	        }else{
	        	AppDefault ad = new AppDefault(activity);
	        	
	        	System.out.println("ad.isregister" + ad.isRegistered() + "isvalid" + isValidNumber() + "number" + number.getText().toString());
	        	// The saved registered flag picks the step. When it is false, a non-empty field
	        	// starts the number step. When it is true, a non-empty trimmed field is treated as
	        	// the SMS code.
	        	if(ad.isRegistered()==false && isValidNumber()){
	        		// The country code needs at least two characters, the first being '+'. For
	        		// example "+9" passes, while "90" and "+" alone fail.
	        		if(mccTV.getText().toString().length() >= 2 && mccTV.getText().toString().substring(0, 1).equals("+")){
						// Nicknames shorter than three characters are rejected before any network
						// call.
						if(nick.getText().toString().length() < 3){
							showMessage(context.getResources().getString(R.string.warning), context.getResources().getString(R.string.accountrequest_nick_required));
						}else{
							
				        	//Show processing dialog
				        	final ProgressDialog dialog = new ProgressDialog(activity); 
				        	dialog.setMessage(context.getResources().getString(R.string.processing)); 
				        	// Non-cancelable, so the user cannot submit again while the worker
				        	// thread is running.
				        	dialog.setCancelable(false); 
				        	dialog.show();
							
							new Thread(new Runnable() {
				    			
				    			public void run() {
				    				
				    				//REGISTER ME

				    				WsConnector wsc = new WsConnector();
				    				String result = "";
				    				
				    				try {
				    					// The key is saved before the call, so the code step can
				    					// later read the same key back through AppDefault.
				    					generatePrivateKey20();
				    					// get() blocks this worker thread until the service
				    					// answers. The number sent is the country code joined to
				    					// the trimmed number, so "+1" and "2345" give "+12345". If
				    					// an exception is thrown, result stays "" and is treated
				    					// as a failure.
				    					result = wsc.registerMe((mccTV.getText().toString() + number.getText().toString().trim()), nick.getText().toString(), privateKey).get();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (ExecutionException e) {
										e.printStackTrace();
									}
				    			    
				    				 // Only the exact reply "1" counts as success; any other text,
				    				 // including "", goes to the failure branch.
				    				 if("1".equals(result) == true){
				    					 System.out.println("Web service registerMe returned ok");
				    					 
				    					 //Certificate download
				    					 SipSecurity sipSecurity = new SipSecurity();
				    					 sipSecurity.downloadCertificateFromServer();
				    					 
				    					 // Registration data must be saved before REQUEST_DONE is
				    					 // sent, because changeState2WaitingCode reads the number
				    					 // back from AppDefault.
				    					 ad.registered();
				    					 ad.setMyNumber((mccTV.getText().toString() + number.getText().toString().trim()));
				    					 ad.setMynick(nick.getText().toString());
				    					 ad.setMCC(mccTV.getText().toString());
				    					 //Go to the next screen => code validation
				    					 Message msg = handler.obtainMessage(REQUEST_DONE);
				    					 handler.sendMessage(msg);
				    					
				    				 }else{
				    					 System.out.println("Web service error registerMe");
				    					 // showMessage builds a dialog, so it is posted to the UI
				    					 // thread instead of being called from the worker.
				    					 runOnUiThread(new Runnable() {
				    						 public void run() {
				    							 showMessage(context.getResources().getString(R.string.warning), context.getResources().getString(R.string.accountrequest_register_failed));
				    						 }
				    					 });
				    				 }
				    				 
			    					//Hide processing dialog
			    					dialog.dismiss();
				    			}
				    		}).start();
							
						}
					}else{
						showMessage(context.getResources().getString(R.string.warning), context.getResources().getString(R.string.accountrequest_countrycode_wrong));
					}   	
	        	}else if(ad.isRegistered() == true && !number.getText().toString().trim().equals("")){
	        		//Show processing dialog
		        	final ProgressDialog dialog = new ProgressDialog(activity); 
		        	dialog.setMessage(context.getResources().getString(R.string.processing)); 
		        	dialog.setCancelable(false); 
		        	dialog.show();
				
				new Thread(new Runnable() {
	    			
	    			public void run() {
	    				
			
									WsConnector wsc = new WsConnector();
									AppDefault ad2 = new AppDefault(activity);
									String result  = "";
									System.out.println("Kod gonderiliyor");
									try {
										// Sends the stored full number, the stored key and the
										// typed code; the two trailing "android" values are passed
										// as given.
										result = wsc.registerMeWithKeys(ad.getMyNumber(), ad2.getPrivateKey(), number.getText().toString(), "android", "android").get();
									} catch (InterruptedException e) {
										e.printStackTrace();
									} catch (ExecutionException e) {
										e.printStackTrace();
									}
									if("1".equals(result) == true){
										System.out.println("registerMeWithKeys ok");
										//Create Account
										buildAccount();
										
										ContactsList.refreshFriends(activity, true, false);
										ContactsList.refreshManualGroups(activity);
										ContactsList.refreshServices(activity);

										// Must follow buildAccount, because it inserts the filled
										// profile, and the filter it saves needs the new account
										// id.
										saveAndFinish();
										
									    setResult(RESULT_OK, getIntent());
										
										finish();
									}else{
										System.out.println("registerMeWithKeys validation error");
										// On rejection the field keeps the typed code, so the user
										// can correct it and press again.
										Message msg = handler.obtainMessage(WRONG_CODE_DIALOG);
				    					 handler.sendMessage(msg);
									}
				    				 
			    					//Hide processing dialog
			    					dialog.dismiss();
	    				}
	    		}).start();
	   		}
	        }
	       	 
		}
	});
	
	View rootView = findViewById(R.id.accountrequest_root_view);
	
	
	// Backgrounds are looked up by drawable name through ThemeManager, so a theme can replace
	// them.
	rootView.setBackgroundResource(ThemeManager.getDrawableId(this, "create_account_page_background"));
	mccTV.setBackgroundResource(ThemeManager.getDrawableId(this, "start_page_input_back"));
	number.setBackgroundResource(ThemeManager.getDrawableId(this, "start_page_input_back"));
	nick.setBackgroundResource(ThemeManager.getDrawableId(this, "start_page_input_back"));
	saveButton.setBackgroundResource(ThemeManager.getDrawableId(this, "start_cont_button"));
}

@Override  
public boolean onOptionsItemSelected(MenuItem item) {  
   boolean result;
    switch (item.getItemId()) {  
            // The action-bar home button goes through onBackPressed, so it follows the same state
            // logic as the back key.
            case android.R.id.home:  
                    onBackPressed();  
                    result = true;  
                    break;
            default:
            		result = super.onOptionsItemSelected(item);
                    
    }  
  
    return result;  
} 


/**
 * Reuses the number field for the SMS code, shows the stored number with the "code sent" text, and
 * hides the nickname, country code and bottom info. The registered flag is not changed here. The
 * nickname becoming INVISIBLE is the marker onBackPressed checks.
 */
public void changeState2WaitingCode(){
	label.setText(context.getResources().getString(R.string.accountrequest_enter_sms_code));
	AppDefault ad = new AppDefault(context);
	this.myNumber = ad.getMyNumber();
	number.setText("");
	number.setHint(context.getResources().getString(R.string.accountrequest_enter_sms_code));
	nick.setVisibility(View.INVISIBLE);
	pageBottomInfo.setVisibility(View.INVISIBLE);
	mccTV.setVisibility(View.GONE);
	smsScreenInfo.setVisibility(View.VISIBLE);
	
	smsScreenInfo.setText(myNumber + context.getResources().getString(R.string.accountrequest_code_sent));
	
}

/**
 * Reverses the code-entry layout and refills the fields from AppDefault. The stored number must be
 * non-null because replace is called on it. replace removes every occurrence of the country code,
 * so "+12345" with "+1" becomes "2345". Ending with unRegister makes the next press take the
 * number step again.
 */
public void changeState2WaitingNumberNick(){
	label.setText(context.getResources().getString(R.string.accountrequest_enter_number));
	AppDefault ad = new AppDefault(context);
	this.myNumber = ad.getMyNumber();
	number.setText(myNumber.replace(ad.getMCC(), ""));
	number.setHint(context.getResources().getString(R.string.accountrequest_number_hint));
	nick.setVisibility(View.VISIBLE);
	nick.setText(ad.getMyNick());
	pageBottomInfo.setVisibility(View.VISIBLE);
	mccTV.setVisibility(View.VISIBLE);
	mccTV.setText(ad.getMCC());
	smsScreenInfo.setVisibility(View.INVISIBLE);
	
	ad.unRegister();
	
}

/**
 * Returns false only for an empty field. Any other text, even spaces alone, passes after the
 * checkNumber result is written back into the field.
 */
protected boolean isValidNumber(){ 
	String n = number.getText().toString();
	if(n.equals("")){
		return false;
	}else{
		number.setText(checkNumber(n));
		
	}
	return true;
}
private String checkNumber(String number){
	return number;
	
}
protected void buildAccount(){
	
	AppDefault ad = new AppDefault(context);

	account.display_name = "";
	
	
	// If the address has no ':', the whole string becomes serverParts[0].
	String[] serverParts = serverAddress.split(":");
	
	account.acc_id = "<sips:" + SipUri.encodeUser(myNumber) + "@" + serverParts[0].trim() + ">";
	String regUri = "sips:" + serverAddress;
	account.reg_uri = regUri;
	account.proxies = new String[] {regUri};
	
	
	account.realm = "*";
	account.username = myNumber.trim();
	
	// The generated private key is used as the password
	account.data = ad.getPrivateKey(); 
	account.scheme = "Digest";
	// Plain text password
	account.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
    account.wizard="1";
	account.display_name = myNumber ;
	
	account.mwi_enabled = false;
	
		account.transport = SipProfile.TRANSPORT_TLS;
	
	ad.setMyNumber(myNumber);
	// The number is also copied into the static Variables field for other code that reads it
	// there.
	Variables.MY_NUMBER = myNumber;
}

/**
 * Save and continue account creation
 */
private void saveAndFinish() {
	// The id parsed from the returned URI goes into account.id, which saveFilter reads next.
	Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
	
	account.id = ContentUris.parseId(uri);
	
	saveFilter();
	
	Intent intent = new Intent(SipManager.ACTION_SIP_REQUEST_RESTART);
	// A broadcast asks the SIP service to restart so that it loads the newly inserted account.
	sendBroadcast(intent);
	
	
	//Apply other settings
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_IN,
			true);
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_3G_OUT,
			true);
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_IN,
			true);
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_GPRS_OUT,
			true);
	
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_IN,
			true);
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_EDGE_OUT,
			true);
	
	// STUN Settings
        String stun_server = "stun.ekiga.net:3478";
	// STUN stays off, but the server address is still stored.
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.ENABLE_STUN, false);
	SipConfigManager.setPreferenceStringValue(this, SipConfigManager.STUN_SERVER, stun_server);
	// SRTP mode 2
	SipConfigManager.setPreferenceIntegerValue(this, SipConfigManager.USE_SRTP, 2);
	SipConfigManager.setPreferenceIntegerValue(this, SipConfigManager.DTMF_MODE, 3);
	
	// TLS is enabled
	SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.ENABLE_TLS, true);
	// Points the CA list at the certificate file downloaded during the number step.
	SipConfigManager.setPreferenceStringValue(this, "ca_list_file", SipSecurity.getCertificateFilePath());
	
	//Video and codec settings
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_COMPACT_FORM, true);
		
	
		//Set H264 bitrate
		SipConfigManager.setPreferenceIntegerValue(this, "codec_h264_bitrate", 100);
		
		SipConfigManager.setPreferenceBooleanValue(this, SipConfigManager.USE_VIDEO, true);
		SipConfigManager.setPreferenceStringValue(this, "video_capture_size", "480x640@30");
		
		
}

/**
 * Save the filter that is necessary for the account.
 */
private void saveFilter() {
	//Create the filter
	Filter filter = new Filter();
	// Ties the filter to the account row inserted just before.
	filter.account = (int) account.id;
	filter.action = 3;
	Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
	repr.type = 6;
	repr.fieldContent = "";
	filter.setMatcherRepresentation(repr);
	// Because action is 3, this condition is true and replacePattern is always set to "".
	if(filter.action != 2 && filter.action != 4) {
		//No replacement for this action
		filter.replacePattern = "";
	}
	Cursor currentCursor = getContentResolver().query(SipManager.FILTER_URI, new String[] {
		"_id"
	}, "account=?", new String[]{ filter.account.toString() }, null);
	// Priority is the number of filters the account already has, so two existing rows give
	// priority 2; a null cursor leaves it at 0.
	filter.priority = 0;
	if(currentCursor != null) {
		filter.priority = currentCursor.getCount();
		currentCursor.close();
	}
	
	getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
}


/**
 * Scans assets/mcc.xml for the first element whose name equals countryISO, ignoring case, and
 * returns the text that follows its start tag. It returns null when no element matches, when the
 * element is empty, or on a parse or I/O error.
 */
private String getCountryCodeFromXML(String countryISO){
	XmlPullParserFactory factory = null;
	XmlPullParser parser = null;
	String mcc = null;
	try {
		factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		parser = factory.newPullParser();
		InputStream raw = getApplicationContext().getAssets().open("mcc.xml");
	    parser.setInput(raw, null);
	
	    
	    
	    int eventType = parser.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	    	if(eventType == XmlPullParser.START_DOCUMENT) { 
	    	}
	    	else if(eventType == XmlPullParser.START_TAG) {
	    		// Tag named after the country holds its code as text
	    		if(parser.getName().equalsIgnoreCase(countryISO)){
	    			// Moves from the start tag to the next event and takes its text. If that event
	    			// is the end tag, getText gives null.
	    			eventType = parser.next();
	    			mcc = parser.getText();
	    			break;
	    		}
	    	}
	    
	    	eventType = parser.next();
	    	
	    }
	    return mcc;
	} catch (XmlPullParserException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	return mcc;
}

@Override
public void onBackPressed(){
	
	// An invisible nickname means the code-entry state, so back returns to the number step. From
	// the number step, back shows a warning and does not leave the screen.
	if(nick.getVisibility() == View.INVISIBLE){
		changeState2WaitingNumberNick();	
	}else{
		showMessage(context.getResources().getString(R.string.warning), context.getResources().getString(R.string.accountrequest_create_account_warn));
	}
}

/**
 * Builds a one-button dialog whose button only closes it. It must run on the UI thread, which is
 * why the worker threads post to it.
 */
public void showMessage(String title, String message){
	AlertDialog noWayAlert = new AlertDialog.Builder(this).create();
	noWayAlert.setTitle(title);
	noWayAlert.setMessage(message);
	noWayAlert.setButton(context.getResources().getString(R.string.general_ui_close), new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			
		}
	});
	
	noWayAlert.show();
}
/**
 * Builds 20 characters, each drawn by SecureRandom from the 36 digits and uppercase letters, about
 * 103 bits in all (20 × log2 36). The key is stored in the field, in AppDefault and in the static
 * Variables field.
 */
private void generatePrivateKey20(){
	int len = 20;
    Random rnd = new SecureRandom();
    StringBuilder sb = new StringBuilder( len );
    for( int i = 0; i < len; i++ ) 
       sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt( rnd.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()) ) );
    privateKey = sb.toString();
    
    //Save it
    AppDefault ad = new AppDefault(context);
    ad.setPrivateKey(privateKey);
    Variables.PRIVATE_KEY = privateKey;
    
}
}
