package com.normetix.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioService {

	public static String check = "";
	private static int freq = 8000;
	private static AudioRecord audioRecord = null;
	private static Thread Rthread = null;
	private static AudioTrack audioTrack = null; 
	
	public static ByteArrayOutputStream baos = new ByteArrayOutputStream( );
	private static int counter = 1;
	private static boolean inited = false;
	private static ArrayList<byte[]> bufferList = new ArrayList<byte[]>();

	private AudioManager audioManager = null;
	
	byte[] buffer = new byte[freq];

	public static void Start()
	{
		loopback();
		System.out.println(bufferList.size());
	}
	
    protected static void loopback() {

        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        
       int minBufferSize = AudioRecord.getMinBufferSize(freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

       audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_DEFAULT, minBufferSize);

		audioTrack = new AudioTrack(AudioManager.STREAM_DTMF, freq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_DEFAULT, 100 * 1024, AudioTrack.MODE_STREAM);
		audioTrack.setPlaybackRate(freq);

		audioTrack.play();


    }

    public static void play(byte[] recbuffer, String indx)
	                throws IOException {

	    	audioTrack.write(recbuffer, 0, recbuffer.length);

    }
    
    public static void play2() {
    	audioTrack.play();
    }
}
