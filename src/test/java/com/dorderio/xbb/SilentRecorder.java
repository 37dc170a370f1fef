package com.dorderio.xbb;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaRecorder;

/** A device's recorder that has caught no audio yet: its stop() throws. Counts the recorders prepared and not released. */
@Implements(MediaRecorder.class)
public class SilentRecorder extends ShadowMediaRecorder {
	static int held;
	/** When set, start() fails as it does while another app has the microphone. */
	static boolean busy;

	@Resetter
	public static void clear() {
		held = 0;
		busy = false;
	}

	@Implementation
	protected void prepare() {
		super.prepare();
		held++;
	}

	@Implementation
	protected void start() {
		if (busy) {
			throw new IllegalStateException("start failed.");
		}
		super.start();
	}

	@Implementation
	protected void stop() {
		throw new RuntimeException("stop failed.");
	}

	@Implementation
	protected void release() {
		if (getState() == STATE_PREPARED || getState() == STATE_RECORDING) {
			held--;
		}
		super.release();
	}
}
