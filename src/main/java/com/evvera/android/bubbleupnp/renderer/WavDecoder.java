/*
 * Parses the RIFF/WAVE header of a stream to learn channel count, sample rate, sample width and
 * duration, leaving the stream at the first sample byte for decode. open checks the 12-byte RIFF
 * header, then findChunk scans for "fmt " and then "data". bytesRead counts every header byte
 * consumed, including skipped chunks, and seek uses it as the offset of the first sample.
 */
package com.evvera.android.bubbleupnp.renderer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.UnsignedBufferUtil;

public class WavDecoder extends AbstractAudioDecoder {
	private final static Logger log = Logger.getLogger(WavDecoder.class.getName());

	private static class WavChunk {
		public int  id;
		public long size;
	}

	private int   bytesRead;

	public WavDecoder(String url) {
		super(url);

	}

	private WavChunk findChunk(DataInputStream dis, int id) throws IOException {
		WavChunk chunk = new WavChunk();
		ByteBuffer bb = ByteBuffer.allocate(8);
		for (;;) {
			((Buffer) bb).position(0);
			readFully(dis, bb);
			bb.order(ByteOrder.BIG_ENDIAN);
			chunk.id = bb.getInt();
			bb.order(ByteOrder.LITTLE_ENDIAN);
			chunk.size = UnsignedBufferUtil.readUnsignedInt(bb);
			if (chunk.id == id) {
				break;
			}
			// A non-matching chunk is skipped whole, so "fmt " must precede "data": a data chunk
			// met first is skipped during the fmt search, and the data search then runs to EOF.
			skipFully(dis, chunk.size);
            bytesRead += chunk.size;
		}
		return chunk;
	}

	private void skipFully(DataInputStream dis, long n) throws IOException {
		while (n > 0) {
			long skipped = dis.skip(n);
			// skip may return 0 before the end, so one byte is read to tell end of stream from a
			// stall while still making progress.
			if (skipped <= 0) {
				if (dis.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
	 * Duration is data size over getByteRate(); a data chunk ten times getByteRate() gives
	 * 10 s.
	 */
	private void readDataChunk(WavChunk dataChunk, DataInputStream dis) throws IOException {
		// a data chunk length near the 32-bit maximum is treated as unknown length
		 if (dataChunk.size > 4294967195L) {
			 duration = 0;
			 log.info("found max data chunklen, forcing duration to 0");
		 }
		 else {
			 duration =(((float)dataChunk.size)/getByteRate());
		 }
	}

	private void readFormatChunk(WavChunk fmtChunk, DataInputStream dis) throws IOException {
		final int fmtFieldsSize = 16;
		if (fmtChunk.size < fmtFieldsSize) {
			throw new IOException(String.format(Locale.ROOT, "Bad WAV file: invalid fmt chunk size: %d", fmtChunk.size));
		}
		ByteBuffer bb = ByteBuffer.allocate(fmtFieldsSize);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		readFully(dis, bb);
		// Extra bytes past the 16 standard fields, such as 2 in an 18-byte fmt chunk, are skipped
		// and counted so bytesRead still equals the header length.
		long remaining = fmtChunk.size - fmtFieldsSize;
		if (remaining > 0) {
			skipFully(dis, remaining);
			bytesRead += remaining;
		}

		int audioFormat = bb.getShort();
		if (audioFormat != 1) {
			throw new IOException(String.format(Locale.ROOT, "Unsupported AudioFormat: %d", audioFormat));
		}

		channels = bb.getShort();
		if (channels <= 0) {
			throw new IOException(String.format(Locale.ROOT, "Bad WAV file: invalid channel count: %d", channels));
		}

		sampleRate = bb.getInt();
		if (sampleRate <= 0) {
			throw new IOException(String.format(Locale.ROOT, "Bad WAV file: invalid sample rate: %d", sampleRate));
		}

		bb.getInt();
		bb.getShort();

		// Integer division: 16 bits gives 2 bytes, and anything under 8 gives 0 and is rejected.
		bytesPerSample = bb.getShort() / 8;
		if (bytesPerSample <= 0) {
			throw new IOException(String.format(Locale.ROOT, "Bad WAV file: invalid bytes per sample: %d", bytesPerSample));
		}
	}

	private void readFully(DataInputStream dis, ByteBuffer bb) throws IOException {
		dis.readFully(bb.array());
		bytesRead += bb.capacity();
	}

	@Override
	public void open() throws DecoderException {
		super.open();

		try {
			DataInputStream dis = new DataInputStream(getStream());

			ByteBuffer bb = ByteBuffer.allocate(12);
			readFully(dis, bb);

			bb.order(ByteOrder.BIG_ENDIAN);
			if (bb.getInt() != 0x52494646 /* RIFF */) {
				throw new IOException("Not a WAV file (bad ChunkId");
			}

			bb.getInt();
			if (bb.getInt() != 0x57415645 /* WAVE */) {
				throw new IOException("Not a WAV file (bad Format)");
			}

			readFormatChunk(findChunk(dis, 0x666d7420 /* "fmt " */), dis);
			// For a minimal header bytesRead is now 12 + 8 + 16 + 8 = 44.
			readDataChunk(findChunk(dis, 0x64617461 /* data */), dis);
		} catch (Exception e) {
			// Every failure, including the IOExceptions raised for bad headers, goes to
			// handleError.
			handleError(e);
			return;
		}
	}

	@Override
	public int decode(byte[] buffer) throws IOException {
		return readAligned(buffer);
	}

	@Override
	public int seek(int seconds) throws DecoderException {
		startOffset = getByteOffset(seconds);

		super.open();

		return seconds;
	}

	protected long getByteOffset(int seconds) {
		// Example: 44100 Hz, 2 channels, 2 bytes per sample, 10 s and a 44-byte header give 44 +
		// 10*44100*2*2 = 1,764,044; the cast makes the product long.
		return bytesRead + ((long) seconds * sampleRate * channels * bytesPerSample);
	}
}
