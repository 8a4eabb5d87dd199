// Stand-in for the ZBar camera QR scanner library (com.dm.zbar.android.scanner.ZBarScannerActivity):
// instead of a camera preview it takes one frame from the image file named by system property
// talratra.scanner.frame and decodes a QR code in it with zxing.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZBarScannerActivity extends Activity {
	/** ZBar's symbol type of QR codes, the only one decoded here. */
	private static final int QRCODE = 64;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int[] modes = getIntent().getIntArrayExtra("SCAN_MODES");
		boolean qr = modes == null;
		for (int i = 0; modes != null && i < modes.length; i++)
			qr |= modes[i] == QRCODE;
		String frame = System.getProperty("talratra.scanner.frame");
		Bitmap bmp = qr && frame != null ? BitmapFactory.decodeFile(frame) : null;
		setResult(RESULT_CANCELED);
		if (bmp != null) {
			int w = bmp.getWidth(), h = bmp.getHeight();
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			try {
				String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
			} catch (ReaderException e) {
				// no QR code in the frame: canceled
			}
		}
		finish();
	}
}
