package com.nortarex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarex.message.MessageActivity;
import com.nortarex.models.Contact;
import com.normetix.api.ISipService;
import com.talratra.R;

import java.util.ArrayList;

/**
 * Rows of the home screen's chat tab: the active contacts and manual groups, each with avatar,
 * name, last message and unread count. Reads the list it is given, so the owner refreshes it with
 * notifyDataSetChanged.
 */
public class ContactListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Contact> contacts;
	private LayoutInflater inflater;
	private ISipService service;

	public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setService(ISipService service) {
		this.service = service;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_list_item, parent, false);
		}
		Contact contact = contacts.get(position);
		TextView avatar = (TextView) convertView.findViewById(R.id.home_item_avatar);
		if (contact.isGroup() && contact.getGroupPhoto() != null) {
			avatar.setText("");
			avatar.setBackground(new BitmapDrawable(context.getResources(), contact.getGroupPhoto()));
		} else {
			contact.setAvatar(avatar);
		}
		bindTexts(convertView, contact.getName(), contact.getLastMessageSummary(), contact.getUnreadMessageCount());
		return convertView;
	}

	// Fills the name, last message and unread count of a home_list_item row.
	static void bindTexts(View row, String name, String lastMessage, int unread) {
		((TextView) row.findViewById(R.id.home_item_name)).setText(name);
		((TextView) row.findViewById(R.id.home_item_last_message)).setText(lastMessage);
		TextView unreadView = (TextView) row.findViewById(R.id.home_item_unread);
		unreadView.setText(String.valueOf(unread));
		unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	public void navToContactPortal(Contact contact) {
		navToPortal(context, contact.getNumber(), contact.getContactPhotoUri());
	}

	// Opens the conversation with a number, as NewMessageActivity's picker does.
	static void navToPortal(Context context, String number, String photoUri) {
		Intent intent = new Intent(context, MessageActivity.class);
		intent.putExtra("contact_number", number);
		intent.putExtra("contact_photo_uri", photoUri);
		intent.putExtra("call_activity", "Home");
		context.startActivity(intent);
	}
}
