/*
 * Moves file data between Base64 strings and files under a per-distribution folder on external
 * storage. Each public writer builds its folder from the external storage root,
 * CustomDistribution.getSDCardFolder() and a type folder, and creates the folder when it is
 * absent. It then names the file from the current time and hands off to writePng or writeOutFile,
 * which return the absolute path, or "" on failure. fileToString goes the other way and reads a
 * whole file back into a Base64 string. getFileSizeString formats a byte count for display.
 */
package com.nortarex.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class IOManager {

	// decode a Base64 image and store it as PNG
	public String imageWriter(String imageString) {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/TalratraImages/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		// The name is the epoch milliseconds mod 10^8: 1700000012345 % 100000000 = 12345 gives
		// 12345.PNG. The same value comes back every 10^8 ms, about 27.8 hours.
		File pictureFile = new File(mediaStorageDir,
				(new Date().getTime() % 100000000) + ".PNG");

		ImageProcessor ip = new ImageProcessor();
		Bitmap image = ip.stringToBitMap(imageString);
		// The decode is tried a second time when the first attempt returns null. If it is still
		// null, the method returns "" without writing anything.
		if (image == null) {
			image = ip.stringToBitMap(imageString);
		}

		if (image == null) {
			return "";
		} else {

			return writePng(image, pictureFile);
		}
	}

	public String imageWriter(Bitmap image) {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/TalratraImages/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		// Here the modulus is 10^9, so names repeat about every 11.6 days.
		File pictureFile = new File(mediaStorageDir,
				(new Date().getTime() % 1000000000) + ".PNG");

		return writePng(image, pictureFile);
	}

	/**
	 * Returns the absolute path on success, or "" when the file can't be opened. The stream is
	 * closed in finally on both paths, and a failing close is ignored.
	 */
	private String writePng(Bitmap image, File pictureFile) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pictureFile);
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			Log.d("IO", "File not found: " + e.getMessage());
			return "";
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

		return pictureFile.getAbsolutePath();
	}

	public String fileToString(String filePath) {
		InputStream ios = null;
		String temp = "";

		File file = new File(filePath);

		// The buffer is sized to the whole file before reading. For a missing file File.length()
		// is 0, so the buffer is empty.
		byte[] buffer = new byte[(int) file.length()];

		try {
			ios = new FileInputStream(file);
			// One read call is made. A result of -1 is turned into an IOException, which the catch
			// below prints.
			if (ios.read(buffer) == -1) {
				throw new IOException(
						"EOF reached while trying to read the whole file");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ios != null)
					ios.close();
			} catch (IOException e) {
			}
		}
		// Errors above are only printed, so encoding still runs on whatever the buffer holds.
		temp = Base64.encodeToString(buffer, Base64.DEFAULT);

		return temp;

	}

	// types of output
	// voicerecording
	public String writeOutVoiceRecord(String fileString) {
		// The voice, PDF, Excel, Word and PPT writers differ only in folder and extension. Each of
		// them names its file from the 10^9 ms cycle and writes through writeOutFile.
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/VoiceMessages/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		File file = new File(mediaStorageDir, (new Date().getTime() % 1000000000)
				+ ".mp4");
		return writeOutFile(fileString, file);
	}

	public String writeOutPDF(String fileString) {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/PDF/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		File file = new File(mediaStorageDir, (new Date().getTime() % 1000000000)
				+ ".pdf");
		return writeOutFile(fileString, file);
	}

	public String writeOutExcel(String fileString ){

		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/Excel/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		File file = new File(mediaStorageDir, (new Date().getTime() % 1000000000)
				+ ".xlsx");
		return writeOutFile(fileString, file);
	}

	public String writeOutWord(String fileString ){
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/Word/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		File file = new File(mediaStorageDir, (new Date().getTime() % 1000000000)
				+ ".docx");

		return writeOutFile(fileString, file);
	}

	public String writeOutPPT(String fileString){
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/PPT/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		File file = new File(mediaStorageDir, (new Date().getTime() % 1000000000)
				+ ".pptx");
		return writeOutFile(fileString, file);
	}
	
	public String writeOutGenericFile(String fileString, String fileName){
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/Files/");
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		
		File file = new File(mediaStorageDir, fileName);
		try {
			// The canonical path must lie under the folder, so a name like ../x resolves outside
			// it and yields "". The separator appended to the base keeps a sibling folder such as
			// Files2 from passing the prefix test.
			String basePath = mediaStorageDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				Log.d("IO", "File name outside of folder: " + fileName);
				return "";
			}
		} catch (IOException e) {
			Log.d("IO", "Error accessing file: " + e.getMessage());
			return "";
		}
		return writeOutFile(fileString, file);
	}

	/**
	 * Decodes the Base64 text with DEFAULT flags, writes the bytes and returns the file's absolute
	 * path. It returns "" when opening or writing fails, and the stream is closed in finally.
	 */
	private String writeOutFile(String fileString, File file) {
		byte[] encodeByte = Base64.decode(fileString, Base64.DEFAULT);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(encodeByte);
		} catch (FileNotFoundException e) {
			Log.d("IO", "File not found: " + e.getMessage());
			return "";
		} catch (IOException e) {
			Log.d("IO", "Error accessing file: " + e.getMessage());
			return "";
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}

		return file.getAbsolutePath();
	}

	public static String getFileSizeString(long bytes) {
		// Zero and negative counts print as "0" with no unit, which also keeps log10 away from
		// non-positive input.
		if(bytes <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is floor(log base 1024 of bytes) and picks the unit. For 1536,
	    // log10(1536)/log10(1024) ≈ 1.06 gives 1, and 1536/1024 = 1.5 prints as "1.5 KB". For 500
	    // it is 0, giving "500 B".
	    int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
