/*
 * Runs a speech-translation call screen with one peer number, for a call placed (extra
 * "translateToCallOut") or received (extra "translateToCallIn"). Control packets ("start",
 * "istarti", "stop", "speechbody") go to the peer as SIP messages through the bound ISipService.
 * The call's progress comes back as flags in the "call_states" shared preferences. A background
 * thread polls those flags once a second and turns them into Handler messages that drive the UI.
 * While the conversation runs, each recognized phrase is shown, sent to the peer, and the
 * recognizer is rebuilt for the next phrase.
 */
package com.normetix.ui.incall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarex.models.ComPacket;
import com.nortarex.utils.ThemeManager;
import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.models.CallerInfo;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.CallLogHelper;
import com.normetix.utils.Variables;
import com.talratra.R;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.FROYO)
public class InTranslateCall extends Activity  {
	/**
	 * Static so the Handler and recognizer callbacks share it; while true, a result or error
	 * restarts listening instead of closing the screen. For an incoming call, the control button
	 * reads it to choose between answering and hanging up.
	 */
	public static boolean isRunning=false;

	private ImageButton controlButton;
	private ImageButton busyButton;
	private TextView timeTV;
	private static final int SPEECH_LISTENER = 7;
	private ISipService service;
	private String number;
	/**
	 * Static like r and sr below; the handler and the listener reach them through the class name.
	 * tg plays the ringback tone for outgoing calls and r rings for incoming ones.
	 */
	public static ToneGenerator tg;
	private Context context;

	public static SpeechRecognizer sr=null;

	private boolean isInCall=false;
	public static Intent intent = null;
	public static Ringtone r;
	private TextView numberTView;
	/**
	 * Counts the once-a-second message 6 ticks after the conversation starts; case 6 shows it as
	 * mm:ss.
	 */
	private int conv_time_sec=0;
	private InTranslateCall ctx;
	private AudioManager aman;
	/**
	 * Set once the conversation starts, either by answering or by the ISTARTI flag; from then on,
	 * the poll thread sends a timer tick each second.
	 */
	private boolean inActiveConv=false;
	/**
	 * Written by the poll thread and read by handler case 3; holds the peer's latest line with a
	 * "<  " prefix.
	 */
	private String newLine;
	private String calleLanguage="none";
	/**
	 * Replaced by StreamService.getInLanguage when a call is started or answered, and sent with
	 * every outgoing packet that carries a language.
	 */
	private String ownerLanguage="tr";
	private TextView history;
	private ScrollView historyScroolView;
	
	private TelephonyManager telephoneManager;
	private GsmStrenghtListener strenght;

