package com.normetix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.normetix.db.ManualGroupOperations;
import com.normetix.db.ManualGroupUserOperations;
import com.normetix.utils.Variables;
import com.normetix.ws.WsConnector;
import com.normetix.ws.WsConnectorTest;
import com.talratra.testing.Stands;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private String friends() {
		StringBuilder sb = new StringBuilder();
		for (Contact c : ContactsList.getACFriendsAsObject(ctx))
			sb.append(c.getNumber()).append('=').append(c.getName()).append(';');
		return sb.toString();
	}

	@Test
	public void refreshFriendsKeepsAppUsersAndTheBuiltInContact() throws Exception {
		String me = "+905100000031";
		WsConnectorTest.register("+905100000032", "Bora");
		WsConnectorTest.register("+905100000033", "Cem");
		WsConnectorTest.actAs(ctx, me, WsConnectorTest.register(me, "Ece"));
		new AppDefault(ctx).setMCC("+90");
		Stands.phoneContacts("Bora,5100000032", "Cem,0510 000 00 33", "Nobody,0510 000 00 34");

		ContactsList.refreshFriends(ctx, false, false);
		String first = friends();
		assertTrue(first, first.contains("+905100000032=Bora;") && first.contains("+905100000033=Cem;"));
		assertTrue(first, first.contains(Variables.TALRATRA_CONTACT_NUMBER + "=" + Variables.TALRATRA_CONTACT_NAME));
		assertEquals(first, 3, ContactsList.getACFriendsAsObject(ctx).size());

		Stands.phoneContacts("Cem Can,05100000033");
		ContactsList.refreshFriends(ctx, false, false);
		String second = friends();
		assertTrue(second, second.contains("+905100000033=Cem Can;") && !second.contains("+905100000032"));
		assertTrue(second, second.contains(Variables.TALRATRA_CONTACT_NUMBER + "="));
	}

	@Test
	public void groupsAndServicesLandInTheirTablesAndBuildTheTree() throws Exception {
		String me = "+905100000035", peer = "+905100000036";
		WsConnectorTest.register(peer, "Deniz");
		WsConnectorTest.actAs(ctx, me, WsConnectorTest.register(me, "Ece"));
		int id = Integer.parseInt(new WsConnector().createGroup(me, peer, "Trip").get());

		ContactsList.refreshManualGroups(ctx);
		ManualGroupOperations mgo = new ManualGroupOperations(ctx);
		mgo.open();
		assertEquals("Trip", mgo.getManualGroupById(id).getName());
		mgo.close();
		ManualGroupUserOperations mguo = new ManualGroupUserOperations(ctx);
		mguo.open();
		assertEquals(2, mguo.getAllServerContacts(id).size());
		mguo.close();
		assertEquals("Trip", ContactsList.getName(Variables.MANUAL_GROUP_NUMBER_PREFIX + id, ctx));

		ArrayList<Group> offered = ContactsList.getServerGroupsMetadata();
		assertEquals(4, offered.size());
		assertEquals(Variables.SERVICE_GROUP_NUMBER_PREFIX + "3", offered.get(2).getNumber());
		new AppDefault(ctx).setJoinedServerGroups("3,4,");
		ContactsList.refreshServices(ctx);
		ArrayList<Group> tree = new ContactsList().getServerContactsWithServerGroups(ctx);
		assertEquals(1, tree.size());
		assertEquals("Sports", tree.get(0).getName());
		Group football = tree.get(0).getChildList().get(0);
		assertEquals("Football", football.getName());
		assertEquals("+900000000001", football.getChildList().get(0).getNumber());
		assertEquals("News Desk", ContactsList.getName("+900000000001", ctx));
	}
}
