/*
 * Builds the chat-list row for a text or speech-text message, or for a status line, by inflating
 * the shared sms_row layout on every call and filling it from the ComPacket. The body is shown
 * with an optional translation and, for group messages, a sender-name prefix. Bubble style and
 * alignment depend on whether the message is a status line, sent by the user or received. Sent
 * rows also read the stored delivery state through MessageOperations and put a tick or clock icon
 * beside the time. Tapping a speech-text message reads it aloud.
 */
package com.nortarex.models.portal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortarex.message.PortalAdapter;
import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.EmoticonParser;
import com.nortarex.utils.TextToSpeechAndroid;
import com.nortarex.utils.ThemeManager;
import com.normetix.db.MessageOperations;
import com.normetix.widgets.ContactsList;
import com.talratra.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextMessage extends PortalRow {
	/**
	 * Chooses the outgoing bubble, right alignment and delivery icons in getView.
	 */
	boolean isMine;
	/**
	 * When true, getView draws the row with no bubble, aligned left, and skips the time, lifespan
	 * and image setup.
	 */
	boolean isStatusMessage;
	
	public static final String MESSAGE_ID ="message_id";
	public static final String MESSAGE_FROM ="message_from";
	public static final String MESSAGE_BODY ="message_body";
	public static final String MESSAGE_LIFESPAN ="message_lifespan";
	
	/**
	 * Builds a row for a stored message; id is the key later passed to
	 * MessageOperations.getMessage, and a lifeSpan of -1 hides the lifespan label.
	 */
	public TextMessage(long id, ComPacket packet, boolean isMine,long date, int lifeSpan){
		this.packet=packet;
		this.isMine=isMine;
		this.isStatusMessage=false;
		this.date=new Date(date);
		this.id=id;
		this.lifeSpan=lifeSpan;
	}
	
	/**
	 * Builds a row that is not tied to a stored message: isMine is false, and date, id and
	 * lifeSpan are not assigned here.
	 */
	public TextMessage(boolean status, ComPacket packet) {
		this.packet=packet;
		isMine=false;
		isStatusMessage=status;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(final Context mContext,View convertView, ViewGroup parent, PortalAdapter.ViewHolder holder) {

		// A fresh row is always inflated; recycled views are not reused
		if (true) {
			holder = new PortalAdapter.ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sms_row, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.message_text);
			// Registered before any text is set, so the EmoticonParser sees every setText call
			// below.
			holder.text.addTextChangedListener(new EmoticonParser(mContext));
			holder.mesageTime = (TextView) convertView
					.findViewById(R.id.message_time);
			holder.messageImage=(ImageView) convertView.findViewById(R.id.message_image);
			holder.messageImage.setVisibility(ImageView.GONE);
			SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
			holder.fileInfo=(TextView) convertView.findViewById(R.id.message_file_info);
			holder.messageRowImageLayout=(RelativeLayout) convertView.findViewById(R.id.message_row_image_layout);
			holder.fileName=(TextView) convertView.findViewById(R.id.message_file_name);
			holder.lifeSpan=(TextView) convertView.findViewById(R.id.message_lifespan);
			
			holder.mesageTime.setText(sdf.format(date));
			

			convertView.setTag(holder);
		} else {
			holder = (PortalAdapter.ViewHolder) convertView.getTag();
		}
		// Clears image and text drawables so nothing from an earlier bind stays on the row.
		holder.messageImage.setImageBitmap(null);
		holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if(packet.type.equals("voicetext")){
			holder.text.setText(packet.body);
			// Only received messages with a non-empty translation get the dashed separator and
			// translation after the original body; sent messages show only the body.
			if(!packet.translatedBody.equals("")&&isMine==false){
				holder.text.setText(holder.text.getText()+"\n---------------\n"+packet.translatedBody);
			}
		}else{
			holder.text.setText(packet.body);
			if(!packet.translatedBody.equals("")&&isMine==false){
				holder.text.setText(holder.text.getText()+"\n---------------\n"+packet.translatedBody);
			}
		}

		// A non-empty groupTo marks a group message, so the sender's contact name and a colon are
		// put before the whole text, translation included.
		if(!packet.groupTo.equals("")){
			holder.text.setText(ContactsList.getName(packet.from, mContext)+":\n "+holder.text.getText());
		}
		
		holder.text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(packet.type.equals("voicetext")){
					TextToSpeechAndroid ttsA=new TextToSpeechAndroid(mContext);

					// Speaks the translation when there is one, otherwise the original body; taps
					// on other message types do nothing.
					ttsA.setText(packet.translatedBody.equals("") ? packet.body : packet.translatedBody);
					ttsA.speak();
				}
			}
		});

		SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm");
		// Replaces the HH:mm time set during inflation with the full date and time.
		holder.mesageTime.setText(sdf.format(date));
		
		convertView.findViewById(R.id.message_row_layout).setVisibility(LinearLayout.VISIBLE);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) convertView
				.findViewById(R.id.message_row_layout).getLayoutParams();
		if (isStatusMessage()) {
			holder.text.setBackgroundDrawable(null);
			lp.gravity = Gravity.LEFT;

		} else {
			if (isMine()) {
				if(packet.type.equals("voicetext"))
					convertView
					.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_outgoing_speechtext"));
				else
					convertView
					.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_outgoing"));
				
				lp.gravity = Gravity.RIGHT;
				holder.mesageTime.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan
						.getLayoutParams();
				lpLifeSpan.gravity=Gravity.RIGHT;
				// The stored state picks the icon: server received gives one tick, remote received
				// two ticks, remote read green ticks, waiting for send a clock, and any other
				// state clears the icon.
				MessageOperations mo=new MessageOperations(mContext);
				MessageHelperPojo storedMessage=mo.getMessage((int) id);
				Drawable image;
				if(storedMessage!=null){
					int state=storedMessage.getState();
					if(state == MessageHelperPojo.STATE_SERVER_RECEIVED){
						 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "one_tick"));
						 // Bounds are set by hand because setCompoundDrawables, unlike the
						 // WithIntrinsicBounds form, draws nothing without them.
						 image.setBounds(0, 0, 17, 25);
						 holder.mesageTime.setCompoundDrawables(null, null, image, null);
					}else if(state == MessageHelperPojo.STATE_REMOTE_RECEIVED){
						 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick"));
						 image.setBounds(0, 0, 25, 25);
						 holder.mesageTime.setCompoundDrawables(null, null, image, null);
					}else if(state == MessageHelperPojo.STATE_REMOTE_READ){
						 image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "two_tick_green"));
						 image.setBounds(0, 0, 25, 25);
						 holder.mesageTime.setCompoundDrawables(null, null, image, null);
					}else if(state == MessageHelperPojo.STATE_WAITING_FOR_SEND){
						image = mContext.getResources().getDrawable(ThemeManager.getDrawableId(mContext, "clock"));
						 image.setBounds(0, 0, 19, 19);
						 holder.mesageTime.setCompoundDrawables(null, null, image, null);
					}else{
						holder.mesageTime.setCompoundDrawables(null, null, null, null);
					}
				}
			} else {
				if(packet.type.equals("voicetext"))
					convertView
					.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_incoming_speechtext"));
				else
					convertView
					.findViewById(R.id.message_row_layout)
					.setBackgroundResource(ThemeManager.getDrawableId(mContext,"chat_bubble_incoming"));
				
				lp.gravity = Gravity.LEFT;
				holder.mesageTime.setGravity(Gravity.LEFT);
				LinearLayout.LayoutParams lpLifeSpan = (LinearLayout.LayoutParams) holder.lifeSpan
						.getLayoutParams();
				lpLifeSpan.gravity=Gravity.LEFT;
				holder.mesageTime.setCompoundDrawables(null, null, null, null);
			}
			MessageOperations mo=new MessageOperations(mContext);
			MessageHelperPojo storedMessage=mo.getMessage((int) id);
			if(storedMessage!=null){
				// Puts the stored location string and two spaces before the date, so both sides of
				// the chat show where a message was sent when one is stored.
				holder.mesageTime.setText(storedMessage.getLocationStr()+"  "+holder.mesageTime.getText());
			}
			convertView.findViewById(R.id.message_row_layout).setLayoutParams(
					lp);

			
			holder.text.setTextSize(16);
			
			holder.messageImage.destroyDrawingCache();
			holder.messageImage.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			// -1 means no lifespan; any other value is shown as its plain number, so 30 displays
			// as "30".
			if(lifeSpan!=-1){
				holder.lifeSpan.setVisibility(View.VISIBLE);
				holder.lifeSpan.setText(lifeSpan+"");
			}else{
				holder.lifeSpan.setVisibility(View.GONE);
			}
			holder.mesageTime.setVisibility(View.VISIBLE);
			holder.messageRowImageLayout.setVisibility(RelativeLayout.GONE);

		}
		
		return convertView;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public boolean isStatusMessage() {
		return isStatusMessage;
	}

	public void setStatusMessage(boolean isStatusMessage) {
		this.isStatusMessage = isStatusMessage;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public void setDate(Date date) {
		this.date=date;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id=id;
	}

	@Override
	public String toString() {
		// Gives the raw body, without translation or sender prefix.
		return packet.body;
	}
}
