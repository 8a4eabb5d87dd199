/*
 * Dispatches one incoming ComPacket by its type string and returns whether it was handled. Every
 * packet that is not a notification is first acknowledged back to its sender. Notifications update
 * stored message states, answer online checks, refresh lists, start offline-message checks and
 * broadcast updates inside the app. Voice text is translated and spoken, translate-call packets
 * drive call state through the "call_states" shared preferences and static CallStateVariables
 * fields, and text packets are translated in place. It needs the three-argument constructor,
 * because the no-argument one leaves context, pjService and uaStateReceiver null.
 */
package com.nortarex.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nortarex.configuration.AppDefault;
import com.nortarex.message.PortalDataFetcher;
import com.normetix.db.MessageOperations;
import com.normetix.pjsip.PjSipService;
import com.normetix.pjsip.UAStateReceiver;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.service.TranslationService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.ui.incall.InTranslateCall;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.CallStateVariables;
import com.normetix.utils.OfflineChecker;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;

public class PacketManager {

private Context context;
	private PjSipService pjService;
	private UAStateReceiver uaStateReceiver;

	public PacketManager(Context context, PjSipService pjService,
			UAStateReceiver uaStateReceiver) {
		this.context = context;
		this.pjService = pjService;
		this.uaStateReceiver = uaStateReceiver;
	}

	public PacketManager() {
	}

