package app.audio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The type and size of a picture, read from the first bytes of its file (JPEG, PNG, GIF, BMP,
 * WebP) without decoding it. Another kind of file throws IOException.
 */
public class EmbeddedPicture {

	private String mimeType;
	private int width;
	private int height;

	public EmbeddedPicture(byte[] data) throws IOException {
		this(new ByteArrayInputStream(data));
	}

	public EmbeddedPicture(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			read(new DataInputStream(in));
		}
	}

	/** Reads from the stream's start; the bytes read are gone from it. */
	public EmbeddedPicture(InputStream in) throws IOException {
		read(new DataInputStream(in));
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private void read(DataInputStream in) throws IOException {
		int b1 = in.readUnsignedByte();
		int b2 = in.readUnsignedByte();
		if (b1 == 0xFF && b2 == 0xD8) {
			readJpeg(in);
		} else if (b1 == 0x89 && b2 == 'P') {
			in.skipBytes(14); // rest of signature, IHDR length and type
			set("image/png", in.readInt(), in.readInt());
		} else if (b1 == 'G' && b2 == 'I') {
			in.skipBytes(4); // "F87a" / "F89a"
			set("image/gif", readLittleShort(in), readLittleShort(in));
		} else if (b1 == 'B' && b2 == 'M') {
			in.skipBytes(16);
			set("image/bmp", readLittleInt(in), Math.abs(readLittleInt(in)));
		} else if (b1 == 'R' && b2 == 'I') {
			readWebp(in);
		} else {
			throw new IOException("unsupported image type");
		}
	}

	private void readJpeg(DataInputStream in) throws IOException {
		while (true) {
			int marker = in.readUnsignedByte();
			if (marker != 0xFF)
				throw new IOException("bad JPEG marker");
			int type = in.readUnsignedByte();
			while (type == 0xFF)
				type = in.readUnsignedByte();
			int length = in.readUnsignedShort();
			// start of frame: every SOFn but DHT (C4), JPG (C8) and DAC (CC)
			if (type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC) {
				in.skipBytes(1); // sample precision
				int h = in.readUnsignedShort();
				set("image/jpeg", in.readUnsignedShort(), h);
				return;
			}
			in.skipBytes(length - 2);
		}
	}

	private void readWebp(DataInputStream in) throws IOException {
		in.skipBytes(6); // "FF", size
		byte[] tag = new byte[8];
		in.readFully(tag);
		String chunk = new String(tag, 4, 4, "US-ASCII");
		if (!new String(tag, 0, 4, "US-ASCII").equals("WEBP"))
			throw new IOException("unsupported image type");
		in.skipBytes(4); // chunk size
		if (chunk.equals("VP8 ")) {
			in.skipBytes(6); // frame tag and start code
			set("image/webp", readLittleShort(in) & 0x3FFF, readLittleShort(in) & 0x3FFF);
		} else if (chunk.equals("VP8L")) {
			in.skipBytes(1); // signature
			int bits = readLittleInt(in);
			set("image/webp", (bits & 0x3FFF) + 1, ((bits >> 14) & 0x3FFF) + 1);
		} else if (chunk.equals("VP8X")) {
			in.skipBytes(4); // flags
			set("image/webp", readLittle24(in) + 1, readLittle24(in) + 1);
		} else {
			throw new IOException("unsupported WebP chunk " + chunk);
		}
	}

	private void set(String mimeType, int width, int height) {
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
	}

	private static int readLittleShort(DataInputStream in) throws IOException {
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	private static int readLittle24(DataInputStream in) throws IOException {
		return readLittleShort(in) | (in.readUnsignedByte() << 16);
	}

	private static int readLittleInt(DataInputStream in) throws IOException {
		return readLittleShort(in) | (readLittleShort(in) << 16);
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%s %dx%d", mimeType, width, height);
	}
}
