package com.normetix.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nortarex.configuration.AppDefault;
import com.normetix.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void languagesDefaultToTurkishAndKeepTheChoice() {
		StreamService ss = new StreamService();
		assertEquals("tr", ss.getInLanguage(ctx));
		assertEquals("tr", ss.getOutLanguage(ctx));
		ss.writeInLanguage(ctx, "en");
		ss.writeOutLanguage(ctx, "de");
		ss.writeInLanguage(ctx, "fr");
		assertEquals("fr", ss.getInLanguage(ctx));
		assertEquals("de", ss.getOutLanguage(ctx));
	}

	@Test
	public void configurationValueIsReplacedNotDuplicated() {
		ConfigurationsOperations co = new ConfigurationsOperations(ctx);
		co.open();
		co.setConfiguration("trans_voice", "0");
		co.setConfiguration("trans_voice", "2%%%x");
		assertEquals("2%%%x", co.getConfValue("trans_voice"));
		assertEquals(1, co.getAllConf().size());
		co.close();
	}

	@Test
	public void numberAndKeyComeBackFromTheTableWhenThePreferenceIsEmpty() {
		AppDefault ad = new AppDefault(ctx);
		ad.setMyNumber("+905551112233");
		ad.setPrivateKey("ABCDEFGHIJ0123456789");
		ctx.getSharedPreferences("app_config_doc", Context.MODE_PRIVATE).edit().clear().commit();
		assertEquals("+905551112233", ad.getMyNumber());
		assertEquals("ABCDEFGHIJ0123456789", ad.getPrivateKey());
	}
}