	/**
	 * Returns true only for notification and translatecall packets, including unknown notification
	 * subtypes; voicetext, text and other types return false.
	 */
	public boolean processIncomingPacket(ComPacket packet) {
		boolean handledPacket = false;
		// Used only by the videocall and refreshmanualgroups branches.
		AppDefault ad = new AppDefault(context);

		String sourceLanguage = packet.ownerLanguage;
		int lifeSpan = packet.lifespan;
		String ownerLocation = packet.ownerLocation;
		int currentMessageRemoteId = packet.id;

		String num = packet.from;
		
		// IF PACKET TYPE IS NOT NOTIFICATION
		// WE EXPECT IT TO BE ONLINE ALREADY, SO ACK IT.
		if (!packet.type.equals("notification")) {
			try {
				// The ack carries the incoming id as notificationId so the sender can find its
				// stored message; a SameThreadException is only logged and processing goes on.
				ComPacket ackPacket = new ComPacket(context);
				ackPacket.to = num;
				ackPacket.type = "notification";
				ackPacket.notificationType = "ack";
				ackPacket.notificationId = currentMessageRemoteId;

				pjService.sendMessage(
						ContactsList.normalizeNumber(num),
						ackPacket.toString(), 0);

			} catch (SipService.SameThreadException e) {
				e.printStackTrace();
			}
		}

		// CHECK FOR TYPE OF MESSAGE
		if (packet.type.equals("notification")) {			
			// notificationType must be non-null here, because equals is called on it directly.
			if( packet.notificationType.equals("ack") ){

				// MESAGE HAS RECEIVED BY THE OTHER SIDE.
				// NOTIFY WINDOW
				// UPDATE DATABASE FOR MESSAGEID
				MessageOperations mo = new MessageOperations(pjService.service);
				MessageHelperPojo message = mo.getMessage(packet.notificationId);
				if( message != null ){
					// An ack never lowers a message already marked REMOTE_READ, since a read
					// notice can arrive before its ack.
					if( message.getState() != MessageHelperPojo.STATE_REMOTE_READ){
						message.setState(MessageHelperPojo.STATE_REMOTE_RECEIVED);
						mo.updateMessage(message);
						// Broadcasts with id -1 and the incoming packet serialized as the body.
						notifyPortalActivity(packet, num, lifeSpan, -1);
					}						
				}
			}else if( packet.notificationType.equals("read") ){
				MessageOperations mo = new MessageOperations(pjService.service);
				MessageHelperPojo message = mo.getMessage(packet.notificationId);
				if( message != null ){
					// A read notice sets REMOTE_READ whatever the stored state was.
					message.setState(MessageHelperPojo.STATE_REMOTE_READ);
					mo.updateMessage(message);
					notifyPortalActivity(packet, num, lifeSpan, -1);
				}
			}else if( packet.notificationType.equals("clientonlinecheck") ){
				// return a clientonlineresponse 				
				try {
					ComPacket clientOnlineResponsePacket = new ComPacket(context);
					clientOnlineResponsePacket.to = num;
					clientOnlineResponsePacket.type = "notification";
					clientOnlineResponsePacket.notificationType = "clientonlineresponse";
										
					pjService.sendMessage(ContactsList.normalizeNumber(num), clientOnlineResponsePacket.toString(), 0);
					
				} catch (SipService.SameThreadException e) {
					e.printStackTrace();
				}				
			}else if( packet.notificationType.equals("clientonlineresponse") ){
				// ADD TO ONLINE CONTACTS LIST
				ContactsList.addOnlineList(num, this.context);
				// The sender is added to the online list before the broadcast so receivers see it
				// as online.
				notifyPortalActivity(packet, num, lifeSpan, -1);
			}else if( packet.notificationType.equals("videocall") ){
				// REMEMBER THE TIME OF THE INCOMING VIDEO CALL
				 ad.setIncomingVideoCallNotify( new Date().getTime() );
			}else if( packet.notificationType.equals("refreshgroup") ){
				// NOTHING TO DO
			}else if( packet.notificationType.equals("filecheck") ){
				// CHECK FOR OFFLINE MESSAGES
				OfflineChecker oc = new OfflineChecker(this.context, this.pjService.service);			
				oc.checkOfflineMessages(pjService);
			}else if( packet.notificationType.equals("refreshmanualgroups") ){
				// REFRESH MANUAL GROUPS
				
				ContactsList.refreshManualGroups(this.context);
				
				// INSERT A LOCAL "JOINED GROUP" MESSAGE
				PortalDataFetcher dataFetcher = new PortalDataFetcher(this.context);
				// Builds a local text message from the group to the user with id -1 and inserts it
				// as if it had arrived from the group.
				ComPacket mockPacket = new ComPacket();
				mockPacket.from = packet.groupTo;
				mockPacket.groupTo = packet.groupTo;
				mockPacket.to = ad.getMyNumber();
				mockPacket.type = "text";
				mockPacket.id = -1;
				mockPacket.body = "Gruba kat\u0131ld\u0131n\u0131z.";
				dataFetcher.insertIncomingMessage(packet.groupTo, mockPacket, pjService.service);
			}else if( packet.notificationType.equals("refreshservices") ){
				// REFRESH SERVICES
				ContactsList.refreshServices(this.context);				
			}else if( packet.notificationType.equals("checkofflinemessage") ){
				// CHECK FOR OFFLINE MESSAGES
				OfflineChecker oc = new OfflineChecker(this.context, this.pjService.service);			
				oc.checkOfflineMessages(pjService);				
			}else if( packet.notificationType.equals("writingstart") ){
				// Broadcasts the literal "WRITING" with the sender's number, with no lifespan or
				// id extras.
				notifyPortalActivity("WRITING", packet.from);
			}
			
			handledPacket = true;
						
		}else if( packet.type.equals("voicetext") ){
			TranslationService ts = new TranslationService(context);
			
			StreamService ss = new StreamService();
			String mylang = ss.getInLanguage(this.context);
			
			try {
				// Speaks the translation when the sender's language differs from the user's input
				// language, otherwise the original body.
				if( !mylang.equals(packet.ownerLanguage) )
				{
					packet.translatedBody = ts.translate(context, packet.body, packet.ownerLanguage);
					ts.convertTextAndSpeech( packet.translatedBody );
				}else{
					ts.convertTextAndSpeech( packet.body );
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				ts.convertTextAndSpeech( packet.body );
			} catch (ExecutionException e) {
				e.printStackTrace();
				ts.convertTextAndSpeech( packet.body );
			}			
		}else if(packet.type.equals("translatecall")){
			TranslationService ts = new TranslationService(context);

			if (packet.translateCallType.equals("start")) {

				// FOR EACH ACTIVE CALL, SEND A STOP SPEAKING MESSAGE TO THE CALLER
				SipCallSessionImpl[] calls = uaStateReceiver.getCalls();
				if (calls != null) {
					for (SipCallSessionImpl call : calls) {
						// For each call that has not ended, a stop message built from the prefix
						// and "%%%Stop%%%" is sent to the packet's sender at the server URL, once
						// per call.
						if (!call.isAfterEnded()) {
							try {
								String sentence = "NortaRex"
										+ "ranslateSpeaking";
								sentence += "%%%Stop%%%";

								pjService
										.sendMessage(
												"<sip:" + num + "@"
														+ Variables.SERVER_URL
														+ ">", sentence, 0);

							} catch (SipService.SameThreadException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// Resets the stop-message counter and saves the sender's language before the call
				// screen opens, so the screen starts with both in place.
				CallStateVariables.stopMessageTryCounter = 0;
				SharedPreferences callStates = context.getSharedPreferences(
						"call_states", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = callStates.edit();
				editor.putString("LANGUAGE", packet.ownerLanguage);
				editor.commit();

				// OPEN THE TRANSLATE CALL SCREEN
				Intent targetPage = new Intent(context, InTranslateCall.class);
				// Starting an activity from a context that may not be an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				targetPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				targetPage.putExtra("translateToCallIn", num);
				context.startActivity(targetPage);

			} else if (packet.translateCallType.equals("stop")) {

				// Sets both the static flag for this process and the shared preference used across
				// processes.
				CallStateVariables.STOP = true;

				SharedPreferences callStates = context.getSharedPreferences(
						"call_states", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = callStates.edit();
				editor.putBoolean("STOP", true);
				editor.commit();

			} else if (packet.translateCallType.equals("istarti")) {

				CallStateVariables.stopMessageTryCounter = 0;
				SharedPreferences callStates = context.getSharedPreferences(
						"call_states", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = callStates.edit();
				editor.putBoolean("ISTARTI", true);
				editor.commit();

			} else if (packet.translateCallType.equals("speechbody")) {

				// AN UNTRANSLATED LINE IS SPOKEN AND SHOWN AS IT CAME
				packet.translatedBody = packet.body;
				try {
					packet.translatedBody = ts.translate(context,
							packet.body, sourceLanguage);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				Queue<String> sentenceBuffer = new LinkedList<String>();
				sentenceBuffer.add(packet.translatedBody);

				SharedPreferences callStates = context.getSharedPreferences(
						"call_states", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor;
				// Speaks the line only while STOP is unset, but NEW_LINE below is written either
				// way.
				if (callStates.getBoolean("STOP", false) == false) {

					ts.convertTextAndSpeech(packet.translatedBody);

				}

				editor = context.getSharedPreferences("call_states",
						Context.MODE_MULTI_PROCESS).edit();
				editor.putString("NEW_LINE", packet.translatedBody);
				editor.commit();
			}
			handledPacket = true;
		} else if( packet.type.equals("text") ){
			
			// TRANSLATE INCOMING MESSAGE
			StreamService ss = new StreamService();
			// Refreshes the static language settings on OutgoingCallPstn from StreamService before
			// comparing.
			OutgoingCallPstn.IN_LANGUAGE = ss.getInLanguage(this.context);
			OutgoingCallPstn.OUT_LANGUAGE = ss.getOutLanguage(this.context);
			
			// Translates only when the sender's language differs; if translation fails,
			// translatedBody is left as it was.
			if( !packet.ownerLanguage.equals(OutgoingCallPstn.IN_LANGUAGE) ){
				TranslationService ts = new TranslationService(context);
				try {					
					packet.translatedBody = ts.translate(context, packet.body, packet.ownerLanguage);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		
		}

		return handledPacket;
	}
	
	/**
	 * Broadcasts with ACTION_MAIN and setPackage limited to the app's package, so only receivers
	 * in that package get it.
	 */
	private void notifyPortalActivity( ComPacket packet, String from, int lifeSpan, int id ){
		
		Intent i = new Intent(Intent.ACTION_MAIN)
        .putExtra("message_body", packet.toString())
        .putExtra("message_from", from)
        .putExtra("message_lifespan", lifeSpan)
        .putExtra("message_id", id);
		i.setPackage(pjService.service.getPackageName());
		
		pjService.service.sendBroadcast(i);		
	}
	
	/**
	 * A lighter broadcast with only a body and sender, used for typing notices.
	 */
	private void notifyPortalActivity( String body, String from ){
		Intent i = new Intent(Intent.ACTION_MAIN)
        .putExtra("message_body", body)
        .putExtra("message_from", from);		
		i.setPackage(pjService.service.getPackageName());
		pjService.service.sendBroadcast(i);		
	}
}
