package com.talratra.testing;

import static org.junit.Assert.assertTrue;

import com.nortarex.utils.FileUpDownloader;
import com.talratra.stubs.PhoneContactsProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** What the tests need of the stand-ins: the phone's contacts, the web service's log, waiting. */
public class Stands {

	/** Registers the phone's contacts stand-in, filled with "name,number" lines. */
	public static void phoneContacts(String... lines) throws Exception {
		java.io.File f = java.io.File.createTempFile("contacts", ".txt");
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		System.setProperty("talratra.contacts", f.getPath());
		Robolectric.setupContentProvider(PhoneContactsProvider.class, PhoneContactsProvider.AUTHORITY);
	}

	/** How many times the web service's log shows the call, e.g. "getMessagesV02(+90…". */
	public static int wsCalls(String call) throws Exception {
		int n = 0;
		for (String l : Files.readAllLines(Paths.get(System.getProperty("talratra.ws.log")), StandardCharsets.UTF_8))
			if (l.contains("SOAP " + call))
				n++;
		return n;
	}

	/** The last registration code the web service's log shows for the number. */
	public static String smsCode(String number) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("talratra.ws.log")), StandardCharsets.UTF_8);
		String code = null;
		Pattern p = Pattern.compile("SMS code for " + Pattern.quote(number) + ": (\\d+)");
		for (String l : lines) {
			Matcher m = p.matcher(l);
			if (m.find())
				code = m.group(1);
		}
		return code;
	}

	/** Forgets the transfers of the process's FileUpDownloader: message ids restart with each test's store. */
	public static void noTransfers() throws Exception {
		java.lang.reflect.Field list = FileUpDownloader.class.getDeclaredField("list");
		list.setAccessible(true);
		((List<?>) list.get(FileUpDownloader.getInstance())).clear();
	}

	/** Waits up to 20 s for the condition, running the main looper meanwhile. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}
}
