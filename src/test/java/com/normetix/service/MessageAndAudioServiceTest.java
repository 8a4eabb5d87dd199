package com.normetix.service;

import static org.junit.Assert.*;

import android.app.Application;

import com.nortarex.configuration.AppDefault;
import com.normetix.api.SipProfile;
import com.normetix.utils.Variables;
import com.talratra.testing.SipPeer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageAndAudioServiceTest {

	@Test
	public void probeCountsTheEchoesOfAReachableCallee() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String me = "+905700000005";
		SipPeer peer = new SipPeer("+905700000004", 5171);
		new AppDefault(app).setMyNumber(me);
		Variables.MY_NUMBER = me;
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sip:" + me + "@127.0.0.1>";
		acc.reg_uri = "sip:127.0.0.1";
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		Thread.sleep(2000); // the stack starts on the service's thread
		assertEquals(3, new MessageService().checkCalleeWithMessage("+905700000004", 1500, 3));
		assertEquals("MESSAGE XCVQ", peer.next("MESSAGE"));
		// nobody is registered under this number: no echo
		assertEquals(0, new MessageService().checkCalleeWithMessage("+905700000009", 1500, 2));
		sip.destroy();
		ReflectionHelpers.<ExecutorService>getField(sip.get(), "executor").awaitTermination(10, TimeUnit.SECONDS);
	}

	@Test
	public void audioServicePlaysTheRecordedBuffer() throws Exception {
		final List<byte[]> played = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		AudioService.Start();
		byte[] recorded = { 3, -1, 7, 7 };
		AudioService.play(recorded, "1");
		assertEquals(1, played.size());
		assertArrayEquals(recorded, played.get(0));
	}
}
