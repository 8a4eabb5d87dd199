package com.nortarex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.nortarex.utils.ImageProcessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketAndModelsTest {

	@Test
	public void packetTravelsAsJsonWithEveryField() throws Exception {
		ComPacket p = new ComPacket();
		p.id = 12; p.serverId = 99L; p.type = ComPacket.MESSAGE_TYPE_PDF; p.body = "b\"ody";
		p.translatedBody = "tb"; p.lifespan = 5; p.ownerLanguage = "en"; p.ownerNick = "nick";
		p.ownerLocation = "1,2"; p.extension = "pdf"; p.fileName = "a.pdf"; p.fileSize = 1234L;
		p.from = "+901"; p.to = "+902"; p.groupTo = "grpm3"; p.date = 1700000000000L;
		p.notificationType = "ack"; p.notificationId = 7; p.translateCallType = "start";
		p.remoteClientVersion = "6.2"; p.fileServerPath = "/files/1";
		p.contacts = new JSONArray().put(new JSONObject().put(ComPacket.JSON_CONTACT_NAME, "Ali"));

		ComPacket q = new ComPacket(p.toString());
		assertEquals(p.toString(), q.toString());
		assertEquals(12, q.id); assertEquals(99L, q.serverId); assertEquals("b\"ody", q.body);
		assertEquals(5, q.lifespan); assertEquals(1234L, q.fileSize); assertEquals("grpm3", q.groupTo);
		assertEquals(7, q.notificationId); assertEquals("start", q.translateCallType);
		assertEquals("Ali", q.contacts.getJSONObject(0).getString(ComPacket.JSON_CONTACT_NAME));
		assertTrue(q.isGroupMessage());

		ComPacket offline = new ComPacket("{\"type\":\"text\",\"offlinedate\":5,\"groupto\":\" \"}");
		assertEquals(5L, offline.offlineDate);
		assertEquals(-1, offline.id);
		assertFalse(offline.isGroupMessage());
		assertFalse(new ComPacket("not json").isGroupMessage());
	}

	@Test
	public void avatarsComeFromBase64AndGoBack() {
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ImageProcessor ip = new ImageProcessor();
		String text = ip.bitMapToString(photo);

		Group group = new Group(3, "Team", "Team", "grpm3", text, "2");
		assertEquals(Color.RED, group.getAvatar().getPixel(1, 1));
		assertEquals(text, group.getAvatarText());
		ServerContact sc = new ServerContact(1, "Desk", "desk", "+903", text);
		assertEquals(4, sc.getAvatar().getWidth());
		assertEquals(Color.RED, ip.stringToBitMap(ip.bitMapToString(sc.getAvatar())).getPixel(0, 0));

		assertNull(new Group(4, "NoPhoto", "n", "grpm4", null, "2").getAvatar());
		TextView initials = new TextView(RuntimeEnvironment.getApplication());
		new Contact("ali veli", "+901", "", 0, photo, 0, false).setAvatar(initials);
		assertEquals("AV", initials.getText().toString());
	}
}
