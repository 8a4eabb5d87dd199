package com.nortarex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.nortarex.configuration.AppDefault;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.portal.PDFMessage;
import com.normetix.service.SipService;
import com.normetix.utils.CustomDistribution;
import com.normetix.ws.WsConnectorTest;
import com.talratra.testing.Stands;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUpDownloaderTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final FileUpDownloader fud = FileUpDownloader.getInstance();

	// the upload of the sender's pdf message, with its row listening to the progress
	private void upload(ComPacket sent, String fileString, List<Integer> percents) throws Exception {
		CountDownLatch rowShown = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				rowShown.await();
			} catch (InterruptedException e) {
			}
		});
		Thread t = fud.upload(sent.id, fileString);
		fud.setOnChangeListener(new PDFMessage(sent.id, sent, true, sent.date, -1), (last, cur) -> percents.add(cur));
		rowShown.countDown();
		t.join();
	}

	@Before
	public void noTransfers() throws Exception {
		Stands.noTransfers();
	}

	@Test
	public void uploadReportsProgressAndDownloadWritesTheFileWhereItsTypeSays() throws Exception {
		String me = "+905100000041", peer = "+905100000042";
		String peerKey = WsConnectorTest.register(peer, "Gul");
		WsConnectorTest.actAs(ctx, me, WsConnectorTest.register(me, "Ece"));
		byte[] pdf = new byte[48000];
		for (int i = 0; i < pdf.length; i++)
			pdf[i] = (byte) (i * 31);
		File file = File.createTempFile("report", ".pdf");
		Files.write(file.toPath(), pdf);

		List<Integer> percents = Collections.synchronizedList(new ArrayList<Integer>());
		ComPacket sent = new ComPacket();
		sent.type = "pdf";
		sent.body = file.getPath();
		new PortalDataFetcher(ctx).insertMessage(peer, sent);
		upload(sent, new IOManager().fileToString(file.getPath()), percents);
		long id = sent.id;
		String path = fud.getPath(id);
		assertTrue(path, path.startsWith("/files/"));
		assertFalse(fud.isProcessing(id));
		assertTrue(percents.toString(), percents.size() > 3 && percents.get(0) < 50);
		assertEquals(100, (int) percents.get(percents.size() - 1));

		WsConnectorTest.actAs(ctx, peer, peerKey);
		ComPacket got = new ComPacket();
		got.from = me;
		got.type = "pdf";
		got.body = "";
		got.fileName = "report.pdf";
		got.fileServerPath = path;
		PortalDataFetcher store = new PortalDataFetcher(ctx);
		store.insertIncomingMessage(me, got, Robolectric.setupService(SipService.class));
		long msgId = store.getLastTextMessage().getId();
		fud.download(msgId, path, ctx);
		Stands.waitFor(() -> !fud.isProcessing(msgId));
		String local = new ComPacket(store.getMessage(msgId).getBody()).body;
		assertTrue(local, local.contains("/Talratra/PDF/") && local.endsWith(".pdf"));
		assertArrayEquals(pdf, Files.readAllBytes(new File(local).toPath()));
	}

	@Test
	public void refusedUploadEndsWithoutPathSoTheRowOffersResend() throws Exception {
		WsConnectorTest.actAs(ctx, "+905100000043", "KEY00000000000000000");
		ComPacket sent = new ComPacket();
		sent.id = (int) (System.currentTimeMillis() % 1000000000);
		upload(sent, "AAAA", new ArrayList<Integer>());
		assertNull(fud.getPath(sent.id));
		assertFalse(fud.isProcessing(sent.id));
	}

	@Test
	public void canceledDownloadLeavesTheMessageToDownloadAgain() throws Exception {
		String me = "+905100000044", peer = "+905100000045";
		String peerKey = WsConnectorTest.register(peer, "Gul");
		WsConnectorTest.actAs(ctx, me, WsConnectorTest.register(me, "Ece"));
		ComPacket sent = new ComPacket();
		sent.id = (int) (System.currentTimeMillis() % 1000000000);
		upload(sent, "JVBERi0xLjQK", new ArrayList<Integer>());
		WsConnectorTest.actAs(ctx, peer, peerKey);
		ComPacket got = new ComPacket();
		got.from = me;
		got.type = "pdf";
		got.body = "";
		got.fileName = "a.pdf";
		got.fileServerPath = fud.getPath(sent.id);
		PortalDataFetcher store = new PortalDataFetcher(ctx);
		store.insertIncomingMessage(me, got, Robolectric.setupService(SipService.class));
		long msgId = store.getLastTextMessage().getId();
		CountDownLatch canceled = new CountDownLatch(1), fetched = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				canceled.await();
			} catch (InterruptedException e) {
			}
		});
		fud.download(msgId, got.fileServerPath, ctx);
		fud.cancelProcess(msgId);
		canceled.countDown();
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		fetched.await();
		Thread.sleep(1000);
		assertEquals("", new ComPacket(store.getMessage(msgId).getBody()).body);
	}

	@Test
	public void photoAutoDownloadsOnMobileWithoutWifiHardware() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		new AppDefault(ctx).setConfBool(FileUpDownloader.CONF_PREFIX + "0_0", true);
		ComPacket photo = new ComPacket();
		photo.type = "image";
		photo.fileName = "a.png";
		assertTrue(FileUpDownloader.canAutoStart(photo, ctx));
	}

	@Test
	public void fileThatCannotBeWrittenGivesNoPath() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), CustomDistribution.getSDCardFolder() + "/Excel");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile()); // a file where the folder should be
		assertEquals("", new IOManager().writeOutExcel("AAAA"));
	}
}
