package com.normetix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.normetix.api.SipMessage;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.models.MessageHelperPojo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void oldDatabaseIsUpgradedThroughEveryStep() {
		SQLiteOpenHelper v1 = new SQLiteOpenHelper(ctx, SDatabase.DATABASE_NAME, null, 1) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE FRIENDS(number,name,photo,last_message_sum,last_contact_time)");
				db.execSQL("CREATE TABLE GROUPS(ID,name,photo,PARENT_ID,last_message_sum,last_contact_time)");
				db.execSQL("CREATE TABLE TALRATRA_MESSAGE(MESSAGE_ID,MESSAGE_REMOTE_ID,MESSAGE_STATE,MESSAGE_LIFESPAN)");
			}
			public void onUpgrade(SQLiteDatabase db, int o, int n) {
			}
		};
		v1.getWritableDatabase();
		v1.close();

		SQLiteDatabase db = new SDatabase(ctx).getWritableDatabase();
		assertEquals(SDatabase.DATABASE_VERSION, db.getVersion());
		assertTrue(columns(db, "GROUPS").contains("GROUP_TYPE"));
		assertTrue(columns(db, "GROUPS").contains("unread_message_count"));
		assertTrue(columns(db, "FRIENDS").contains("unread_message_count"));
		assertTrue(columns(db, "TALRATRA_MESSAGE").contains("MESSAGE_LOCATIONSTR"));
		assertTrue(columns(db, "SERVICES").contains("GROUP_OWNER"));
		assertTrue(columns(db, "MANUALGROUPUSERS").contains("GROUP_ID"));
		db.close();
	}

	private static String columns(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		String names = java.util.Arrays.toString(c.getColumnNames());
		c.close();
		return names;
	}

	@Test
	public void manualGroupsKeepTheirHierarchyAndType() {
		ManualGroupOperations mgo = new ManualGroupOperations(ctx);
		mgo.open();
		mgo.addOrUpdateGroup(7, "Family", 0, null, "+901", "2");
		mgo.addOrUpdateGroup(8, "Cousins", 7, null, "+901", "2");
		mgo.addOrUpdateGroup(9, "Public", 0, null, null, "1");
		mgo.addOrUpdateGroup(7, "Family Renamed", 0, null, "+902", "2");

		ArrayList<Group> all = mgo.getAllGroups();
		assertEquals(2, all.size());
		Group family = mgo.getManualGroupById(7);
		assertEquals("Family Renamed", family.getName());
		assertEquals("+902", family.getOwnerNumber());
		assertEquals("grpm7", family.getNumber());
		assertEquals(1, all.get(0).getChildList().size());
		assertEquals("Cousins", all.get(0).getChildList().get(0).getName());
		assertEquals(3, mgo.getAllGroupsWithNoHierarchy().size());

		ArrayList<Group> manual = mgo.getManualGroups();
		assertEquals(1, manual.size());
		assertEquals(7, manual.get(0).getId());
		assertNull(mgo.getManualGroupById(42));
		mgo.close();
	}

	@Test
	public void serviceGroupsAreTheTwinOfManualGroupsInTheirOwnTable() {
		ServiceGroupOperations sgo = new ServiceGroupOperations(ctx);
		sgo.open();
		sgo.addServiceGroup(1, "News", 0, null, null, "1");
		sgo.addServiceGroup(2, "Sports", 1, null, null, "1");
		sgo.addServiceGroup(1, "Daily News", 0, null, "+903", "1");

		Group news = sgo.getServiceGroupById(1);
		assertEquals("Daily News", news.getName());
		assertEquals("+903", news.getOwnerNumber());
		assertEquals("grps1", news.getNumber());
		news.setUnReadMessageCount(3);
		sgo.updateGroup(news);
		assertEquals(3, sgo.getServiceGroupById(1).getUnReadMessageCount());

		ArrayList<Group> tree = sgo.getAllServerGroups();
		assertEquals(1, tree.size());
		assertEquals("Sports", tree.get(0).getChildList().get(0).getName());
		assertEquals(1, sgo.getAllGroups().size());
		assertEquals(2, sgo.getAllGroupsWithNoHierarchy().size());
		assertNull(sgo.getServiceGroupById(5));

		ManualGroupOperations mgo = new ManualGroupOperations(ctx);
		mgo.open();
		assertEquals(0, mgo.getAllGroups().size());
		mgo.close();

		sgo.deleteAllServerContacts();
		assertEquals(0, sgo.getAllGroupsWithNoHierarchy().size());
		sgo.close();
	}

	@Test
	public void groupMembersServiceContactsAndOnlineList() {
		ManualGroupUserOperations mguo = new ManualGroupUserOperations(ctx);
		mguo.open();
		mguo.addServerContact("+901", "Ali Veli", null, "ali", 7);
		mguo.addServerContact("+902", "Ayse", null, "ayse", 8);
		mguo.deleteServerContact("+902");
		assertEquals(1, mguo.getAllServerContactNumber().size());
		assertEquals("+901", mguo.getAllServerContacts(7).get(0).getNumber());

		ServerContactOperations sco = new ServerContactOperations(ctx);
		sco.open();
		sco.addServerContact("+903", "Desk", null, "desk", 1);
		assertEquals(1, sco.getAllServerContacts().get(0).getGroupId());
		sco.deleteAllServerContacts();
		assertEquals(0, sco.getAllServerContactNumber().size());
		sco.close();

		OnlineListOperation olo = new OnlineListOperation(ctx);
		olo.open();
		olo.addOnline("+904");
		olo.addOnline("+905");
		olo.deleteOnline("+904");
		assertEquals("[+905]", olo.getAllOnline().toString());
		olo.close();
	}

	@Test
	public void threadHoldsWhatTheContactSentAndReceivedAndTakesTheCallersSelection() {
		String o = "sip:o'brien@127.0.0.1";
		for (String[] m : new String[][] { { o, "SELF" }, { "SELF", o }, { "sip:other@127.0.0.1", "SELF" } })
			ctx.getContentResolver().insert(SipMessage.MESSAGE_URI, new SipMessage(m[0], m[1], o, "hi", "text/plain", 1,
					SipMessage.MESSAGE_TYPE_INBOX, m[0]).getContentValues());
		Uri thread = SipMessage.THREAD_ID_URI_BASE.buildUpon().appendEncodedPath(o).build();
		Cursor c = ctx.getContentResolver().query(thread, null, "sender=?", new String[] { "SELF" }, null);
		assertEquals(1, c.getCount());
		c.close();
		c = ctx.getContentResolver().query(thread, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void messageStatesAndTheQueue() {
		MessageOperations mo = new MessageOperations(ctx);
		mo.addMessage(new MessageHelperPojo(1, 11, 0, -1, "here"));
		mo.addMessage(new MessageHelperPojo(2, 12, 1, 5, ""));
		assertEquals(11, mo.getMessage(1).getRemoteId());
		assertEquals(2, mo.getLastMessage().getId());
		assertEquals(1, mo.getQueuedMessages().size());

		MessageHelperPojo first = mo.getMessage(1);
		first.setState(2);
		mo.updateMessage(first);
		assertEquals(2, mo.getMessage(1).getState());
		assertEquals(0, mo.getAllQueueMessages().size());
		mo.deleteMessage(2);
		assertNull(mo.getMessage(2));
	}

	@Test
	public void friendsSkipAsteriskAndAreFoundActiveSearchedAndUpdated() {
		FriendOperations fo = new FriendOperations(ctx);
		fo.open();
		fo.addFriend("+905100000011", "Ali", "");
		fo.addFriend("+905100000012", "Ayse", "");
		fo.addFriend("asterisk+9051", "Pbx", "");
		fo.addFriend("+905100000013", "asterisk box", "");
		fo.addFriend("+905100000011", "Ali Again", "");
		assertEquals("[+905100000011, +905100000012]", fo.getAllFriendsNumber(ctx).toString());
		assertEquals(0, fo.getActiveFriendsAsObject(ctx).size());

		Contact ayse = fo.getFriendByNumber(ctx, "+905100000012");
		ayse.setLastConnectionDate(5L);
		ayse.setName("Ayse Nur");
		fo.updateFriend(ayse);
		assertEquals("Ayse Nur", fo.getActiveFriendsAsObject(ctx).get(0).getName());
		assertEquals("+905100000012", fo.searchFriendsAsObject("nur", ctx).get(0).getNumber());
		assertEquals(1, fo.searchFriendsAsObject("Al", ctx).size());
		fo.close();
	}
}
