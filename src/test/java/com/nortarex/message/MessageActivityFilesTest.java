package com.nortarex.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.utils.Variables;
import com.normetix.ws.WsConnector;
import com.nortarex.configuration.AppDefault;
import com.nortarex.models.ComPacket;
import com.talratra.R;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The chat screen's files: attachments sent and received, voice messages, timed messages, calls. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityFilesTest {
	static final String ME = "+905500000050", PEER = "+905500000051", KEY = "k6b";
	static SipPeer peer;
	static boolean registered;
	Application app;
	ServiceController<SipService> sc;
	ActivityController<MessageActivity> ac;
	MessageActivity act;

	@Before
	public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Media.paths.clear();
		com.nortarex.utils.MessageSender.staticService = null; // no home screen here: an earlier test's service is gone
		Stands.noTransfers();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		if (peer == null)
			peer = new SipPeer(PEER, 5150);
		peer.clear();
		if (!registered) {
			new WsConnector().registerMe(ME, "me", KEY).get();
			new WsConnector().registerMeWithKeys(ME, KEY, Stands.smsCode(ME), "imei", "sim").get();
			registered = true;
		}
		AppDefault ad = new AppDefault(app);
		ad.setMyNumber(ME);
		ad.setPrivateKey(KEY);
		Variables.MY_NUMBER = ME;
		Variables.PRIVATE_KEY = KEY;
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sip:" + ME + "@127.0.0.1>";
		acc.reg_uri = "sip:127.0.0.1";
		acc.transport = SipProfile.TRANSPORT_UDP;
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		sc = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sc.get().onBind(null));
		Thread.sleep(1500);
		ac = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("contact_number", PEER));
		act = ac.setup().get();
		Stands.waitFor(() -> act.getListAdapter() != null);
	}

	@After
	public void close() {
		ac.pause().stop().destroy();
		sc.destroy();
	}

	ListView list() {
		return act.getListView();
	}

	int rows() {
		return act.getListAdapter().getCount();
	}

	/** The list's view of row i, laid out. */
	View row(int i) {
		ShadowLooper.idleMainLooper();
		return list().getChildAt(i + list().getHeaderViewsCount() - list().getFirstVisiblePosition());
	}

	/** A picture file of this width. */
	static File png(String name, int width) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** The device's media store: content://media/external/images/media[/n] → the file path of picture n. */
	public static class Media extends ContentProvider {
		static final List<String> paths = new ArrayList<String>();
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues v) { paths.add(null); return ContentUris.withAppendedId(uri, paths.size()); }
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			String id = uri.getLastPathSegment();
			for (int i = paths.size(); i > 0; i--)
				if (paths.get(i - 1) != null && (!id.matches("\\d+") || id.equals("" + i)))
					c.addRow(new Object[] { paths.get(i - 1) });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A documents provider: content://docs/document/name → the file of that name. */
	public static class Docs extends Media {
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/** A file of the media store as the picker hands it over. */
	static Uri media(File f) {
		Media.paths.add(f.getPath());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Media.paths.size());
	}

	/** The newest stored message's packet. */
	ComPacket last() {
		return new ComPacket(new PortalDataFetcher(app).getLastTextMessage().getBody());
	}

	/** The drawable resource an image button shows. */
	static int shown(View imageButton) {
		return shadowOf(((android.widget.ImageButton) imageButton).getDrawable()).getCreatedFromResId();
	}

	static int width(String path) {
		return android.graphics.BitmapFactory.decodeFile(path).getWidth();
	}

	/** The peer sends a file packet for a file that is on the web service. */
	void peerSendsFile(String type, String name, int id) throws Exception {
		String path = new org.json.JSONObject(new WsConnector().setFile(id, android.util.Base64.encodeToString(Files.readAllBytes(png(name, 40).toPath()), android.util.Base64.DEFAULT)).get()).getString("filepath");
		ComPacket p = new ComPacket();
		p.from = PEER; p.to = ME; p.type = type; p.fileServerPath = path; p.fileName = name; p.fileSize = 200; p.id = id; p.ownerLanguage = "tr";
		p.extension = name.substring(name.indexOf('.') + 1);
		int before = rows();
		peer.send(ME, p.toString());
		peer.nextMessage("\"ack\"");
		Stands.waitFor(() -> rows() == before + 1);
	}

	void pick(Uri uri) {
		act.findViewById(R.id.message_activity_attach_button).performClick();
		shadowOf((View) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.attach_file_button)).checkedPerformClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent ask = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		assertEquals("*/*", ask.getType());
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void cameraAndStripPicturesAreUploadedAndSent() throws Exception {
		// the camera saved nothing: the user is told
		act.findViewById(R.id.portal_button_camera).performClick();
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		Stands.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals(act.getString(R.string.messageactivity_camera_cursor_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		File cam = png("cam.png", 40);
		act.findViewById(R.id.portal_button_camera).performClick();
		Intent ask = shadowOf(act).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.getAction());
		Media.paths.set(Media.paths.size() - 1, cam.getPath());
		shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent());
		ComPacket sent = new ComPacket(peer.nextMessage("\"image\""));
		assertTrue(new WsConnector().getFile(1, sent.fileServerPath).get().length() > 0);
		Stands.waitFor(() -> rows() == 1);
		assertEquals(40, width(last().body));

		// the strip shows the device's pictures; the one picked is sent
		Media.paths.add(png("strip.png", 60).getPath());
		act.findViewById(R.id.message_activity_attach_button).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		android.widget.LinearLayout strips = popup.findViewById(R.id.attach_linearlayout);
		assertEquals(2, strips.getChildCount());
		strips.getChildAt(0).performClick();
		popup.findViewById(R.id.attach_sendhide_button).performClick();
		peer.nextMessage("\"image\"");
		Stands.waitFor(() -> rows() == 2);
		assertEquals(60, width(last().body));
	}

	// a scroll of more than one pixel loads the thumbnails it brings into view
	@Test
	public void stripScrollLoadsThumbnailsBeyondTheFirstSeven() throws Exception {
		for (int i = 0; i < 10; i++)
			Media.paths.add(png("s" + i + ".png", 60).getPath());
		act.findViewById(R.id.message_activity_attach_button).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		android.widget.LinearLayout strips = popup.findViewById(R.id.attach_linearlayout);
		android.widget.ImageView last = (android.widget.ImageView) strips.getChildAt(9);
		android.graphics.drawable.Drawable placeholder = last.getDrawable();
		Object scroll = popup.findViewById(R.id.attach_horizontal_scroll);
		((com.nortarex.utils.ObservableHorizontalScrollView.OnScrollChangedListener) org.robolectric.util.ReflectionHelpers.getField(scroll, "onScrollChangedListener"))
				.onScrollChanged(3 * last.getLayoutParams().width, 0, 0, 0);
		Stands.waitFor(() -> last.getDrawable() != placeholder);
	}

	@Test
	public void pickedFilesGoAsTheirTypes() throws Exception {
		String[][] files = { { "a.pdf", "pdf" }, { "b.xlsx", "excel" }, { "c.docx", "word" }, { "d.pptx", "ppt" }, { "e.zip", "genericfile" } };
		for (String[] f : files) {
			File file = new File(Environment.getExternalStorageDirectory(), f[0]);
			Files.write(file.toPath(), f[0].getBytes());
			pick(Uri.fromFile(file));
			ComPacket p = new ComPacket(peer.nextMessage("\"" + f[1] + "\""));
			assertEquals(f[0], p.fileName);
			assertEquals(android.util.Base64.encodeToString(f[0].getBytes(), android.util.Base64.DEFAULT), new WsConnector().getFile(1, p.fileServerPath).get());
		}
		Robolectric.setupContentProvider(Docs.class, "docs");
		pick(Uri.parse("content://docs/document/a.pdf"));
		ComPacket doc = new ComPacket(peer.nextMessage("\"pdf\""));
		assertEquals("a.pdf", doc.fileName);
		assertEquals(android.util.Base64.encodeToString("a.pdf".getBytes(), android.util.Base64.DEFAULT), new WsConnector().getFile(1, doc.fileServerPath).get());
		File video = new File(Environment.getExternalStorageDirectory(), "f.mp4"), audio = new File(Environment.getExternalStorageDirectory(), "g.mp3");
		Files.write(video.toPath(), "video".getBytes());
		Files.write(audio.toPath(), "audio".getBytes());
		pick(media(video));
		ComPacket p = new ComPacket(peer.nextMessage("\"genericfile\""));
		assertEquals("f.mp4", p.fileName);
		assertEquals(android.util.Base64.encodeToString("video".getBytes(), android.util.Base64.DEFAULT), new WsConnector().getFile(1, p.fileServerPath).get());
		pick(media(audio));
		peer.nextMessage("\"voicerecord\"");
		pick(media(png("h.png", 40)));
		peer.nextMessage("\"image\"");
		Stands.waitFor(() -> rows() == 9);
	}

	@Test
	public void failedUploadLeavesARowThatResends() throws Exception {
		Variables.PRIVATE_KEY = "wrong";
		File file = new File(Environment.getExternalStorageDirectory(), "a.pdf");
		Files.write(file.toPath(), "pdf".getBytes());
		pick(Uri.fromFile(file));
		Stands.waitFor(() -> rows() == 1 && last().fileServerPath != null);
		Variables.PRIVATE_KEY = KEY;
		Stands.waitFor(() -> shown(row(0).findViewById(R.id.message_process_button)) == R.drawable.portal_resend);
		row(0).findViewById(R.id.message_process_button).performClick();
		assertEquals("a.pdf", new ComPacket(peer.nextMessage("\"pdf\"")).fileName);
	}

	@Test
	public void receivedFileIsDownloadedAndOpens() throws Exception {
		peerSendsFile("pdf", "r.pdf", 21);
		View button = row(0).findViewById(R.id.message_process_button);
		assertEquals(R.drawable.portal_download, shown(button));
		button.performClick();
		Stands.waitFor(() -> !last().body.isEmpty());
		assertTrue(new File(last().body).exists());
		row(0).findViewById(R.id.message_image).performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(last().body, open.getData().getPath());
	}

	@Test
	public void receivedImagesDownloadByThemselvesAndOpenInTheGallery() throws Exception {
		AppDefault ad = new AppDefault(app);
		ad.setConfBool(com.nortarex.utils.FileUpDownloader.CONF_PREFIX + "0_0", true); // photos on mobile data
		ad.setConfInt(com.nortarex.utils.FileUpDownloader.CONF_PREFIX + 2, 0); // at most 1 MB
		for (int i = 0; i < 2; i++) {
			peerSendsFile("image", "p" + i + ".png", 31 + i);
			row(i); // shown, the row downloads by itself
			Stands.waitFor(() -> !last().body.isEmpty());
		}
		row(1).findViewById(R.id.message_image).performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
		GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("2/2", ((android.widget.TextView) g.findViewById(R.id.gallery_activity_imagecount_tv)).getText().toString());
	}

	@Test
	public void heldMicRecordsAndSendsAVoiceMessageThatPlaysBack() throws Exception {
		View mic = act.findViewById(R.id.message_activity_mic_button);
		mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100);
		mic.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		ComPacket p = new ComPacket(peer.nextMessage("\"voicerecord\""));
		assertTrue(p.fileName.endsWith(".mp4"));
		Stands.waitFor(() -> rows() == 1);
		row(0).findViewById(R.id.message_image).performClick();
		Stands.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent play = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(last().body, play.getData().getPath());
	}

	@Test
	public void timedMessagesCountDownAndAreDeleted() throws Exception {
		shadowOf(act).clickMenuItem(MessageActivity.LIFE_SPAN);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		shadowOf(d).clickOnItem(1); // 3 seconds
		File cam = png("t.png", 40);
		act.findViewById(R.id.portal_button_camera).performClick();
		Intent ask = shadowOf(act).getNextStartedActivity();
		Media.paths.set(Media.paths.size() - 1, cam.getPath());
		shadowOf(act).receiveResult(ask, Activity.RESULT_OK, new Intent());
		Stands.waitFor(() -> rows() == 1 && row(0) != null);
		String file = last().body;
		assertTrue(new File(file).exists());
		android.widget.TextView left = row(0).findViewById(R.id.message_lifespan);
		assertEquals(View.VISIBLE, left.getVisibility());
		int shown = Integer.parseInt(left.getText().toString());
		assertTrue(shown > 0 && shown <= 3);
		assertEquals(3, new ComPacket(peer.nextMessage("\"image\"")).lifespan);
		Stands.waitFor(() -> rows() == 0);
		assertNull(new PortalDataFetcher(app).getLastTextMessage());
		assertFalse(new File(file).exists());

		// a timed song from the device: the message goes, the device's own file stays
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		Files.write(song.toPath(), "song".getBytes());
		pick(media(song));
		assertEquals(3, new ComPacket(peer.nextMessage("\"voicerecord\"")).lifespan);
		Stands.waitFor(() -> rows() == 1);
		Stands.waitFor(() -> rows() == 0);
		assertTrue(song.exists());
	}

	@Test
	public void documentWithoutAViewerSaysWhichKind() throws Exception {
		shadowOf(app).checkActivities(true);
		String[][] docs = { { "word", "w.docx", "Word" }, { "ppt", "s.pptx", "PowerPoint" } };
		for (int i = 0; i < docs.length; i++) {
			peerSendsFile(docs[i][0], docs[i][1], 41 + i);
			row(i).findViewById(R.id.message_process_button).performClick();
			Stands.waitFor(() -> !last().body.isEmpty());
			row(i).findViewById(R.id.message_image).performClick();
			assertEquals("No Application Available to View " + docs[i][2], org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void callButtonsPlaceCallsThatShowInTheHistory() throws Exception {
		ComPacket hi = new ComPacket();
		hi.from = PEER; hi.to = ME; hi.type = "text"; hi.body = "call me"; hi.id = 5; hi.ownerLanguage = "tr";
		peer.send(ME, hi.toString());
		Stands.waitFor(() -> act.findViewById(R.id.portal_call_button).isEnabled());
		shadowOf((View) act.findViewById(R.id.portal_call_button)).checkedPerformClick();
		peer.next("INVITE");
		peer.next("ACK");
		Thread.sleep(1000);
		peer.hangUp();
		shadowOf((View) act.findViewById(R.id.call_video_button)).checkedPerformClick();
		peer.nextMessage("\"videocall\"");
		peer.next("INVITE");
		peer.next("ACK");
		peer.hangUp();
		shadowOf(act).clickMenuItem(MessageActivity.CALL_DIALOG);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.calldialog_call_button).performClick();
		peer.next("INVITE");
		peer.next("ACK");
		peer.hangUp();
		ac.pause().resume();
		Stands.waitFor(() -> rows() == 4 && act.getListAdapter().getItem(3) instanceof com.nortarex.models.portal.History);
	}

	@Test
	public void pictureChosenInSettingsIsTheChatBackground() throws Exception {
		com.normetix.ui.prefs.SettingsActivity sa = Robolectric.buildActivity(com.normetix.ui.prefs.SettingsActivity.class).setup().get();
		shadowOf((ListView) sa.findViewById(R.id.listView1)).performItemClick(3);
		shadowOf(sa).receiveResult(shadowOf(sa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(media(png("wall.png", 40))));
		ac.pause().stop().destroy();
		ac = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class).putExtra("contact_number", PEER));
		act = ac.setup().get();
		assertEquals(40, ((android.graphics.drawable.BitmapDrawable) act.getWindow().getDecorView().getBackground()).getBitmap().getWidth());
	}

}
