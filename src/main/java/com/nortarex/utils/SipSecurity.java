package com.nortarex.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SIP server's TLS CA certificate (URL: system property talratra.cert.url) into
 * sip_ca.pem in the app's files dir, the file the SIP stack is given as its CA list.
 */
public class SipSecurity {

	private static final String CERT_URL = System.getProperty("talratra.cert.url", "http://203.0.113.10:8086/cert.pem");
	private static final String CERT_FILE_NAME = "sip_ca.pem";

	public SipSecurity() {
	}

	// Blocking; call it off the UI thread.
	public void downloadCertificateFromServer() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(CERT_URL).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(getCertificateFilePath());
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The callers have no Context at hand, so the running application supplies the files dir.
	public static String getCertificateFilePath() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return new File(app.getFilesDir(), CERT_FILE_NAME).getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalStateException("no running application", e);
		}
	}
}
