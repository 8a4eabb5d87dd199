// Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope over HTTP and parses the answer
// (first child of the body's first child, or a Fault) into the envelope.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws IOException, XmlPullParserException {
		byte[] request = createRequestData(envelope);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setFixedLengthStreamingMode(request.length);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
		if (headers != null)
			for (HeaderProperty h : headers)
				c.setRequestProperty(h.getKey(), h.getValue());
		OutputStream os = c.getOutputStream();
		for (int done = 0; done < request.length; ) {
			int n = Math.min(4096, request.length - done);
			os.write(request, done, n);
			done += n;
			progress(true, done, request.length);
		}
		os.close();
		InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		int total = c.getContentLength();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) != -1; ) {
			response.write(buf, 0, n);
			progress(false, response.size(), total);
		}
		is.close();
		c.disconnect();
		parseResponse(envelope, new ByteArrayInputStream(response.toByteArray()));
	}

	/** Called after each chunk written (upload) or read (download); total is -1 when unknown. */
	protected void progress(boolean upload, long done, long total) {
	}

	protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		SoapObject op = (SoapObject) envelope.bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>")
				.append("<n0:").append(op.name).append(" xmlns:n0=\"").append(op.namespace).append("\">");
		for (Map.Entry<String, Object> p : op.properties.entrySet())
			sb.append('<').append(p.getKey()).append('>').append(escape(String.valueOf(p.getValue())))
					.append("</").append(p.getKey()).append('>');
		sb.append("</n0:").append(op.name).append("></v:Body></v:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	protected void parseResponse(SoapEnvelope envelope, InputStream is) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(is, null);
		while (p.next() != XmlPullParser.START_TAG || !p.getName().equals("Body") || !SoapEnvelope.ENV.equals(p.getNamespace()))
			if (p.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no SOAP body");
		p.nextTag();
		if (p.getName().equals("Fault") && SoapEnvelope.ENV.equals(p.getNamespace())) {
			String faultstring = null;
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String name = p.getName();
				String text = p.nextText();
				if (name.equals("faultstring"))
					faultstring = text;
			}
			envelope.bodyIn = new SoapFault(faultstring);
		} else {
			envelope.bodyIn = p.nextTag() == XmlPullParser.START_TAG ? new SoapPrimitive(p.nextText()) : null;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
