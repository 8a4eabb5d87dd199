package com.nortarex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nortarex.configuration.AppDefault;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebClientPairingTest {
	static final String ME = "+905800000090", FRIEND = "+905800000091", WEB_ID = "+905800000092", KEY = "K9K9K9K9K9K9K9K9K9K9";

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<SipService> sip;
	ActivityController<HomePageActivity> home;

	@After
	public void tearDown() {
		System.clearProperty("talratra.scanner.frame");
		home.pause().stop().destroy();
		sip.destroy();
	}

	/** The user with a saved SIP account opens the home screen, picks "Web" and the scanner answers. */
	ShadowActivity scan() throws Exception {
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + ME + "@" + Variables.SERVER_URL + ">";
		acc.reg_uri = "sips:" + Variables.SERVER_URL;
		acc.username = ME;
		acc.data = KEY;
		acc.wizard = "1";
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		sip = Robolectric.buildService(SipService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				sip.get().onBind(new Intent()));
		home = Robolectric.buildActivity(HomePageActivity.class).setup();
		HomePageActivity hpa = home.get();
		Intent[] start = new Intent[1]; // the bind comes first, then the start with its extra
		Stands.waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null && start[0].hasExtra("outgoing_activity"));
		sip.withIntent(start[0]).startCommand(0, 1);
		Menu menu = shadowOf(hpa).getOptionsMenu();
		MenuItem web = null;
		for (int i = 0; i < menu.size(); i++)
			if ("Web".equals(menu.getItem(i).getTitle().toString()))
				web = menu.getItem(i);
		menu.performIdentifierAction(web.getItemId(), 0);
		IntentForResult req = shadowOf(hpa).getNextStartedActivityForResult();
		assertEquals(ZBarScannerActivity.class.getName(), req.intent.getComponent().getClassName());
		ShadowActivity scanner = shadowOf(Robolectric.buildActivity(ZBarScannerActivity.class, req.intent).create().get());
		shadowOf(hpa).receiveResult(req.intent, scanner.getResultCode(), scanner.getResultIntent());
		ShadowLooper.idleMainLooper();
		return scanner;
	}

	static String wsLog() throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("talratra.ws.log"))), StandardCharsets.UTF_8);
	}

	@Test
	public void scannedWebClientIsRegisteredAndGetsTheContacts() throws Exception {
		WsConnector ws = new WsConnector();
		for (String n : new String[] { ME, FRIEND }) {
			ws.registerMe(n, "nick", KEY).get();
			assertEquals("1", ws.registerMeWithKeys(n, KEY, Stands.smsCode(n), "imei", "sim").get());
		}
		AppDefault ad = new AppDefault(app);
		ad.setMyNumber(ME);
		ad.setPrivateKey(KEY);
		Variables.MY_NUMBER = ME;
		Variables.PRIVATE_KEY = KEY;
		Stands.phoneContacts("Friend," + FRIEND);
		ContactsList.refreshFriends(app, true, false);
		SipPeer webClient = new SipPeer(WEB_ID, 5180);

		BitMatrix qr = new QRCodeWriter().encode(WEB_ID, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				bmp.setPixel(x, y, qr.get(x, y) ? 0xff000000 : 0xffffffff);
		File frame = File.createTempFile("frame", ".png");
		try (FileOutputStream out = new FileOutputStream(frame)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty("talratra.scanner.frame", frame.getPath());

		String logBefore = wsLog();
		ShadowActivity scanner = scan();
		assertEquals(Activity.RESULT_OK, scanner.getResultCode());
		assertEquals(WEB_ID, scanner.getResultIntent().getStringExtra("SCAN_RESULT"));
		assertEquals("Client ID = " + WEB_ID, ShadowToast.getTextOfLatestToast());
		Stands.waitFor(() -> wsLog().substring(logBefore.length()).contains("SOAP registerWebClient(" + ME + ") -> 1"));
		Thread.sleep(9000); // the initial packet waits ten seconds on its own thread
		String packet = webClient.nextMessage("webclientinitial");
		assertTrue(packet, packet.contains("\"to\":\"" + WEB_ID + "\"") && packet.contains("\"contactnumber\":\"" + FRIEND + "\""));
	}

	@Test
	public void noFrameCancelsWithCameraUnavailable() throws Exception {
		ShadowActivity scanner = scan();
		assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
		assertEquals("Camera unavailable", ShadowToast.getTextOfLatestToast());
		// a canceled result of another request (the account wizard's) is not the camera's
		home.get().onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
