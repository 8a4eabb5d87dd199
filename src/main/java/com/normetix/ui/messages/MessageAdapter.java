package com.normetix.ui.messages;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.nortarex.models.ComPacket;
import com.normetix.api.SipMessage;
import com.normetix.utils.SmileyParser;
import com.talratra.R;

/**
 * Rows of one conversation: the message text, and for a translated incoming message the original
 * and the translation around a dashed line.
 */
public class MessageAdapter extends ResourceCursorAdapter {

	public MessageAdapter(Context context, Cursor c) {
		super(context, R.layout.conversation_message_row, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SipMessage msg = new SipMessage(cursor);
		String text = msg.getBody();
		// Stored bodies are ComPacket JSON; other bodies are shown without the language tag or
		// dictation prefix they were sent with.
		if (text.startsWith("{")) {
			ComPacket packet = new ComPacket(text);
			text = packet.body;
			if (!msg.isOutgoing() && !packet.translatedBody.equals(""))
				text += "\n---------------\n" + packet.translatedBody;
		} else {
			text = text.replace("NortaRexTextToSpeech%%%", "").replaceFirst("%%%language@@@.*$", "");
		}
		((TextView) view.findViewById(R.id.text_view)).setText(SmileyParser.getInstance().addSmileySpans(text));
	}
}
