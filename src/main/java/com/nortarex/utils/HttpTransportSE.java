// SOAP transport that reports upload and download progress of one file transfer to FileUpDownloader.
package com.nortarex.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE extends org.ksoap2.transport.HttpTransportSE {
	private long id;
	private int lastUpload, lastDownload;

	public HttpTransportSE(String url, int timeout) {
		super(url, timeout);
	}

	public void callWithListener(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers, File outFile, long id)
			throws IOException, XmlPullParserException {
		this.id = id;
		lastUpload = lastDownload = 0;
		call(soapAction, envelope, headers);
	}

	@Override
	protected void progress(boolean upload, long done, long total) {
		if (total <= 0)
			return;
		int percent = (int) (done * 100 / total);
		int last = upload ? lastUpload : lastDownload;
		if (percent == last)
			return;
		if (upload)
			lastUpload = percent;
		else
			lastDownload = percent;
		FileUpDownloader.getInstance().onChanged(id, last, percent, upload ? FileUpDownloader.UPLOAD : FileUpDownloader.DOWNLOAD);
	}
}
