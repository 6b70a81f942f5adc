/*
 * Wraps a native resampler from libsoxrjni. open loads the library on first use, saves the rates
 * and channel count, and opens a native instance. resample and process push byte buffers through
 * that instance, and flush rebuilds it from the saved settings.
 */
package com.evvera.android.resampler;

import java.io.IOException;
import java.util.logging.Logger;

public class Resampler
{
	final static private Logger logger = Logger.getLogger(Resampler.class.getName());

	/**
	 * Shared by all instances, so the library is loaded only by the first successful open in the
	 * process.
	 */
	static boolean libraryLoaded = false;
	private long soxrPtr;
	int channels;
	int inputRate;
	int outputRate;

	public native void close();

	private native void doOpen(int inputRate, int outputRate, int channels) throws Exception;

	/**
	 * Reopens with the fields saved by open, so open must have been called first; a failed reopen
	 * becomes an IOException.
	 */
	public void flush() throws IOException {
		close();
		try {
			doOpen(inputRate, outputRate, channels);
			logger.info("flushed resampler");
		} catch (Exception e) {
			throw new IOException("failed to flush resampler: " + e);
		}
	}

	public void open(int inputRate, int outputRate, int channels) throws Exception {
		try {
			if (!libraryLoaded) {
				System.loadLibrary("soxrjni");
				logger.info("loaded libsoxrjni");
				libraryLoaded = true;
			}
			// Stored before doOpen so that flush can rebuild the instance with the same settings.
			this.inputRate = inputRate;
			this.outputRate = outputRate;
			this.channels = channels;
			doOpen(inputRate, outputRate, channels);
			logger.info(String.format("opened %d => %d resampler, channels: %d", inputRate, outputRate, channels));
		} catch (Exception e) {
			logger.info(String.format("failed to open %d => %d resampler, channels: %d: %s", inputRate, outputRate, channels, e));
			// Logged with the requested settings, then rethrown unchanged.
			throw e;
		}
	}

	public native int process(byte[] inputBuffer, int inputBufferLength, byte[] outputBuffer) throws IOException;

	public int resample(byte[] inputBuffer, byte[] outputBuffer) throws IOException {
		// A null input buffer is passed on with length 0.
		return process(inputBuffer, inputBuffer == null ? 0 : inputBuffer.length, outputBuffer);
	}
}
