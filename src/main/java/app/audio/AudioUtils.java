/*
 * Static helpers for PCM audio: rate arithmetic, narrowing 24-bit samples to 16 bits, building a
 * 44-byte WAV header, and building L-type MIME strings whose base type AudioFormats resolves.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class AudioUtils {
	static Logger logger = Logger.getLogger(AudioUtils.class.getName());

	public static double divideAsDouble(long a, int b) {
		return ((double) a) / ((double) b);
	}

	/**
	 * Reads little-endian 3-byte samples and keeps the top two bytes, written little-endian.
	 * length counts input bytes and should be a multiple of 3, and outBuf needs length / 3 * 2
	 * bytes. Example: bytes 34 12 80 form 0x801234; the shift gives 0x8012, and the short cast
	 * makes it -32750, written as 12 80.
	 */
	public static byte[] convert24To16(byte[] inBuf, byte[] outBuf, int length) {
		ByteBuffer bb = ByteBuffer.wrap(outBuf);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < length; i += 3) {
			int sample = ((inBuf[i] & 0xff) | ((inBuf[i + 1] & 0xff) << 8) | ((inBuf[i + 2] & 0xff) << 16)) >> 8;
			bb.putShort((short) sample);
		}

		return outBuf;
	}

	/**
	 * Locale.ROOT keeps '.' as the decimal mark. The pattern shows up to five decimals and drops
	 * trailing zeros, so 44100 gives "44.1 kHz" and 48000 gives "48 kHz".
	 */
	public static String formatSampleRate(int sampleRate) {
		Locale l = Locale.ROOT;
		NumberFormat numberFormat = NumberFormat.getInstance(l);

		if (numberFormat instanceof DecimalFormat) {
			((DecimalFormat) numberFormat).applyPattern("#.#####");
			return String.format(l, "%s kHz", numberFormat.format(((double) sampleRate) / 1000));
		}

		return String.format(l, "%.1f kHz", ((float) sampleRate / 1000));
	}

	/**
	 * Tags are written big-endian so their bytes read as ASCII, and numeric fields are
	 * little-endian as RIFF requires. chunk_size is the data length in bytes and sample_size is in
	 * bits. For 44100 Hz, 2 channels and 16 bits, the byte rate is 176400 and the block align is
	 * 4.
	 */
	public static byte[] createWavHeader(int sample_rate, int channels, int sample_size, long chunk_size) {
		int header_size = 44;
		ByteBuffer bb = ByteBuffer.allocate(header_size);
		bb.order(ByteOrder.BIG_ENDIAN);

		UnsignedBufferUtil.writeUnsignedInt(bb, 0x52494646L); // RIFF
		bb.order(ByteOrder.LITTLE_ENDIAN);
		UnsignedBufferUtil.writeUnsignedInt(bb, 36 + chunk_size); // file size
		bb.order(ByteOrder.BIG_ENDIAN);
		UnsignedBufferUtil.writeUnsignedInt(bb, 0x57415645L); // WAVE
		UnsignedBufferUtil.writeUnsignedInt(bb, 0x666D7420L); // fmt
		bb.order(ByteOrder.LITTLE_ENDIAN);
		UnsignedBufferUtil.writeUnsignedInt(bb, 16L); // format chunk size
		UnsignedBufferUtil.writeUnsignedShort(bb, 1); // PCM format
		UnsignedBufferUtil.writeUnsignedShort(bb, channels);
		UnsignedBufferUtil.writeUnsignedInt(bb, sample_rate);
		UnsignedBufferUtil.writeUnsignedInt(bb, sample_rate * channels * sample_size / 8); // average byte rate
		UnsignedBufferUtil.writeUnsignedShort(bb, ((channels * sample_size) / 8)); // block align
		UnsignedBufferUtil.writeUnsignedShort(bb, sample_size);

		bb.order(ByteOrder.BIG_ENDIAN);
		UnsignedBufferUtil.writeUnsignedInt(bb, 0x64617461L); // data
		bb.order(ByteOrder.LITTLE_ENDIAN);
		UnsignedBufferUtil.writeUnsignedInt(bb, chunk_size);

		return bb.array();
	}

	/**
	 * A plain product with no division by 8, so it is bytes per second only when sampleSize is
	 * given in bytes.
	 */
	public static int byteRate(int sampleRate, int channelCount, int sampleSize) {
		return sampleRate * channelCount * sampleSize;
	}

	/**
	 * Returns 33 strings: the bare type first, then 4 channel counts times 8 rates, with channel
	 * count in the outer loop.
	 */
	public static List<String> getPcmMimeTypes(int sampleSize) {
		int[] rates = new int[]{11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000};
		int[] channels = new int[]{1, 2, 6, 8};
		List<String> pcmMimeTypes = new ArrayList<String>();

		// broad PCM mime type
		pcmMimeTypes.add(String.format(Locale.ROOT, "audio/L%d", sampleSize));

		for (int channelCount : channels) {
			for (int rate : rates) {
				pcmMimeTypes.add(buildPcmMimeType(sampleSize, rate, channelCount));
			}
		}

		return pcmMimeTypes;
	}

	public static String buildPcmMimeType(int sampleSize, int samplingRate, int channelCount) {
		return String.format(Locale.ROOT, "audio/L%d;rate=%d;channels=%d", sampleSize, samplingRate, channelCount);
	}

	/**
	 * byteRate / 1000 is truncated first. So 176400 gives 176 per millisecond, and 100 ms yields
	 * 17600 rather than 17640.
	 */
	public static int msecToBytes(int msec, int byteRate) {
		return (msec * (byteRate / 1000));
	}
}
