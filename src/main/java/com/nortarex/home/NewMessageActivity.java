/*
 * Lists the user's app friends so one can be picked to open a message conversation, and offers two
 * dialogs: one invites phone contacts who are not yet friends by SMS, the other creates a group
 * from friends. onCreate fills contactList from ContactsList and binds it to the inner adapter. A
 * tap hands the chosen Contact to navToContactPortal and closes this screen. Both dialogs build a
 * comma-terminated StringBuilder of checked numbers, and their positive buttons strip the trailing
 * comma before use. Group creation calls the web service on a background thread behind a
 * non-cancelable progress dialog, then refreshes groups and posts a notification packet.
 */
package com.nortarex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.message.MessageActivity;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.utils.MessageSender;
import com.nortarex.utils.Pstn;
import com.nortarex.utils.ThemeManager;
import com.normetix.utils.Variables;
import com.normetix.utils.contacts.ContactsWrapper;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.talratra.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

public class NewMessageActivity extends Activity {
    /**
     * Set to this activity in onCreate before the adapter is built; the adapter, menu and dialogs
     * all read it, so none of them may run before onCreate.
     */
    private Context context;
    /**
     * Filled once in onCreate and shared by the adapter and the item click listener, so a list
     * position always indexes the same Contact in both.
     */
    private ArrayList<Contact> contactList = new ArrayList<Contact>();
    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected to open the
     * invite dialog.
     */
    public static final int INVITE_CONTACT = 112;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_layout);
        this.context = this;
        // ThemeManager resolves drawables by name, so the bar background and icon follow the
        // current theme.
        getActionBar().setBackgroundDrawable(getResources().getDrawable(ThemeManager.getDrawableId(context, "action_bar_background")));
        getActionBar().setIcon(ThemeManager.getDrawableId(context, "ic_launcher_nightly"));
        getActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + context.getResources().getString(R.string.newmessage_new_message) + " </font>"));
        ListView listView = (ListView) findViewById(R.id.newmessage_contact_list);
        // addAll appends to the list, which is empty here because it is only filled in this
        // method.
        this.contactList.addAll(ContactsList.getACFriendsAsObject(this));
        ListAdapter adapter = new ListAdapter();
        listView.setAdapter(adapter);


        // The position maps straight into contactList because the adapter reads that same list
        // without reordering it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.navToContactPortal(contactList.get(position));
                // Closing this picker after starting MessageActivity means Back from the
                // conversation skips it.
                finish();
            }
        });
        Button newGroupButton = (Button) findViewById(R.id.newmessage_newgroup_button);
        newGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAndShowNewGroupDialog();
            }
        });
    }

    /**
     * Reads the outer contactList directly rather than a copy, so any change to that list needs
     * notifyDataSetChanged to show.
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;


        public ListAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0; the click listener works by position, so item ids are never needed.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // A fresh row is inflated once and its three TextViews cached in the tag; recycled
            // rows reuse the holder and skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.newmessage_contactlist_item, null);
                holder.avatar = (TextView) convertView.findViewById(R.id.avatar_tv);
                holder.name = (TextView) convertView.findViewById(R.id.contact_name);
                holder.lastSeen = (TextView) convertView.findViewById(R.id.newmessage_last_seen);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Contact contact = contactList.get(position);

            if (contact != null) {
                // Cleared on every bind so a recycled row never keeps text from an earlier
                // contact.
                holder.lastSeen.setText("");
                // A photo is tried only when the URI is non-null and non-empty; otherwise
                // Contact.setAvatar fills the avatar view.
                if (contact != null && contact.getContactPhotoUri() != null && !contact.getContactPhotoUri().equals("")) {
                    Uri phUri = Uri.parse(contact.getContactPhotoUri());
                    Bitmap bitmap = null;
                    try {
                        // A load failure is only logged and leaves bitmap null, which falls
                        // through to setAvatar below.
                        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), phUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        // Scaled to exactly 200x200 to match the fixed canvas and circle used in
                        // getRoundedRectBitmap.
                        Bitmap resized = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                        // Text is cleared so only the photo background shows in the avatar view.
                        holder.avatar.setText("");
                        holder.avatar.setBackground(new BitmapDrawable(getRoundedRectBitmap(resized, 200)));
                    } else {
                        contact.setAvatar(holder.avatar);
                    }
                } else {
                    contact.setAvatar(holder.avatar);
                }

                holder.name.setText(contact.getName());
            }
            return convertView;
        }

        // Crops the bitmap to a 200x200 circle
        public Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
            // A circle is painted opaque on a cleared canvas, then the photo is drawn with SRC_IN,
            // which keeps source pixels only where the destination has alpha, so the corners stay
            // transparent. If allocation fails or a null bitmap is passed, the error is swallowed
            // and the method returns whatever result holds at that moment, possibly null.
            Bitmap result = null;
            try {
                result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                int color = 0xff424242;
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, 200, 200);


                paint.setAntiAlias(true);
                // Clearing to fully transparent gives the corners zero alpha, which is what SRC_IN
                // masks against.
                canvas.drawARGB(0, 0, 0, 0);
                // Only the alpha of this colour matters; SRC_IN replaces its RGB with the photo's
                // pixels.
                paint.setColor(color);
                canvas.drawCircle(100, 100, 100, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // The same 200x200 rect is used for source and destination, which covers the whole
                // scaled photo with no further scaling.
                canvas.drawBitmap(bitmap, rect, rect, paint);
            } catch (NullPointerException e) {
            } catch (OutOfMemoryError o) {
            }
            return result;
        }

        /**
         * Passes the contact's number, photo URI and the caller tag "Home" as extras, then starts
         * MessageActivity.
         */
        public void navToContactPortal(Contact contact) {
            Intent intent = new Intent(context, MessageActivity.class);
            intent.putExtra("contact_number", contact.getNumber());
            intent.putExtra("contact_photo_uri", contact.getContactPhotoUri());
            intent.putExtra("call_activity", "Home");
            context.startActivity(intent);
        }


        public class ViewHolder {
            TextView name;
            TextView avatar;
            TextView lastSeen;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has an empty title and always shows as an action icon, so only the icon
        // identifies it.
        menu.add(0, INVITE_CONTACT, 1, "")
                .setIcon(ThemeManager.getDrawableId(context, "ic_add_contact_holo_dark"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case INVITE_CONTACT:
                createAndShowContactInviteDialog();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every phone number on the device is normalised with fixcountrycode and kept only if it is
     * not already in the friends list, so only non-friends can be invited. A contact with several
     * numbers appears once per number.
     */
    public void createAndShowContactInviteDialog() {
        final ArrayList<String> procContactNames = new ArrayList<String>();
        final ArrayList<String> procContactNumbers = new ArrayList<String>();
        final StringBuilder sendList = new StringBuilder("");
        ArrayList<String> friends = ContactsList.getACFriends(context);
        Cursor cursorFull = ContactsWrapper.getInstance().getContactsPhones(context);
        while (cursorFull.moveToNext()) {
            String number = cursorFull.getString(2);
            number = ContactsList.fixcountrycode(number, context);
            String name = cursorFull.getString(3);
            if (!friends.contains(number)) {
                procContactNames.add(name);
                procContactNumbers.add(number);
            }
        }
        cursorFull.close();
        // The array is sized to the list so toArray fills it in place instead of allocating
        // another.
        final String[] items = new String[procContactNames.size()];

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null checked-items array makes every entry start unchecked, so sendList starts empty
        // in step with the checkboxes.
        builder.setMultiChoiceItems(procContactNames.toArray(items), null, new DialogInterface.OnMultiChoiceClickListener() {
            // which is the index of the toggled item; sendList holds the checked numbers, comma-terminated
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    sendList.append(procContactNumbers.get(which) + ",");
                } else {
                    // Unchecking removes the first "number," found and the comma after it.
                    // Example: with "555,777,", unchecking 555 finds index 0, removes up to
                    // 0+3+1=4 and leaves "777,".
                    sendList.replace(sendList.indexOf(procContactNumbers.get(which) + ","),
                            sendList.indexOf(procContactNumbers.get(which) + ",")
                                    + procContactNumbers.get(which).length() + 1, "");
                }
            }
        }).setPositiveButton(context.getResources().getString(R.string.home_invite), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SMS is sent only when the list is longer than three characters.
                if (sendList.length() > 3) {
                    AppDefault ad = new AppDefault(context);
                    // substring drops the final comma, and the message text is the user's own nick
                    // followed by the invite string.
                    Pstn.sendsms(sendList.substring(0, sendList.length()-1), ad.getMyNick() + context.getResources().getString(R.string.home_invite_message), context);
                }
            }
        }).setTitle(context.getResources().getString(R.string.home_invite_choose));
        builder.show();

    }

    /**
     * Friend numbers are used directly as the group members, and names are looked up in the same
     * order, so the dialog index which picks the matching number from friends.
     */
    public void createAndShowNewGroupDialog() {
        final ArrayList<String> procContactNames = new ArrayList<String>();
        final ArrayList<String> procContactNumbers = new ArrayList<String>();
        final StringBuilder sendList = new StringBuilder("");
        final ArrayList<String> friends = ContactsList.getACFriends(context);
        for (String item: friends) {
            String name = ContactsList.getName(item, context);
            procContactNames.add(name);
        }
        final String[] items = new String[procContactNames.size()];

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMultiChoiceItems(procContactNames.toArray(items), null, new DialogInterface.OnMultiChoiceClickListener() {
            // which is the index of the toggled item; sendList holds the checked numbers, comma-terminated
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    sendList.append(friends.get(which) + ",");
                } else {
                    sendList.replace(sendList.indexOf(friends.get(which) + ","),
                            sendList.indexOf(friends.get(which) + ",")
                                    + friends.get(which).length() + 1, "");
                }
            }
        }).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (sendList.length() > 3) {
                    final AppDefault ad = new AppDefault(context);
                    final ConnectivityManager connectivityService = (ConnectivityManager)
                            getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();
                    // With no active connection the dialog simply closes and nothing is created.
                    if(networkInfo == null || !networkInfo.isConnected()) {
                        return;
                    } else {
                        // A second dialog asks for the group name before anything is sent.
                        final EditText input = new EditText(context);
                        new AlertDialog.Builder(context)
                                .setTitle(context.getResources().getString(R.string.home_creategroup_name))
                                .setView(input)
                                .setPositiveButton(context.getResources().getString(R.string.general_ui_create), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        final String groupName = input.getText().toString();
                                        final ProgressDialog progressDialog = new ProgressDialog(context);
                                        progressDialog.setMessage(context.getResources().getString(R.string.home_groupcreate_progress));
                                        // Non-cancelable so the user cannot leave it open after
                                        // the thread finishes; the thread below is the only thing
                                        // that dismisses it.
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        // The request runs off the UI thread because get() blocks
                                        // until the web service answers.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                WsConnector wsc = new WsConnector();
                                                String groupId = "";
                                                try {
                                                    // Members go to the server as a comma-separated
                                                    // string with the trailing comma removed, along with
                                                    // the user's own number and the typed name.
                                                    groupId = wsc.createGroup(ad.getMyNumber(),
                                                    sendList.substring(0, sendList.length()-1), groupName).get();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                }
                                                // Groups are refreshed whether or not creation
                                                // succeeded.
                                                ContactsList.refreshManualGroups(context);
                                                // groupId stays "" when get() throws, and "0" is
                                                // also treated as a failed creation; in both cases
                                                // no notification is sent.
                                                if (!groupId.isEmpty() && !groupId.equals("0")) {
                                                    ComPacket packet = new ComPacket(context);
                                                    // The group address is the manual-group prefix plus
                                                    // the returned id, used both as the group target and
                                                    // the recipient.
                                                    packet.groupTo = Variables.MANUAL_GROUP_NUMBER_PREFIX + groupId;
                                                    packet.to = Variables.MANUAL_GROUP_NUMBER_PREFIX + groupId;
                                                    packet.type = "notification";
                                                    packet.notificationType = "refreshmanualgroups";
                                                    packet.notificationId = Integer.parseInt(groupId);

                                                    // The packet is serialised with toString and sent to
                                                    // the group address, so members receive the
                                                    // refreshmanualgroups notification.
                                                    MessageSender.sendStaticSipMessage(packet.toString(), Variables.MANUAL_GROUP_NUMBER_PREFIX + groupId);
                                                }
                                                // Reached on every path, since both exceptions are
                                                // caught above, so the progress dialog is always
                                                // dismissed.
                                                progressDialog.dismiss();
                                            }
                                        }).start();

                                    }
                                })
                                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Do nothing.
                                    }
                                }).show();
                    }
                }

            }
        }).setTitle(context.getResources().getString(R.string.home_groupcreate_pick_contact));
        builder.show();

    }
}
