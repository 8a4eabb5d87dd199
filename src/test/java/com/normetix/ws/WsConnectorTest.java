package com.normetix.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nortarex.configuration.AppDefault;
import com.nortarex.utils.ClientTester;
import com.normetix.utils.Variables;
import com.talratra.testing.Stands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WsConnectorTest {

	/** Registers the number at the web service as the account screen does and returns its private key. */
	public static String register(String number, String nick) throws Exception {
		String key = String.format("KEY%017d", Long.parseLong(number.substring(1)));
		assertEquals("1", new WsConnector().registerMe(number, nick, key).get());
		assertEquals("1", new WsConnector().registerMeWithKeys(number, key, Stands.smsCode(number), "android", "android").get());
		return key;
	}

	/** This device is now the user: the statics and the stored settings the app reads. */
	public static void actAs(Context ctx, String number, String key) {
		Variables.MY_NUMBER = number;
		Variables.PRIVATE_KEY = key;
		new AppDefault(ctx).setMyNumber(number);
		new AppDefault(ctx).setPrivateKey(key);
	}

	@Test
	public void registrationTakesOnlyTheCodeFromTheSms() throws Exception {
		String me = "+905100000021", key = "KEY00000905100000021";
		assertEquals("1", new WsConnector().registerMe(me, "Deniz", key).get());
		String code = Stands.smsCode(me);
		String wrong = code.equals("000000") ? "000001" : "000000";
		assertEquals("0", new WsConnector().registerMeWithKeys(me, key, wrong, "android", "android").get());
		assertEquals("1", new WsConnector().registerMeWithKeys(me, key, code, "android", "android").get());
		assertEquals("1", new WsConnector().isUserDefined(me, "android", "android").get());

		actAs(RuntimeEnvironment.getApplication(), me, key);
		assertEquals("1", new WsConnector().setStatus(me, "1").get());
		actAs(RuntimeEnvironment.getApplication(), me, "KEY00000000000000000");
		assertEquals("0", new WsConnector().setStatus(me, "1").get());
	}

	@Test
	public void twoRequestsFromOneConnectorEachGoOut() throws Exception {
		String me = "+905100000028";
		CountDownLatch busy = new CountDownLatch(1); // both tasks wait their turn, as behind any earlier call
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		WsConnector wsc = new WsConnector();
		AsyncTask<Void, Void, String> registering = wsc.registerMe(me, "Nil", "KEY00000905100000028");
		AsyncTask<Void, Void, String> asking = wsc.isUserDefined(me, "android", "android");
		busy.countDown();
		assertEquals("1", registering.get());
		asking.get();
		assertEquals(1, Stands.wsCalls("RegisterMe(" + me + ")"));
	}

	@Test
	public void manualGroupIsCreatedUpdatedAndLeft() throws Exception {
		String me = "+905100000022", a = "+905100000023", b = "+905100000024";
		register(a, "Arda");
		actAs(RuntimeEnvironment.getApplication(), me, register(me, "Ece"));
		String id = new WsConnector().createGroup(me, a, "Trip").get();
		assertTrue(Integer.parseInt(id) > 0);
		assertTrue(new WsConnector().getManuelGroup().get().contains("{\"groupid\":" + id + ",\"groupname\":\"Trip\""));
		String users = new WsConnector().getManualGroupUsers(id).get();
		assertTrue(users.contains(a) && users.contains(me));

		new WsConnector().updateGroup(me, b, id).get();
		users = new WsConnector().getManualGroupUsers(id).get();
		assertTrue(users.contains(b) && !users.contains(a));

		new WsConnector().leaveGroup(me, id).get();
		assertFalse(new WsConnector().getManuelGroup().get().contains("\"groupid\":" + id + ","));
		assertFalse(new WsConnector().getManualGroupUsers(id).get().contains(me));
	}

	@Test
	public void clientCheckSendsUserInfoAndPeerStatusIsOnlineOrLastSeen() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String me = "+905100000025", peer = "+905100000026";
		String peerKey = register(peer, "Can"), myKey = register(me, "Ela");
		actAs(ctx, me, myKey);
		new ClientTester().checkClient(ctx, new Handler(Looper.getMainLooper()));
		Path log = Paths.get(System.getProperty("talratra.ws.log"));
		Stands.waitFor(() -> new String(Files.readAllBytes(log), UTF_8).contains("SOAP updateUserInfo(" + me + ") -> 1"));
		assertEquals("0", new WsConnector().getUserStatus(me, myKey, "+905100000027").get());

		actAs(ctx, peer, peerKey);
		new WsConnector().setStatus(peer, "1").get();
		actAs(ctx, me, myKey);
		assertEquals("1", new WsConnector().getUserStatus(me, myKey, peer).get());

		actAs(ctx, peer, peerKey);
		long before = System.currentTimeMillis();
		new WsConnector().setStatus(peer, "0").get();
		actAs(ctx, me, myKey);
		long lastSeen = Long.parseLong(new WsConnector().getUserStatus(me, myKey, peer).get());
		assertTrue(lastSeen >= before && lastSeen <= System.currentTimeMillis());
	}
}