	private TextView signalStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.in_translate_call);
		// Binding is asynchronous, so service stays null until onServiceConnected runs; the
		// outgoing "start" packet is therefore sent from there.
		bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
		context=this;
		 controlButton=(ImageButton)findViewById(R.id.translate_call_control_button);
		 busyButton=(ImageButton)findViewById(R.id.intrcall_busy_button);
		 history=(TextView)findViewById(R.id.intranslatecall_history_txtvie);
	    Bundle extras = getIntent().getExtras(); 
	     numberTView=(TextView)findViewById(R.id.translate_show_number);
	     numberTView.setBackgroundResource(ThemeManager.getDrawableId(this, "action_bar_background"));
		
	     aman=(AudioManager)getSystemService(AUDIO_SERVICE);
	     // Audio goes into call mode on the earpiece; finishActivity and the poll thread's exit
	     // set it back to normal mode with the speaker on.
	     aman.setMode(AudioManager.MODE_IN_CALL);
	     aman.setSpeakerphoneOn(false);
	     
	    ctx=this;
	   
	    // MODE_MULTI_PROCESS lets writes from other processes to "call_states" be seen here. Every
	    // key is reset so flags left over from an earlier call cannot fire on the first poll.
	    final SharedPreferences sp =ctx.getSharedPreferences("call_states",Context.MODE_MULTI_PROCESS);
	    SharedPreferences.Editor editor=sp.edit();
	    editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
	    editor.putBoolean("STOP", false);editor.commit();
	    editor.putBoolean("ISTARTI", false);editor.commit();
	    editor.putString("LANGUAGE", "none");editor.commit();
	    editor.putString("NEW_LINE", "none");editor.commit();
	    editor.putBoolean("NO_PEER", false);editor.commit();
	    
	    // Lets the call screen turn the display on and appear over the lock screen, and keeps it
	    // on for the length of the call.
	    this.getWindow().addFlags(
				LayoutParams.FLAG_KEEP_SCREEN_ON
						| LayoutParams.FLAG_DISMISS_KEYGUARD
						| LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| LayoutParams.FLAG_TURN_SCREEN_ON);
	
	    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	    r = RingtoneManager.getRingtone(getApplicationContext(), notification);
	   
	    tg = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
		
		// The recognizer is given the language held in OutgoingCallPstn.OUT_LANGUAGE; the same
		// intent object is reused for every restart.
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, OutgoingCallPstn.OUT_LANGUAGE);
		sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
		MyRecognitionListener listener = new MyRecognitionListener();
		sr.setRecognitionListener(listener);
		timeTV=(TextView)findViewById(R.id.in_translate_call_time_view);
		timeTV.setVisibility(View.INVISIBLE);
		timeTV.setBackgroundResource(ThemeManager.getDrawableId(this, "action_bar_background"));
		findViewById(R.id.translate_call_root_view).setBackgroundResource(ThemeManager.getDrawableId(this, "portal_background"));

		historyScroolView=(ScrollView) findViewById(R.id.scrollView1);
		

		signalStr=(TextView) findViewById(R.id.strengthET);
		strenght=new GsmStrenghtListener();
		telephoneManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Updates signalStr on each signal change; finishActivity unregisters it with LISTEN_NONE.
		telephoneManager.listen(strenght, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	     String msg = null;
	     
	    // The direction comes from which extra is present: translateToCallOut means an outgoing
	    // call, otherwise the call is treated as incoming and translateToCallIn supplies the
	    // number.
	    if((msg=extras.getString("translateToCallOut"))!=null){
	    	number=msg;
	    }
	    else{
	    	isInCall=true;
	    msg = extras.getString("translateToCallIn");
	    	number=msg;
	    }
	    CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getApplicationContext(), msg);
        
	    numberTView.setText(callerInfo.name);
	    
	    // HAVE_ACTIVE_CALL must be true before stateObserver.start(), because the poll loop exits
	    // as soon as it reads false. The incoming branch shows the busy button, rings, and logs
	    // with 0; the outgoing branch shows the end-call icon, logs with 1, and plays ringback.
	    if(isInCall){
	    	calleLanguage=sp.getString("LANGUAGE", "none");
	    	
	    	busyButton.setVisibility(View.VISIBLE);
	    	findViewById(R.id.intrcall_busy_word).setVisibility(View.VISIBLE);
	    	editor.putBoolean("HAVE_ACTIVE_CALL", true);editor.commit();
	    	stateObserver.start();
	    	r.play();
	    	ContentValues cv = CallLogHelper.logValuesForTranslateCall(this, number, System.currentTimeMillis(), 0);
      	    getContentResolver().insert(SipManager.CALLLOG_URI, cv);
	    }
	    else{
	    	editor.putBoolean("HAVE_ACTIVE_CALL", true);editor.commit();
	    	
	    	controlButton.setBackgroundResource(R.drawable.end_call_background);
	    	controlButton.setImageResource(R.drawable.ic_end_call);
	    	
	    	ContentValues cv = CallLogHelper.logValuesForTranslateCall(this, number, System.currentTimeMillis(), 1);
      	   getContentResolver().insert(SipManager.CALLLOG_URI, cv);
      	   stateObserver.start();
	    	tg.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
	    }
	    // Three cases. For an incoming call not yet running, the click answers: it stops the ring,
	    // sends "istarti" with the owner's language, and starts listening. For an outgoing call,
	    // it sends "stop" and closes. For an incoming call already running, it also sends "stop"
	    // and closes.
	    controlButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
	    	  busyButton.setVisibility(View.INVISIBLE);
	    	  findViewById(R.id.intrcall_busy_word).setVisibility(View.INVISIBLE);
		    	if(isInCall&&!isRunning){
		    		new StreamService();
		    		r.stop();
		    		// Set before startListening so the first onResults or onError restarts the
		    		// recognizer rather than closing the screen.
		    		isRunning=true;
		    		try {
		    			
		    			StreamService ss = new StreamService();
						
		    			String lang=ss.getInLanguage(ctx);
		    			ownerLanguage=lang;
	    				ComPacket packet=new ComPacket(context);
						packet.to=number;
						packet.ownerLanguage=lang;
						packet.type="translatecall";
						packet.translateCallType="istarti";
	    				service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		    		controlButton.setBackgroundResource(R.drawable.end_call_background);
			    	controlButton.setImageResource(R.drawable.ic_end_call);
			    	
		    		inActiveConv=true;
		    		
					sr.startListening(intent);
		    	}
		    	else if(!isInCall){
		    		isRunning=false;
		    		SharedPreferences sp = ctx.getSharedPreferences("call_states",Context.MODE_MULTI_PROCESS);
		    		SharedPreferences.Editor editor=sp.edit();
		    		editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
		    		if(!isRunning)
			    		InTranslateCall.tg.stopTone();
		    		try {
		    			ComPacket packet=new ComPacket(context);
						packet.to=number;
						packet.type="translatecall";
						packet.translateCallType="stop";
	    				service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    			finishActivity();
	    		}
		    	else if(isInCall&&isRunning){
		    		isRunning=false;
		    		try {
		    			ComPacket packet=new ComPacket(context);
						packet.to=number;
						packet.type="translatecall";
						packet.translateCallType="stop";
	    				service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
	    			finishActivity();
	    		}
		    	
			}
		});
	    busyButton=(ImageButton)findViewById(R.id.intrcall_busy_button);
	    // Rejects an incoming call: it stops the ringtone, clears isRunning, sends "stop" to the
	    // peer and closes.
	    busyButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				InTranslateCall.r.stop();
				isRunning=false;
  	    		
  	    			try {
  	    				ComPacket packet=new ComPacket(context);
						packet.to=number;
						packet.type="translatecall";
						packet.translateCallType="stop";
	    				service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
  	    			finishActivity();
  	    	
	    		}
		});
	   
	}
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(connection);
	}
	 
	// Polls the shared call state once a second and forwards changes to the UI handler.
