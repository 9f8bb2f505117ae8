/*
 * Records microphone audio as AMR-NB to a file and gives a smoothed loudness reading while
 * recording.
 */
package com.talnero.util;

import android.media.MediaRecorder;

/**
 * 录制AMR语音并读取音量
 */
public class SoundMeter {
	private static final double EMA_FILTER = 0.6;
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;

	public void start(String path) {
		if (mRecorder != null)
			return;
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			mRecorder.prepare();
			mRecorder.start();
			mEMA = 0.0;
		} catch (Exception ex) {
			// Setup failures are logged, not thrown.
			XLog.warn("record: " + ex, SoundMeter.class);
		}
	}

	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * 音量, 约0到13
	 */
	public double getAmplitude() {
		double amp = mRecorder != null ? mRecorder.getMaxAmplitude() / 2700.0 : 0;
		// Exponential smoothing: after start, raw readings of 5 then 5 give 3.0 then 4.2. With no
		// recorder, each call multiplies the value by 0.4.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
