package com.nortarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

	@Test
	public void recordingStoppedWithinASecondFreesTheMicrophone() throws Exception {
		VoiceRecorder vr = new VoiceRecorder(RuntimeEnvironment.getApplication());
		vr.startRecording();
		Field f = VoiceRecorder.class.getDeclaredField("recorder");
		f.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) f.get(vr);
		assertNull(vr.stopRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}
}
