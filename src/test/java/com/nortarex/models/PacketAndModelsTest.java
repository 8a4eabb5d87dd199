package com.nortarex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarex.message.PortalAdapter;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.portal.*;
import com.nortarex.utils.FileUpDownloader;
import com.nortarex.utils.ImageProcessor;
import com.normetix.service.SipService;
import com.talratra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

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
		new Contact("ali", "+901", "", 0, photo, 0, false).setAvatar(initials);
		assertEquals("A", initials.getText().toString());
	}

	@Test
	public void groupSummaryOfAnEmptyLineAfterTheSender() {
		ComPacket p = new ComPacket();
		p.type = "text"; p.body = "Ali:\n";
		Group group = new Group(5, "Team", "Team", "grpm5", null, "2");
		group.setLastMessageSummary(p);
		assertEquals("", group.getLastMessageSummary());
	}

	@Test
	public void untranslatedSpeechIsSpokenAndShownAsItCame() throws Exception {
		String url = System.getProperty("talratra.translate.url");
		System.setProperty("talratra.translate.url", "http://127.0.0.1:1/translate"); // the translation fails
		try {
			service = Robolectric.setupService(SipService.class);
			PacketManager pm = new PacketManager(service, new com.normetix.pjsip.PjSipService(service), null);
			ComPacket p = new ComPacket();
			p.from = "+901"; p.type = "translatecall"; p.translateCallType = "speechbody"; p.body = "good day"; p.ownerLanguage = "en";
			pm.processIncomingPacket(p);
			assertEquals("good day", app.getSharedPreferences("call_states", Context.MODE_MULTI_PROCESS).getString("NEW_LINE", null));
			p = new ComPacket();
			p.from = "+901"; p.type = "voicetext"; p.body = "hello"; p.ownerLanguage = "en";
			pm.processIncomingPacket(p);
			ShadowTextToSpeech.addLanguageAvailability(new java.util.Locale("tr"));
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals("hello", shadowOf(tts).getLastSpokenText());
		} finally {
			if (url == null) System.clearProperty("talratra.translate.url"); else System.setProperty("talratra.translate.url", url);
		}
	}

	final Context app = RuntimeEnvironment.getApplication();
	final PortalAdapter adapter = new PortalAdapter(app, new ArrayList<PortalRow>(), null);

	SipService service;

	View show(PortalRow row, View recycled) {
		PortalAdapter.ViewHolder holder = new PortalAdapter.ViewHolder();
		holder.adapter = adapter;
		return row.getView(app, recycled, new ListView(app), holder);
	}

	/** The row of a stored incoming file message (an empty body: not downloaded yet). */
	PortalRow fileRow(Class<? extends PortalRow> kind, String type, String body) throws Exception {
		ComPacket p = new ComPacket();
		p.from = "+901"; p.type = type; p.body = body; p.fileName = "f." + type; p.extension = type;
		p.fileServerPath = "/none"; p.ownerLocation = "Ankara";
		if (service == null)
			service = Robolectric.setupService(SipService.class);
		new PortalDataFetcher(app).insertIncomingMessage("+901", p, service);
		long id = new PortalDataFetcher(app).getLastTextMessage().getId();
		return kind.getConstructor(long.class, ComPacket.class, boolean.class, long.class, int.class)
				.newInstance(id, p, false, 0L, -1);
	}

	@SuppressWarnings("unchecked")
	static void downloading(PortalRow row) throws Exception {
		FileUpDownloader.getInstance().setOnChangeListener(row, null);
		java.lang.reflect.Field list = FileUpDownloader.class.getDeclaredField("list");
		list.setAccessible(true);
		for (Object pojo : (List<Object>) list.get(FileUpDownloader.getInstance())) {
			java.lang.reflect.Field id = pojo.getClass().getDeclaredField("id"), done = pojo.getClass().getDeclaredField("isFinished"),
					type = pojo.getClass().getDeclaredField("type"), thread = pojo.getClass().getDeclaredField("thread");
			id.setAccessible(true); done.setAccessible(true); type.setAccessible(true); thread.setAccessible(true);
			if (id.getLong(pojo) == row.getId()) {
				done.setBoolean(pojo, false);
				type.setInt(pojo, FileUpDownloader.DOWNLOAD);
				thread.set(pojo, new Thread());
			}
		}
	}

	static final Object[][] FILE_ROWS = { { ExcelMessage.class, "excel" }, { GenericFileMessage.class, "genericfile" },
			{ ImageMessage.class, "image" }, { PDFMessage.class, "pdf" }, { PPTMessage.class, "ppt" },
			{ VoiceRecordMessage.class, "voicerecord" }, { WordMessage.class, "word" } };

	@SuppressWarnings("unchecked")
	@Test
	public void cancelledDownloadCanBeStartedAgain() throws Exception {
		for (Object[] kind : FILE_ROWS) {
			PortalRow row = fileRow((Class<PortalRow>) kind[0], (String) kind[1], "");
			downloading(row);
			View button = show(row, null).findViewById(R.id.message_process_button);
			button.performClick(); // cancel
			assertFalse(FileUpDownloader.getInstance().isProcessing(row.getId()));
			button.performClick(); // download: the button hides while it runs
			assertEquals((String) kind[1], View.GONE, button.getVisibility());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void progressOfARecycledRowStaysOffTheNextRow() throws Exception {
		for (Object[] kind : FILE_ROWS) {
			PortalRow first = fileRow((Class<PortalRow>) kind[0], (String) kind[1], "");
			downloading(first);
			View view = show(first, null);
			PortalRow next = fileRow((Class<PortalRow>) kind[0], (String) kind[1], "");
			show(next, view);
			Robolectric.setupActivity(android.app.Activity.class).setContentView(view); // a view posts once on screen
			FileUpDownloader.getInstance().onChanged(first.getId(), 99, 100, FileUpDownloader.DOWNLOAD);
			ShadowLooper.idleMainLooper();
			assertEquals((String) kind[1], View.VISIBLE, view.findViewById(R.id.message_process_button).getVisibility());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void statusAndCallRowsTakeTheirColours() throws Exception {
		for (Object[] kind : FILE_ROWS) {
			if (kind[0] == VoiceRecordMessage.class)
				continue;
			PortalRow row = fileRow((Class<PortalRow>) kind[0], (String) kind[1], "/none");
			row.getClass().getMethod("setStatusMessage", boolean.class).invoke(row, true);
			TextView text = show(row, null).findViewById(R.id.message_text);
			assertEquals((String) kind[1], 0xFF000000, text.getCurrentTextColor());
		}
		TextView call = show(new History(0, android.provider.CallLog.Calls.MISSED_TYPE, 0), null).findViewById(R.id.message_text);
		assertEquals(0xFF333333, call.getCurrentTextColor());
		assertFalse(call.getText().toString(), call.getText().toString().contains("0 "));
	}

	@Test
	public void fileRowsShowSenderPlaceAndOwnPicture() throws Exception {
		ComPacket p = new ComPacket();
		p.from = "+901"; p.type = "genericfile"; p.body = "/none/g.zip"; p.fileName = "g.zip"; p.extension = "zip";
		View group = show(new GenericFileMessage(1, p, false, 0L, "grpm3", -1), null);
		assertEquals(View.VISIBLE, group.findViewById(R.id.message_text).getVisibility());

		View voice = show(fileRow(VoiceRecordMessage.class, "voicerecord", "/none/v.mp4"), null);
		assertTrue(((TextView) voice.findViewById(R.id.message_time)).getText().toString().startsWith("Ankara"));

		View row = show(fileRow(ImageMessage.class, "image", ""), null);
		ImageView image = row.findViewById(R.id.message_image);
		Bitmap first = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
		ImageMessage status = (ImageMessage) fileRow(ImageMessage.class, "image", "/none/s.png");
		status.setStatusMessage(true);
		show(status, row);
		assertTrue(image.getDrawable() == null || ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != first);
	}
}
