/*
 * Pulls messages and missed-call records queued on a web service for this device's number and
 * turns them into local inbox entries. checkOfflineMessages blocks on a future for a JSON payload
 * and parses each array element into a ComPacket. It acknowledges direct packets, applies ack and
 * read notifications to stored message states, writes file payloads to disk, stores the message in
 * the SIP message provider and a second message table, updates contact or group summaries, then
 * broadcasts. checkMissedCalls folds a delimited record string into one service message that is
 * stored and broadcast the same way. Both use the SipService given at construction for the content
 * resolver, broadcasts and notifications.
 */
package com.normetix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.nortarex.configuration.AppDefault;
import com.nortarex.emojicon.EmojiconHandler;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.IOManager;
import com.normetix.api.SipMessage;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.MessageOperations;
import com.normetix.pjsip.PjSipService;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.service.TranslationService;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineChecker{

	/**
	 * Supplies the content resolver, package name, broadcasts and notification manager for every
	 * stored message.
	 */
	private SipService service;
	/**
	 * Key of the array inside the top-level JSON object that holds one entry per queued packet.
	 */
	private static final String JSON_MESSAGE_ARRAY = "messages";
	private Context context;
	
	public OfflineChecker(Context ctx,SipService service){
		this.service = service;
		this.context = ctx;
	}
	/**
	 * Runs on the calling thread and blocks until the web call finishes. A parse failure is
	 * printed and only skips its own level, so a malformed element drops just that packet and the
	 * loop goes on.
	 */
	public void checkOfflineMessages(PjSipService pjService){		
		AppDefault ad = new AppDefault(context);
		System.out.println("Offline check started.");
		WsConnector wc = new WsConnector();
		try {
			// An InterruptedException or ExecutionException from get() ends the whole check
			// through the outer catch blocks.
			String result = wc.getMessagesV02(ad.getMyNumber()).get();
			if(result != null){
				// Both sentinel values mean no queued messages, so nothing is parsed.
				if(!result.equals("none") &&  !result.equals(" ")){//result degeri none olabilir.
					JSONObject messageResult = null;
					try {
						messageResult = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(messageResult != null){
						JSONArray messages = null;
						try {
							messages = messageResult.getJSONArray(JSON_MESSAGE_ARRAY);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(messages != null){
							for (int i = 0; i < messages.length(); i++) {								
								ComPacket packet = null;
								try {
									packet = new ComPacket(messages.get(i).toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								if(packet != null){
									String from = packet.from;
									// A packet with an empty sender is skipped before any reply,
									// storage or broadcast happens.
									if(from.equals(""))continue;
									
									// offlineDate is read as epoch milliseconds and later becomes
									// the stored message timestamp.
									Date dat = new Date(packet.offlineDate);
									
									// Unknown senders are added as friends under their looked-up
									// name, unless the sender id contains "asterisk".
									if(!ContactsList.isAcFriend(from, context) && !from.contains("asterisk")){
										ContactsList.addACFriend(from
												,ContactsList.getName(from, context)
												, context);
									}

									// Only bodies shorter than 1500 characters go through
									// base64ToEmoji; longer bodies, such as file payloads, keep
									// their raw form.
									if(packet.body.length() < 1500) // todo make smaller
										packet.body = EmojiconHandler.base64ToEmoji(packet.body);
									// short file check / online check notifications are skipped
									if(packet.type.equals("notification") && (packet.notificationType.equals("filecheck") || packet.notificationType.equals("clientonlinecheck")) && packet.body.length() < 200)
										continue;
									
									// These values are copied before the body may be replaced; a
									// lifespan of -1 drives the summary updates further down.
									int lifeSpan = packet.lifespan;
									String remoteLocationStr = packet.ownerLocation;
									int currentMessageRemoteId = packet.id;	
									//prepare and send acknowledge packet
									if(!packet.isGroupMessage() && !packet.type.equals("notification")){
										// The ack carries the remote id so the sender can mark its
										// own copy as received. A SameThreadException is printed
										// and processing of this packet continues.
										try {
											ComPacket ackPacket = new ComPacket(context);
											ackPacket.to = from;
											ackPacket.type = "notification";
											ackPacket.notificationType = "ack";
											ackPacket.notificationId = currentMessageRemoteId;
											pjService.sendMessage(ContactsList.normalizeNumber(from), ackPacket.toString(), 0L);
										} catch (SipService.SameThreadException e) {
											e.printStackTrace();
										}
									}
									
									// Ack and read notifications only update the stored message
									// found by notificationId and then continue, so they never
									// become inbox entries; other notification types fall through
									// and are stored like messages.
									if(packet.type.equals("notification")){           
										if(packet.notificationType.equals("ack")){	
											MessageOperations mo = new MessageOperations(pjService.service);
											MessageHelperPojo message = mo.getMessage(packet.notificationId);
											if(message != null){
												// A read state is never lowered: if a read
												// notification arrives before the ack, the later ack
												// finds STATE_REMOTE_READ and leaves it unchanged.
												if(message.getState() != MessageHelperPojo.STATE_REMOTE_READ){
													message.setState(MessageHelperPojo.STATE_REMOTE_RECEIVED);
													mo.updateMessage(message);
													// -1 is passed as the id because no new local row
													// exists for a state change.
													notifyPortalActivity(packet, from,lifeSpan,-1);
												}
											}
											
											continue;
										}
										else if(packet.notificationType.equals("read")){
											MessageOperations mo = new MessageOperations(pjService.service);											
											MessageHelperPojo message = mo.getMessage(packet.notificationId);
											if(message != null){
												message.setState(MessageHelperPojo.STATE_REMOTE_READ);
												mo.updateMessage(message);		
												notifyPortalActivity(packet, from,lifeSpan,-1);
											}
											
											continue;
										}
									}						
									
									// Group messages are filed under the group number, so the
									// stored sender, contact lookup and group search below all use
									// groupTo.
									if(packet.isGroupMessage()){
										from = packet.groupTo;
									}
									
									// For each file type the body is replaced by the path
									// IOManager returns, so the stored packet points at the file
									// rather than holding the payload.
									if(packet.type.equals("image")){
										IOManager iom = new IOManager();
										String path = iom.imageWriter(packet.body);
										packet.body = path;
									}
									else if(packet.type.equals("voicerecord")){
										IOManager iom = new IOManager();
										String path = iom.writeOutVoiceRecord(packet.body);
										packet.body = path;
										ConfigurationsOperations co = new ConfigurationsOperations(context);co.open();
										// A missing trans_voice value defaults to "2" and is
										// saved. "0" always plays the record, "1" plays it only
										// while the screen is on, and any other value stores it
										// without playing.
										String voiceState = co.getConfValue("trans_voice");
										if(voiceState == null){
											co.setConfiguration("trans_voice", "2");
											voiceState = "2";
										}
										if(voiceState.equals("0"))
											playVoiceMessage(path);
										else if(voiceState.equals("1"))
										{
											PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
											if(powerManager.isScreenOn() == true)
												playVoiceMessage(path);
										}
									}
									// convert voice text to speech here
									else if(packet.type.equals("voicetext"))
									{
										TranslationService ts = new TranslationService(context);
										StreamService ss = new StreamService();
										// Text is translated only when the receiver's language
										// differs from packet.ownerLanguage; the translation is
										// kept in translatedBody and spoken, otherwise the
										// original body is spoken. Exceptions are printed and the
										// message is still stored.
										String mylang = ss.getInLanguage(context);
										try {
											if(!mylang.equals(packet.ownerLanguage))
											{
												packet.translatedBody = ts.translate(context, packet.body, packet.ownerLanguage);
												ts.convertTextAndSpeech(packet.translatedBody);

											}
											else
												ts.convertTextAndSpeech(packet.body);
										} catch (InterruptedException e) {
											e.printStackTrace();
										} catch (ExecutionException e) {
											e.printStackTrace();
										}
									}
									else if(packet.type.equals("pdf")){
										IOManager iom = new IOManager();
										String path = iom.writeOutPDF(packet.body);
										packet.body = path;
									}
									else if(packet.type.equals("excel")){
										IOManager iom = new IOManager();
										String path = iom.writeOutExcel(packet.body);
										packet.body = path;
									}
									else if(packet.type.equals("word")){
										IOManager iom = new IOManager();
										String path = iom.writeOutWord(packet.body);
										packet.body = path;
									}
									else if(packet.type.equals("ppt")){
										IOManager iom = new IOManager();
										String path = iom.writeOutPPT(packet.body);
										packet.body = path;
									}
									else if(packet.type.equals("genericfile")){
										IOManager iom = new IOManager();
										// Only the name part of the sender-supplied fileName is
										// used, so "docs/a/report.txt" becomes "report.txt".
										String path = iom.writeOutGenericFile(packet.body, lastPathSegment(packet.fileName));
										packet.body = path;
									}									
									
									// The same SIP URI fills every address field and is wrapped in
									// angle brackets for the last one; the body is the packet's
									// string form, including any replaced file path.
									SipMessage msg = new SipMessage("sip:"+ from + "@" + Variables.SERVER_URL,
											"sip:"+ from + "@" + Variables.SERVER_URL,
											"sip:"+ from + "@" + Variables.SERVER_URL,
											packet.toString(),
											"text/plain", dat.getTime(),
											SipMessage.MESSAGE_TYPE_INBOX, "<"+ "sip:"+ from + "@" + Variables.SERVER_URL+ ">");
									
									// insert msg to DB
									ContentResolver cr = service.getContentResolver();
									cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
									// The local id is read back as the latest text message right
									// after the insert, so this relies on that insert being the
									// most recent row.
									int currentMessageId =(int) new PortalDataFetcher(context).getLastTextMessage().getId();										

									
									//insert message to my acmessage db
									MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId,currentMessageRemoteId , MessageHelperPojo.STATE_SELF_UNREAD ,lifeSpan,remoteLocationStr);
									// Links the local id to the remote id, starting in
									// STATE_SELF_UNREAD with the lifespan and owner location kept.
									MessageOperations mo = new MessageOperations(context);					
									mo.addMessage(mhp);

									//update contact information
									Contact rcontact = ContactsList.getFriend(context, from);	
									// Summaries and unread counts change only when lifespan is -1;
									// other messages are still stored and broadcast but leave the
									// contact untouched.
									if(lifeSpan == -1){
										if(rcontact != null){
											rcontact.setLastConnectionDate(new Date().getTime());
											rcontact.setLastMessageSummary(packet);
											rcontact.setUnreadMessageCount(rcontact.getUnreadMessageCount()+1);									
											ContactsList.updateFriend(context,rcontact);
										}
									}

									//update group information
									ContactsList cl = new ContactsList();
									// The contact and group lookups both run for every message,
									// and each entry that matches from is updated.
									Group group = cl.searchGroupByNumber(context,from);
									if(lifeSpan == -1){
										if(group != null){
											group.setLastConnectionDate(new Date().getTime());
											group.setLastMessageSummary(packet);
											group.setUnReadMessageCount(group.getUnReadMessageCount()+1);
											ContactsList.updateGroup(context,group);
										}

									}
									
									// send broadcast for receiving message
									Intent intent = new Intent("com.normetix.service.MESSAGE_RECEIVED");
									intent.putExtra("sender", msg.getFrom());
									intent.putExtra("body", msg.getBody());
									// Only receivers holding the USE_SIP permission get this
									// broadcast.
									service.sendBroadcast(intent, "android.permission.USE_SIP");
									
									//notify portal activity that a message is received.
									notifyPortalActivity(packet, from,lifeSpan,currentMessageId);
									
									service.notificationManager.showNotificationForMessage(msg);
								}
							}
						}
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Plays an audio file once. prepare() loads it synchronously, and the player is released when
	 * playback completes or when any of the caught setup failures occurs.
	 */
	public void playVoiceMessage(String path){
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
		}
	}
	
	/**
	 * The result holds records joined by "@@@", each record being a number and a time joined by
	 * "%%%". For example "123%%%12:30:00.0" adds a line with "12:30:00" and "123". A null or
	 * sentinel result returns before anything is stored, but after an exception the header text
	 * alone is stored.
	 */
	public void checkMissedCalls() {
		AppDefault acv = new AppDefault(context);
		WsConnector wc = new WsConnector();		
		String messageContent = "Sizi arayan numaralar;";
		try {
			String result = wc.getMissedCall(acv.getMyNumber()).get();
			if(result == null || result.equals("none") || result.equals(" ")){
				return;
			}
			String[] messages = result.split("@@@");
			for (int i = 0; i < messages.length; i++) {
				String from = (messages[i].split("%%%"))[0];
				String date = (messages[i].split("%%%"))[1];
				messageContent +=  "\n" + date.toString().replace(".0", "") + " tarihinde "+ from + " - " + ContactsList.getName(from, context) + ",";
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// The same fixed label fills every address field, since the message has no real sender.
		SipMessage msg = new SipMessage("Servis Mesaj\u0131",
				"Servis Mesaj\u0131",
				"Servis Mesaj\u0131",
				messageContent,
				"text/plain", System.currentTimeMillis(),
				SipMessage.MESSAGE_TYPE_INBOX, "Servis Mesaj\u0131");
		
		// insert msg to DB
		ContentResolver cr = service.getContentResolver();
		cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
		
		// send broadcast for receiving message
		Intent intent = new Intent("com.normetix.service.MESSAGE_RECEIVED");
		intent.putExtra("sender", msg.getFrom());
		intent.putExtra("body", msg.getBody());
		service.sendBroadcast(intent, "android.permission.USE_SIP");
		
		service.notificationManager.showNotificationForMessage(msg);
	}	
	
	/**
	 * Returns the part after the last path separator; a null name stays null.
	 */
	private static String lastPathSegment(String fileName) {
		if (fileName == null) {
			return null;
		}
		return new File(fileName).getName();
	}
	
	/**
	 * An ACTION_MAIN broadcast limited to this app's own package by setPackage; the id is -1 for
	 * state updates and the local row id for new messages.
	 */
	private void notifyPortalActivity(ComPacket packet,String from,int lifeSpan,int id) {
		Intent i = new Intent(Intent.ACTION_MAIN)
		.putExtra("message_body",packet.toString())
		.putExtra("message_from", from)
		.putExtra("message_lifespan",lifeSpan)
		.putExtra("message_id", id);
		i.setPackage(service.getPackageName());
		service.sendBroadcast(i);
	}
}
