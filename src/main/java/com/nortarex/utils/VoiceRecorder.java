/*
 * Records microphone audio to a timestamped file in the VoiceMessages folder under the
 * distribution folder on external storage, and hands back its path. startRecording configures and
 * starts a MediaRecorder and stores the target path in filePath. stopRecording must follow to
 * finish the file. It returns that path, or null when the recording was too short or failed to
 * start or stop.
 */
package com.nortarex.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Environment;
import android.widget.Toast;

import com.normetix.utils.CustomDistribution;
import com.talratra.R;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {

	private MediaRecorder recorder = null;
	private Context context;
	private int currentFormat = 0;
	/**
	 * output_formats and file_exts are indexed together by currentFormat. Index 0 pairs MPEG_4
	 * with .mp4, and index 1 pairs THREE_GPP with .3gp.
	 */
	private int[] output_formats = { MediaRecorder.OutputFormat.MPEG_4,
			MediaRecorder.OutputFormat.THREE_GPP };
	private String[] file_exts = { AUDIO_RECORDER_FILE_EXT_MP4,
			AUDIO_RECORDER_FILE_EXT_3GP };
	private String filePath;
	private long startTime;

	/**
	 * Both listeners are registered on the recorder, but their callbacks do nothing.
	 */
	private OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {}
	};

	private OnInfoListener infoListener = new OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {

		}
	};

	private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
	private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";

	public VoiceRecorder(Context context) {
		this.context = context;
	}

	public void startRecording() {
		this.startTime = System.currentTimeMillis();

		// MediaRecorder needs this order: source, format, encoder and its settings, output file,
		// then prepare and start. Calls out of order throw IllegalStateException.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(output_formats[currentFormat]);
		recorder.setAudioEncoder(AudioEncoder.AAC);
		recorder.setAudioEncodingBitRate(48000);
		recorder.setAudioSamplingRate(44100);
		recorder.setOutputFile(getFilename());
		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);

		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			// On failure filePath is cleared, so a later stopRecording returns null.
			e.printStackTrace();
			recorder.release();
			recorder = null;
			this.filePath = null;
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			this.filePath = null;
		}
	}

	public String stopRecording() {
		String s = null;
		// With no active recorder, the last filePath is returned as it stands.
		if (null != recorder) {

			// recordings shorter than a second are rejected
			if (((System.currentTimeMillis() - this.startTime) / 1000) < 1) {
				Toast.makeText(this.context, R.string.general_ui_voice_record_length,
						Toast.LENGTH_SHORT).show();
				recorder.reset();
				recorder.release();
				recorder = null;
				return s;
			}

			try {
				// stop throws a RuntimeException when no valid audio was captured, and in that
				// case null is returned.
				recorder.stop();
				recorder.reset();
				recorder.release();
	
			} catch (RuntimeException e) {
				// nothing usable was recorded
				recorder.release();
				recorder = null;
				return s;
			}

			recorder = null;
		}
		s = this.filePath;
		return s;
	}

	private String getFilename() {

		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		File file = new File(filepath + File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/VoiceMessages/");
		if (!file.exists()) {
			file.mkdirs();
		}

		// Sets filePath as a side effect, using the full epoch milliseconds, e.g.
		// .../VoiceMessages/1700000012345.mp4.
		this.filePath = filepath + File.separator
				+ CustomDistribution.getSDCardFolder()
				+ "/VoiceMessages/"
				+ (System.currentTimeMillis()) + file_exts[currentFormat];

		return this.filePath;
	}
}
