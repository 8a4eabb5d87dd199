package com.nortarex.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.nortarex.badge.ShortcutBadger;
import com.nortarex.configuration.AppDefault;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.models.MessageHelperPojo;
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
import com.normetix.api.SipManager;
import com.normetix.api.SipMessage;
import com.normetix.api.SipUri;
import com.normetix.db.FriendOperations;
import com.normetix.db.MessageOperations;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PortalDataFetcher {
	private static final int DATE_COLUMN_INDEX = 0;
	private static final int DURATION_COLUMN_INDEX = 1;
	private static final int NUMBER_COLUMN_INDEX = 2;
	private static final int CALL_TYPE_COLUMN_INDEX = 3;
	private static final int PROFILE_ID_COLUMN_INDEX = 4;
	private static final int STATUS_CODE_COLUMN_INDEX = 5;
	private static final int STATUS_TEXT_COLUMN_INDEX = 6;

	public static final int PORTAL_MESSAGECOUNT = 20;
	private Context context;
	private static final String[] CALL_LOG_PROJECTION = new String[] {
			"date", "duration", "number", "type",
			"account_id", "status_code", "status_text" };

	public PortalDataFetcher(Context context) {

		this.context = context;
	}

	public ArrayList<PortalRow> getContent(String remoteContact,
			long lastMessageTime) {
		ArrayList<PortalRow> rows = new ArrayList<PortalRow>();
		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE.buildUpon();
		Cursor textMessageCursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null,
				"(sender=? OR receiver=? ) AND date <?",
				new String[] { remoteContact, remoteContact,
						lastMessageTime + "" }, "date DESC");

		// mark as read
		ContentValues readValues = new ContentValues();
		readValues.put(SipMessage.FIELD_READ, true);
		context.getContentResolver().update(SipMessage.MESSAGE_URI,
				readValues,
				"sender=? AND date <?",
				new String[] {
						remoteContact,
						lastMessageTime + "" });

		// reset Message count
		Contact contact = ContactsList.getFriend(context,
				ContactsList.deNormalizeNumber(remoteContact));
		if (contact != null) {
			contact.setUnreadMessageCount(0);
			ContactsList.updateFriend(context, contact);
		}
			int badgeCount=getUnreadTotalMessageCount();
			ShortcutBadger.with(context).count(badgeCount);
		// reset Message count for group
		ContactsList cl = new ContactsList();
		Group group = cl.searchGroupByNumber(context,
				ContactsList.deNormalizeNumber(remoteContact));
		if (group != null) {
			group.setUnReadMessageCount(0);
			ContactsList.updateGroup(context, group);
		}
		Uri.Builder callogUriBuilder = SipManager.CALLLOG_URI
				.buildUpon();
		threadUriBuilder.appendEncodedPath(remoteContact);
		Cursor callogCursor = context.getContentResolver().query(
				callogUriBuilder.build(), CALL_LOG_PROJECTION,
				"NUMBER LIKE ? AND date < ?",
				new String[] {
						"%"
								+ ContactsList
										.deNormalizeNumber(remoteContact) + "%",
						lastMessageTime + "" },
				"date DESC");

		if (!textMessageCursor.moveToFirst()) {
			textMessageCursor.close();
		}
		if (!callogCursor.moveToFirst()) {
			callogCursor.close();
		}
		ArrayList<Cursor> tmpCursorList = new ArrayList<Cursor>();
		tmpCursorList.add(textMessageCursor);
		tmpCursorList.add(callogCursor);
		boolean fetching = true;
		while (fetching && rows.size() < PORTAL_MESSAGECOUNT) {
			long tmpDate = lastMessageTime;
			int earlyCurNdx = -1;
			for (int i = 0; i < tmpCursorList.size(); i++) {
				if (i == 0) {
					if (!tmpCursorList.get(i).isClosed()) {
						SipMessage msg = new SipMessage(tmpCursorList.get(i));
						if (msg.getDate() < tmpDate) {
							tmpDate = msg.getDate();
							earlyCurNdx = 0;
						}
					}
				} else if (i == 1) {
					if (!tmpCursorList.get(i).isClosed()) {
						long date = tmpCursorList.get(i).getLong(DATE_COLUMN_INDEX);
						if (earlyCurNdx == -1 || date > tmpDate) {
							tmpDate = date;
							earlyCurNdx = 1;
						}
					}
				}
			}
			if (earlyCurNdx == 0) {
				SipMessage msg = new SipMessage(tmpCursorList.get(earlyCurNdx));

				MessageOperations mo = new MessageOperations(context);
				MessageHelperPojo mhp = mo.getMessage((int) msg.getId());
				ComPacket packet = new ComPacket(msg.getBody());
				if (mhp != null) {
					if (packet.type.equals("image")) {
						if (packet.isGroupMessage()) {
							rows.add(new ImageMessage(msg.getId(), packet,
									msg.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));
						} else {
							rows.add(new ImageMessage(msg.getId(), packet,
									msg.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}
					} else if (packet.type.equals("pdf")) {

						if (packet.isGroupMessage()) {
							rows.add(new PDFMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));
						} else {
							rows.add(new PDFMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}

					} else if (packet.type.equals("excel")) {
						if (packet.isGroupMessage()) {
							rows.add(new ExcelMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));

						} else {
							rows.add(new ExcelMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}

					} else if (packet.type.equals("word")) {
						if (packet.isGroupMessage()) {
							rows.add(new WordMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));
						} else {
							rows.add(new WordMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}
					} else if (packet.type.equals("ppt")) {
						if (packet.isGroupMessage()) {
							rows.add(new PPTMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));
						} else {
							rows.add(new PPTMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}
					} else if (packet.type.equals("genericfile")) {
						if (packet.isGroupMessage()) {
							rows.add(new GenericFileMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									packet.groupTo, mhp.getLifeSpan()));
						} else {
							rows.add(new GenericFileMessage(msg.getId(), packet, msg
									.isOutgoing(), msg.getDate(),
									mhp.getLifeSpan()));
						}
					} else if (packet.type.equals("voicerecord")) {
						if (packet.isGroupMessage()) {
							rows.add(new VoiceRecordMessage(msg.getId(),packet,msg.isOutgoing(),msg.getDate(),packet.groupTo,mhp.getLifeSpan()));
						} else {
							rows.add(new VoiceRecordMessage(msg.getId(),packet,msg.isOutgoing(),msg.getDate(),mhp.getLifeSpan()));
						}
					}else {

						rows.add(new TextMessage(msg.getId(), packet,
								msg.isOutgoing(), msg.getDate(), mhp
										.getLifeSpan()));

					}
				}
			} else if (earlyCurNdx == 1) {

				long date = tmpCursorList.get(earlyCurNdx).getLong(DATE_COLUMN_INDEX);
				long duration = tmpCursorList.get(earlyCurNdx).getLong(DURATION_COLUMN_INDEX);
				int callType = tmpCursorList.get(earlyCurNdx).getInt(CALL_TYPE_COLUMN_INDEX);

				rows.add(new History(duration, callType, date));
			}

			if (earlyCurNdx != -1) {
				if (!tmpCursorList.get(earlyCurNdx).moveToNext()) {
					tmpCursorList.get(earlyCurNdx).close();
				}
			} else {
				fetching = false;
			}

		}
		textMessageCursor.close();
		callogCursor.close();

		Collections.reverse(rows);
		return rows;
	}

	public String getLastTextMessage(String number) {
		String remoteContact = ContactsList.normalizeNumber(number);
		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE
				.buildUpon();
		String s="";
		threadUriBuilder.appendEncodedPath(remoteContact);
		Cursor textMessageCursor = context.getContentResolver().query(
				threadUriBuilder.build(), null, null, null,
				"date ASC");
		if (textMessageCursor != null && textMessageCursor.moveToLast()) {
			SipMessage msg = new SipMessage(textMessageCursor);
			 if (msg.getBody().contains("NortaRexSendImagePortal|||")){
				s="Image";
			}else if(msg.getBody().contains("NortaRexSendVoiceRecord|||")){
				s="VoiceMessage";
			}else if(msg.getBody().contains("NortaRexTextToSpeech%%%")){
				s=msg.getBody().replace("NortaRexTextToSpeech%%%","");
			}else {
				s=msg.getBody();
			}

		}
		if (textMessageCursor != null)
			textMessageCursor.close();
		return s;
	}

	public long getLastConnectionDate(String number) {
		String remoteContact = ContactsList.normalizeNumber(number);
		Uri.Builder threadUriBuilder = SipMessage.THREAD_ID_URI_BASE
				.buildUpon();
		Uri.Builder callogUriBuilder = SipManager.CALLLOG_URI.buildUpon();
		Cursor callogCursor = context.getContentResolver().query(
				callogUriBuilder.build(), CALL_LOG_PROJECTION,
				"NUMBER LIKE ? ",
				new String[] { "%" + remoteContact + "%" },
				null);
		long calldate = 0;
		long messagedate = 0;
		if (callogCursor != null && callogCursor.moveToLast()) {
			calldate = callogCursor.getLong(DATE_COLUMN_INDEX);
		}
		if (callogCursor != null)
			callogCursor.close();
		threadUriBuilder.appendEncodedPath(remoteContact);
		Cursor textMessageCursor = context.getContentResolver().query(
				threadUriBuilder.build(), null, null, null,
				"date ASC");
		if (textMessageCursor != null && textMessageCursor.moveToLast()) {
			SipMessage msg = new SipMessage(textMessageCursor);
			messagedate = msg.getDate();
		}
		if (textMessageCursor != null)
			textMessageCursor.close();
		if (calldate > messagedate) {
			return calldate;
		} else {
			return messagedate;
		}
	}

	public int getUnreadMessageCount(final String remoteContact) {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null,
				"(sender=? OR receiver=?) AND read!=?",
				new String[] { remoteContact, remoteContact, "1" },
				"date ASC");
		try {
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getUnreadTotalMessageCount() {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null, "read!=?", new String[] { "1" },
				"date ASC");
		try {
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getUnreadServiceGroupMessageCount() {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI,
				null,
				"(sender LIKE ? OR receiver LIKE ? OR sender LIKE ? OR receiver LIKE ? ) AND read!=?",
				new String[] { "%" + Variables.SERVICE_GROUP_NUMBER_PREFIX
						+ "%", "%" + Variables.SERVICE_GROUP_NUMBER_PREFIX
						+ "%", "%" + Variables.USER_WALL_NUMBER + "%",
						"%" + Variables.USER_WALL_NUMBER + "%", "1" },
				"date ASC");
		try {
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public int getUnreadPrivateMessageCount() {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI,
				null,
				"(sender NOT LIKE ? AND receiver NOT LIKE ? AND sender NOT LIKE ? AND receiver NOT LIKE ? ) AND read!=?",
				new String[] { "%" + Variables.SERVICE_GROUP_NUMBER_PREFIX
						+ "%", "%" + Variables.SERVICE_GROUP_NUMBER_PREFIX
						+ "%", "%" + Variables.USER_WALL_NUMBER + "%",
						"%" + Variables.USER_WALL_NUMBER + "%", "1" },
				"date ASC");
		try {
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void deleteMessage(String id) {
		context.getContentResolver().delete(SipMessage.MESSAGE_URI, "id =?",
				new String[] { id });
		MessageOperations mo = new MessageOperations(context);
		mo.deleteMessage(Integer.parseInt(id));
	}

	public void updateMessageBody(long id, String body) {
		ContentValues bodyValues = new ContentValues();
		bodyValues.put(SipMessage.FIELD_BODY, body);
		context.getContentResolver().update(SipMessage.MESSAGE_URI,
				bodyValues, "id=? ", new String[] { id + "" });
	}

	public void insertMessage(String number, ComPacket packet) {
		insertSentMessage(number, packet.toString());

		AppDefault ad = new AppDefault(context);
		int currentMessageId = (int) getLastTextMessage().getId();
		packet.id = currentMessageId;
		updateMessageBody(currentMessageId, packet.toString());
		MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId, -1, 0,
				-1, ad.getLocation());
		MessageOperations mo = new MessageOperations(context);
		mo.addMessage(mhp);

	}

	/** Stores the body as a read message sent to the number. */
	public void insertSentMessage(String number, String body) {
		SipMessage msg = new SipMessage("SELF",
				SipUri.getCanonicalSipContact(ContactsList
						.normalizeNumber(number)),
				SipUri.getCanonicalSipContact(ContactsList
						.normalizeNumber(number)), body,
				"text/plain", System.currentTimeMillis(),
				SipMessage.MESSAGE_TYPE_SENT, SipUri
						.getCanonicalSipContact(ContactsList
								.normalizeNumber(number)));

		msg.setRead(true);
		context.getContentResolver().insert(SipMessage.MESSAGE_URI,
				msg.getContentValues());
	}

	public void insertIncomingMessage(String number, ComPacket packet,
			SipService service) {
		SipMessage msg = new SipMessage("sip:" + number + "@"
				+ Variables.SERVER_URL, "sip:" + number + "@"
				+ Variables.SERVER_URL, "sip:" + number + "@"
				+ Variables.SERVER_URL,
				packet.toString(), "text/plain", new Date().getTime(),
				SipMessage.MESSAGE_TYPE_INBOX, "<sip:" + number + "@"
						+ Variables.SERVER_URL + ">");

		int lifeSpan = -1;
		ContentResolver cr = context.getContentResolver();
		cr.insert(SipMessage.MESSAGE_URI, msg.getContentValues());
		int currentMessageId = (int) getLastTextMessage().getId();
		MessageHelperPojo mhp = new MessageHelperPojo(currentMessageId,
				packet.id, MessageHelperPojo.STATE_SELF_UNREAD, lifeSpan, packet.ownerLocation);
		MessageOperations mo = new MessageOperations(context);
		mo.addMessage(mhp);
		Contact rcontact = ContactsList.getFriend(context, number);
		if (lifeSpan == -1 && rcontact != null) {
			rcontact.setLastConnectionDate(new Date().getTime());
			rcontact.setLastMessageSummary(packet);
			rcontact.setUnreadMessageCount(rcontact.getUnreadMessageCount() + 1);
			ContactsList.updateFriend(context,
					rcontact);

		}

		ContactsList cl = new ContactsList();
		Group group = cl.searchGroupByNumber(
				context, number);
		if (lifeSpan == -1 && group != null) {
			group.setLastConnectionDate(new Date().getTime());
			group.setLastMessageSummary(packet);
			group.setUnReadMessageCount(group.getUnReadMessageCount() + 1);
			ContactsList.updateGroup(context, group);
		}

		Intent intent = new Intent(SipManager.ACTION_MESSAGE_RECEIVED);
		intent.putExtra(SipManager.EXTRA_SENDER, msg.getFrom());
		intent.putExtra(SipManager.EXTRA_BODY, msg.getBody());
		service.sendBroadcast(intent, SipManager.PERMISSION_USE_SIP);
		notifyPortalActivity(packet, number, lifeSpan, currentMessageId,
				service);

		SipNotifications notificationManager = service.notificationManager;
		notificationManager.showNotificationForMessage(msg);

	}

	private void notifyPortalActivity(ComPacket packet, String from,
			int lifeSpan, int id, SipService service) {
		Intent i = new Intent("android.intent.action.MAIN").putExtra(
				"message_body", packet.toString()).putExtra("message_from",
						from)
				.putExtra("message_lifespan", lifeSpan).putExtra("message_id",
						id);
		i.setPackage(service.getPackageName());
		service.sendBroadcast(i);
	}
	
	public SipMessage getLastTextMessage() {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null, null, null,
				SipMessage.FIELD_ID + " DESC"); // last id
		try {
			if (cursor.moveToFirst()) {
				return new SipMessage(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	public SipMessage getMessage(long messageId) {
		Cursor cursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null, "id=?",
				new String[] { messageId + "" }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return new SipMessage(cursor);
			}
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public ArrayList<String> getImagesForRemotecontact(String remoteContact) {
		ArrayList<String> imagePaths = new ArrayList<String>();
		Cursor textMessageCursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI, null,
				"(sender=? OR receiver=? ) AND body like ?",
				new String[] { remoteContact, remoteContact,
						"%\"type\":\"image\"%" }, "date DESC");
		while (textMessageCursor.moveToNext()) {
			SipMessage msg = new SipMessage(textMessageCursor);
			ComPacket packet = new ComPacket(msg.getBody());
			String link = packet.body;
			if (!link.equals("")) {
				imagePaths.add(link);
			}
		}
		textMessageCursor.close();
		return imagePaths;
	}

	
	public void deleteAllConversation(String remoteNumber) {

		Cursor textMessageCursor = context.getContentResolver().query(
				SipMessage.MESSAGE_URI,
				null,
				"(sender=? OR receiver=? )",
				new String[] {
						ContactsList.normalizeNumber(remoteNumber),
						ContactsList.normalizeNumber(remoteNumber) }, "date DESC");
		while (textMessageCursor.moveToNext()) {
			SipMessage msg = new SipMessage(textMessageCursor);
			deleteMessage(msg.getId() + "");
		}
		textMessageCursor.close();
		context.getContentResolver().delete(SipManager.CALLLOG_URI,
				"NUMBER LIKE ?", new String[] { remoteNumber });

		FriendOperations fo = new FriendOperations(context);
		fo.open();
		Contact contact = fo.getFriendByNumber(context, remoteNumber);
		if (contact != null) {
			if (contact.getName().contains("+")) {
				fo.deleteFriend(remoteNumber);
			} else {
				contact.setLastMessageSummary(null);
				contact.setLastConnectionDate(0);
				fo.updateFriend(contact);
			}
		}
		fo.close();
	}
	
	public PortalRow parseIncomingCommunicationPacket(ComPacket packet,
			long id) {
		if (packet.type.equals("image")) {
			if (packet.isGroupMessage()) {
				return new ImageMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new ImageMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}
		} else if (packet.type.equals("pdf")) {
			if (packet.isGroupMessage()) {
				return new PDFMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new PDFMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}

		} else if (packet.type.equals("excel")) {
			if (packet.isGroupMessage()) {
				return new ExcelMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);

			} else {
				return new ExcelMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}

		} else if (packet.type.equals("word")) {
			if (packet.isGroupMessage()) {
				return new WordMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new WordMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}
		} else if (packet.type.equals("ppt")) {
			if (packet.isGroupMessage()) {
				return new PPTMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new PPTMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}
		} else if (packet.type.equals("genericfile")) {
			if (packet.isGroupMessage()) {
				return new GenericFileMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new GenericFileMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}
		}else if (packet.type.equals("voicerecord")) {
			if (packet.isGroupMessage()) {
				return new VoiceRecordMessage(id, packet, false, new Date().getTime(),
						packet.groupTo, packet.lifespan);
			} else {
				return new VoiceRecordMessage(id, packet, false, new Date().getTime(),
						packet.lifespan);
			}
		}else if (packet.type.equals("text")) {
			return new TextMessage(id, packet, false, new Date().getTime(),
					packet.lifespan);
		} else if (packet.type.equals("voicetext")) {
			return new TextMessage(id, packet, false, new Date().getTime(),
					packet.lifespan);
		}
		return null;
	}
}