Thread stateObserver=new Thread(new Runnable() {
		
		// Each pass sleeps one second, then handles at most one terminal event (STOP, NO_PEER or
		// timeout) and forwards the peer's newest line. The loop ends when HAVE_ACTIVE_CALL reads
		// false, which finishActivity also sets.
		public void run() {
			
			SharedPreferences sp = ctx.getSharedPreferences("call_states",Context.MODE_MULTI_PROCESS);
			int time=0;SharedPreferences.Editor editor;
			String previousLine = null;
			System.out.println("started");
			while(sp.getBoolean("HAVE_ACTIVE_CALL", false)){
				// Calling getSharedPreferences again with MODE_MULTI_PROCESS reloads the file if
				// another process has changed it, so each pass sees fresh flags.
				sp = ctx.getSharedPreferences("call_states",Context.MODE_MULTI_PROCESS);
				 editor=sp.edit();
				try {
					Thread.sleep(1000);
					// time counts unanswered seconds only for outgoing calls. ISTARTI sets it to
					// -1000, which pushes the 30-second limit below about 1030 seconds away.
					if(!isInCall)
						time++;
					if(inActiveConv){
						System.out.println("timr +++");
						 Message msg = stateHandler.obtainMessage(6);
						 stateHandler.sendMessage(msg);
						}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// STOP from the peer sends message 5 (busy toast and close) only if the call is
				// still marked active; message 1 follows in every case, then the loop ends.
				if(sp.getBoolean("STOP", false)){
					
					if(sp.getBoolean("HAVE_ACTIVE_CALL", false)){
						editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
						Message msg = stateHandler.obtainMessage(5);
						 stateHandler.sendMessage(msg);
					}
					editor.putBoolean("STOP", false);editor.commit();
					editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
					
				 Message msg = stateHandler.obtainMessage(1);
				 stateHandler.sendMessage(msg);
					
					break;
				}
				// ISTARTI means the peer answered an outgoing call. The loop records the peer's
				// language and sends message 0, which stops ringback and starts listening.
				if(sp.getBoolean("ISTARTI", false)){
					inActiveConv=true;
					time=-1000;
					editor.putBoolean("ISTARTI", false);editor.commit();
					calleLanguage=sp.getString("LANGUAGE","none");
					 Message msg = stateHandler.obtainMessage(0);
					 stateHandler.sendMessage(msg);
				}
				else if(sp.getBoolean("NO_PEER", false)){
					
					editor.putBoolean("NO_PEER", false);editor.commit();
					editor.putBoolean("STOP", false);editor.commit();
					editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
					
					 Message msg = stateHandler.obtainMessage(4);
					 stateHandler.sendMessage(msg);
					break;
				}
				
				// Example: an outgoing call with no ISTARTI reaches time 30 after 30 passes. The
				// loop sends message 2, which clicks the control button to hang up, and clears
				// HAVE_ACTIVE_CALL so the loop ends.
				if(!isInCall&&time>=30){
					editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
					Message msg = stateHandler.obtainMessage(2);
					 stateHandler.sendMessage(msg);	 
				}
				// A line is forwarded only when it differs from the last one forwarded. If
				// NEW_LINE is "hi", newLine becomes "<  hi"; it is appended once, and later passes
				// with the same text are skipped. The default "none" is never shown.
				newLine="<  "+sp.getString("NEW_LINE","none");
				if(!newLine.equals("<  none"))
					if(!newLine.equals(previousLine)){
						previousLine="<  "+sp.getString("NEW_LINE","none");
						Message msg = stateHandler.obtainMessage(3,newLine);
						 stateHandler.sendMessage(msg);
					}
					
			}
			System.out.println("stopped");
			
			// Runs on the poll thread once the loop ends, setting audio back to normal just as
			// finishActivity does.
			aman.setMode(AudioManager.MODE_NORMAL);
			aman.setSpeakerphoneOn(true);
			aman.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	});
/**
 * Created during activity construction on the main thread, so handleMessage runs there and may
 * touch views. Message codes: 0 starts the conversation, 1 stops it, 2 times out, 3 appends a
 * line, 4 means no peer, 5 means busy, 6 is a timer tick.
 */
public Handler stateHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	switch(msg.what){
	    	case 0:
	    		InTranslateCall.isRunning=true;
				InTranslateCall.tg.stopTone();
				sr.startListening(intent);;
	    		break;
	    	case 1:
	    		System.out.println("wwwweewewewewewew");
	    		// Only clears isRunning; the next recognizer result or error then closes the
	    		// screen instead of restarting.
	    		InTranslateCall.isRunning=false;
	    		
	    		break;
	    	case 2:
	    		controlButton.performClick(); // hang up: stop to the peer, close
	    		break;
	    	case 3:
	    		// Reads the newLine field rather than msg.obj, so it shows whatever the poll
	    		// thread stored most recently.
	    		history.append(newLine+"\n");
	    		historyScroolView.fullScroll(ScrollView.FOCUS_DOWN);
	    		break;
	    	case 4:
	    		Toast.makeText(ctx, ctx.getResources().getString(R.string.translatecall_peer_not_available),
						3000).show();
    			InTranslateCall.tg.stopTone();
    			finishActivity();
    			break;
	    	case 5:
	    		Toast.makeText(ctx, ctx.getResources().getString(R.string.translatecall_busy),
						3000).show();
    			InTranslateCall.r.stop();
    			InTranslateCall.tg.stopTone();
    			InTranslateCall.isRunning=false;
    			finishActivity();
    			break;
	    	// Example: when conv_time_sec reaches 75, min is 1 and sec is 15, so the label shows
	    	// "01:15". The label first becomes visible on the first tick.
	    	case 6:
				
				if(conv_time_sec==0)
					timeTV.setVisibility(View.VISIBLE);
				
					conv_time_sec++;
				
				int sec=conv_time_sec%60;
				int min=conv_time_sec/60;
				String secS;
				if(sec<10)
					secS="0"+sec;
				else
					secS=sec+"";
				String minS;
				if(min<10)
					minS="0"+min;
				else
					minS=min+"";
				
				timeTV.setText(minS+":"+secS);
				break;
			}
	    	  
	    }
		
	  };
	
	/**
	 * Clears HAVE_ACTIVE_CALL first so the poll loop stops at its next check. It then destroys the
	 * recognizer, waits 500 ms on the calling thread, restores audio with music at full volume,
	 * unregisters the signal listener and finishes the activity.
	 */
	private void finishActivity(){
		SharedPreferences sp =ctx.getSharedPreferences("call_states",Context.MODE_MULTI_PROCESS);
	    SharedPreferences.Editor editor=sp.edit();
	    editor.putBoolean("HAVE_ACTIVE_CALL", false);editor.commit();
	    sr.stopListening();
	    sr.cancel();
	    sr.destroy();
	  
	    try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    aman.setMode(AudioManager.MODE_NORMAL);
		aman.setSpeakerphoneOn(true);
		aman.setStreamMute(AudioManager.STREAM_MUSIC, false);
		aman.setStreamVolume(AudioManager.STREAM_MUSIC, aman.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		telephoneManager.listen(strenght, PhoneStateListener.LISTEN_NONE);
	    telephoneManager.listen(strenght, PhoneStateListener.LISTEN_NONE);
	    
	    finish();
	}
	/**
	 * Back is ignored, so the screen can be left only through the buttons or the call events
	 * handled above.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * Maps the asu value to a text and color in four bands: 19 and up, 14–18, 9–13 and 6–8. Below
	 * 6, the label is left as it was.
	 */
	public class GsmStrenghtListener extends PhoneStateListener {
			/*
		    * Get the Signal strength from the provider, each tiome there is an update
		    */ 
		    @Override
		    @Deprecated
		    public void onSignalStrengthChanged(int asu) {
		        super.onSignalStrengthChanged(asu);
		        int strength=asu;
		        if(strength>=19){
		        	signalStr.setText("Ba\u011flant\u0131 kalitesi m\u00fckemmel");
		        	signalStr.setTextColor(getResources().getColor(R.color.account_valid));
		        }
		        else if(strength>=14){
		        	signalStr.setText("Ba\u011flant\u0131 kalitesi iyi");
		        	signalStr.setTextColor(getResources().getColor(R.color.account_valid));
		        }
		        else if(strength>=9){
		        	signalStr.setText("Ba\u011flant\u0131 kalitesi orta");
		        	signalStr.setTextColor(getResources().getColor(R.color.account_unregistered));
		        }
		        else if(strength>=6){
		        	signalStr.setText("Ba\u011flant\u0131 kalitesi k\u00f6t\u00fc");
		        	signalStr.setTextColor(getResources().getColor(R.color.account_error));
		        }
		       
		    }
		  
		    }
	private ServiceConnection connection = new ServiceConnection() {
		// For an outgoing call, the "start" packet with the owner's language is sent once the
		// service is bound. An incoming call sends nothing until the user answers.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			try {
				if(!isInCall){
				
					StreamService ss = new StreamService();
					
					String lang=ss.getInLanguage(ctx);
					ownerLanguage=lang;
					
					ComPacket packet=new ComPacket(context);
					packet.to=number;
					packet.ownerLanguage=lang;
					packet.type="translatecall";
					packet.translateCallType="start";
					service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			
		}
	};
	
	/**
	 * The music stream drops to volume 0 at end of speech, on error and on restart, and goes back
	 * to full volume when the recognizer is ready for speech.
	 */
	class MyRecognitionListener implements RecognitionListener {
		@Override  
		public void onBeginningOfSpeech() {
			System.out.println("SpeechonBeginningOfSpeech");
			}  

		@Override  
		public void onBufferReceived(byte[] buffer) {
			System.out.println("SpeechonBufferReceived");
		}  

		@Override  
		public void onEndOfSpeech() {
			 aman.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			System.out.println("SpeechonEndOfSpeech");
		}  

		@Override  
		public void onError(int error) { 
			aman.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			System.out.println("SpeechonError");
			System.out.println(error);
			if(InTranslateCall.isRunning)
			reStart();
			else
				finishActivity();
		}

		@Override  
		public void onEvent(int eventType, Bundle params) {
			System.out.println("SpeechonEvent");
		}  

		@Override  
		public void onPartialResults(Bundle partialResults) {
			System.out.println("SpeechonPartialResults");
			}  

		@Override  
		public void onReadyForSpeech(Bundle params) {
			System.out.println("SpeechonReadyForSpeech");
			aman.setStreamMute(AudioManager.STREAM_MUSIC, false);
			aman.setStreamVolume(AudioManager.STREAM_MUSIC, aman.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		}  

		@Override  
		public void onResults(Bundle results) {
			System.out.println("SpeechonResults");
			// Only the top hypothesis is used: it is shown with a ">  " prefix and sent to the
			// peer as a "speechbody" packet.
			ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			history.append(">  "+strlist.get(0)+"\n");
			try {
				
				ComPacket packet=new ComPacket(context);
				packet.to=number;
				packet.type="translatecall";
				packet.translateCallType="speechbody";
				packet.body=strlist.get(0);
				packet.ownerLanguage=ownerLanguage;
				service.sendMessage(packet.toString(), "<sip:" + number + "@"+Variables.SERVER_URL+">", 0);
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Once the conversation has been stopped, audio is set back to normal and the screen
			// closes after this last phrase is sent.
			if(InTranslateCall.isRunning)
			reStart();
			else{
				aman.setMode(AudioManager.MODE_NORMAL);
				aman.setSpeakerphoneOn(true);
				aman.setStreamMute(AudioManager.STREAM_MUSIC, false);
				aman.setStreamVolume(AudioManager.STREAM_MUSIC, aman.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				telephoneManager.listen(strenght, PhoneStateListener.LISTEN_NONE);
			    	
				finishActivity();
			}
		}

		@Override  
		public void onRmsChanged(float rmsdB) {} 

		/**
		 * A fresh recognizer and listener are created for every new phrase; the old one is
		 * cancelled and destroyed first, and listening restarts with the same intent.
		 */
		private void reStart(){
			System.out.println("SpeechonRestart");
			float multiplier=0.1f;
			int  lowVolume = (int)(multiplier*aman.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			aman.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			
			sr.cancel();
			sr.destroy();
			sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
			MyRecognitionListener listener = new MyRecognitionListener();
			sr.setRecognitionListener(listener);
			sr.startListening(intent);
		}

	}

}
