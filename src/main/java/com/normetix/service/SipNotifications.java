package com.normetix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.normetix.api.SipMessage;
import com.normetix.api.SipUri;
import com.normetix.models.CallerInfo;
import com.normetix.ui.messages.ConversationActivity;
import com.nortarex.configuration.AppDefault;
import com.nortarex.message.MessageActivity;
import com.nortarex.models.ComPacket;
import com.talratra.R;

/**
 * Status bar notifications for incoming messages.
 */
public class SipNotifications {
	private static final String CHANNEL_ID = "messages";

	private final Context context;
	private final NotificationManager notificationManager;

	public SipNotifications(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	// the conversation on screen ("sip:n@S"), null when none; its messages are not notified
	public void setViewingMessageFrom(String sipUri) {
		new AppDefault(context).setMessageActivityViewingFor(sipUri);
	}

	public void showNotificationForMessage(SipMessage msg) {
		if (msg.getFrom().equals(new AppDefault(context).getMessageActivityViewingFor())) {
			return;
		}
		String number = SipUri.getDisplayedSimpleContact(msg.getFrom());
		// a packet opens its chat; a plain message (the missed-calls service message) the conversation view
		boolean isPacket = msg.getBody().startsWith("{");
		ComPacket packet = isPacket ? new ComPacket(msg.getBody()) : new ComPacket();
		String text = packet.type.equals("text") || packet.type.equals("voicetext") ? packet.body
				: packet.type.equals("") ? msg.getBody() : packet.type;

		Intent intent = isPacket ? new Intent(context, MessageActivity.class).putExtra("contact_number", number)
				: new Intent(context, ConversationActivity.class).putExtra("sender", msg.getFrom());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, number.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID)
				: new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(CallerInfo.getCallerInfoFromSipUri(context, msg.getFrom()).name)
				.setContentText(text).setWhen(msg.getDate()).setContentIntent(pi).setAutoCancel(true);
		notificationManager.notify(number.hashCode(), builder.build());
	}
}
