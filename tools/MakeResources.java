import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/*
 * Writes the blank placeholder resources into src/main/resources (run from the project root:
 * java tools/MakeResources.java):
 * - one-colour 8-bit palette PNGs (32-entry palette, every pixel index 1, no tRNS)
 * - one-colour 8-bit BMP textures (40-byte info header, 256 colours, every pixel index 1)
 * - the sprite animations 150, 194, 196 and 197 (.sex layout, shipped without the extension:
 *   AnimatedSprite falls back to the untyped name, which every class loader finds)
 * - the course table 159 and the flat terrains 160 to 177
 * - short silent 8 kHz mono 8-bit WAVs
 * The texts (resource 5) are kept by hand in src/main/resources/5.
 */
public class MakeResources {
	static final String DIR = "src/main/resources/";

	// par of each hole
	static final int[] PARS = { 4, 4, 3, 5, 4, 3, 4, 5, 4, 4, 3, 4, 5, 4, 4, 3, 5, 4 };

	public static void main(String[] args) throws IOException {
		// splash pictures, editor background and status bars
		png(0, 176, 220, 0x2a6e2a);
		png(2, 176, 220, 0x1e4a1e);
		png(229, 176, 220, 0x203040);
		png(64, 176, 64, 0x203040);
		png(65, 176, 64, 0x203040);
		// menu and list icons; 11 and 12 mark an option off and on
		for (int id = 6; id <= 10; id++) {
			png(id, 16, 16, 0x3ca03c);
		}
		png(11, 16, 16, 0x808080);
		png(12, 16, 16, 0x20c020);
		png(80, 16, 16, 0x40c040);
		png(81, 16, 16, 0xc0c040);
		png(82, 16, 16, 0xc04040);
		for (int id = 84; id <= 88; id++) {
			png(id, 16, 16, 0x3ca03c);
		}
		// club icons, aim marker, wind arrows, spark and key pad
		for (int id = 102; id <= 105; id++) {
			png(id, 20, 20, 0xc0c0c0);
		}
		png(112, 7, 7, 0xff2020);
		for (int id = 129; id <= 136; id++) {
			png(id, 16, 16, 0xffffff);
		}
		png(239, 16, 16, 0xffff80);
		for (int id = 240; id <= 244; id++) {
			png(id, 16, 16, 0xc0c0c0);
		}
		// recoloured pictures: editor golfer (96, 144) and golfer frame sheets (98, 99, 146, 147)
		png(96, 32, 48, 0xe0e0e0);
		png(144, 32, 48, 0xe0e0e0);
		png(98, 32, 40, 0xe0e0e0);
		png(99, 32, 40, 0xe0e0e0);
		png(146, 32, 40, 0xe0e0e0);
		png(147, 32, 40, 0xe0e0e0);

		// textures
		bmp(32, 128, 0x6699cc);
		bmp(33, 128, 0x3c8c3c);
		bmp(34, 16, 0x2e6b2e);
		for (int id = 35; id <= 40; id++) {
			bmp(id, 32, 0x2f7f2f);
		}
		for (int id = 41; id <= 43; id++) {
			bmp(id, 64, 0x6b4a2b);
		}
		for (int id = 44; id <= 46; id++) {
			bmp(id, 32, 0x1f5f1f);
		}
		bmp(47, 32, 0xcc2020);
		bmp(48, 32, 0xffffff);
		bmp(97, 64, 0xe0e0e0);
		bmp(145, 64, 0xe0e0e0);

		// swing meter: the 7x7 marker moves 3 pixels a step, sequence 1 mirrors sequence 0 and
		// passes its step 22 at the centre
		Buf out = sexHeader(112, 7, 7, 2);
		out.writeBoolean(false);
		out.writeByte(30);
		for (int s = 0; s < 30; s++) {
			step(out, 3 * (s - 7) - 3, -3, 100);
		}
		out.writeBoolean(false);
		out.writeByte(45);
		for (int s = 0; s < 45; s++) {
			step(out, 3 * (29 - s - 7) - 3, -3, 100);
		}
		write("150", out.bytes());
		// ball in hole: four steps of the marker
		out = sexHeader(112, 7, 7, 1);
		out.writeBoolean(false);
		out.writeByte(4);
		for (int s = 0; s < 4; s++) {
			step(out, -3, -3, 250);
		}
		write("197", out.bytes());
		// swing (196) and putt (194): eight steps on image entry 0
		golfer(196, 98);
		golfer(194, 99);

		course();

		for (int id : new int[] { 178, 179, 180, 182, 183, 184, 185, 187 }) {
			wav(id);
		}
	}

	static void golfer(int id, int image) throws IOException {
		Buf out = sexHeader(image, 32, 40, 1);
		out.writeBoolean(false);
		out.writeByte(8);
		for (int s = 0; s < 8; s++) {
			step(out, 0, 0, 100);
		}
		write("" + id, out.bytes());
	}

	// ignored int, tag 0x1000, not custom, no shared palette, one image entry, sequence count
	static Buf sexHeader(int image, int w, int h, int sequences) throws IOException {
		Buf out = new Buf();
		out.writeInt(0);
		out.writeShort(0x1000);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeByte(1);
		out.writeByte(image);
		out.writeByte(w);
		out.writeByte(h);
		out.writeByte(sequences);
		return out;
	}

	// image entry 0, frame 0, offset, duration, no flips
	static void step(DataOutputStream out, int x, int y, int ms) throws IOException {
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(ms);
		out.writeBoolean(false);
		out.writeBoolean(false);
	}

	/*
	 * 159: per hole tee column, tee row, par, columns, rows. 160 + hole: 12 columns, flat ground,
	 * rough around a fairway, a 5x5 green with the cup cell in its middle, two trees and two
	 * bushes in the rough. Par 3, 4 and 5 put the cup about 7.5, 15.5 and 21.5 cells (20 m each)
 * from the tee.
	 */
	static void course() throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int h = 0; h < 18; h++) {
			int par = PARS[h];
			int cupRow = par == 3 ? 9 : par == 4 ? 17 : 23;
			int cupCol = h % 2 == 0 ? 5 : 7;
			int teeCol = 12 - cupCol;
			int cols = 12, rows = cupRow + 5;
			table.write(new byte[] { (byte) teeCol, 2, (byte) par, (byte) cols, (byte) rows });

			byte[] t = new byte[2 + 2 * cols * rows];
			t[0] = (byte) cols;
			t[1] = (byte) rows;
			for (int z = 0; z < rows; z++) {
				for (int x = 0; x < cols; x++) {
					int type = 1;
					if (x >= 2 && x <= 8 && z >= 1 && z <= rows - 3) {
						type = 6;
					}
					if (Math.abs(x - cupCol) <= 2 && Math.abs(z - cupRow) <= 2) {
						type = x == cupCol && z == cupRow ? 23 : 11;
					}
					int object = 0;
					if (x == 1 && z == rows / 3) {
						object = 1 + h % 3;
					} else if (x == 10 && z == rows / 2) {
						object = 1 + (h + 1) % 3;
					} else if (x == 1 && z == 2 * rows / 3) {
						object = 4 + h % 3;
					} else if (x == 10 && z == rows - 4) {
						object = 4 + (h + 2) % 3;
					}
					t[2 + 2 * (z * cols + x)] = (byte) type;
					t[3 + 2 * (z * cols + x)] = (byte) object;
				}
			}
			write(String.valueOf(160 + h), t);
		}
		write("159", table.toByteArray());
	}

	static void png(int id, int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(1);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		byte[] plte = new byte[32 * 3];
		plte[3] = (byte) (rgb >> 16);
		plte[4] = (byte) (rgb >> 8);
		plte[5] = (byte) rgb;

		Buf out = new Buf();
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		Buf ihdr = new Buf();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.bytes());
		chunk(out, "PLTE", plte);
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		write(id + ".png", out.bytes());
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	// square, bottom-up rows (no padding: sizes are multiples of 4)
	static void bmp(int id, int size, int rgb) throws IOException {
		int pixels = size * size;
		int offset = 14 + 40 + 256 * 4;
		byte[] b = new byte[offset + pixels];
		b[0] = 'B';
		b[1] = 'M';
		le(b, 2, b.length);
		le(b, 10, offset);
		le(b, 14, 40);
		le(b, 18, size);
		le(b, 22, size);
		b[26] = 1;
		b[28] = 8;
		le(b, 34, pixels);
		le(b, 38, 2835);
		le(b, 42, 2835);
		le(b, 46, 256);
		// palette entry 1 (blue, green, red, 0)
		b[58] = (byte) rgb;
		b[59] = (byte) (rgb >> 8);
		b[60] = (byte) (rgb >> 16);
		for (int i = offset; i < b.length; i++) {
			b[i] = 1;
		}
		write(id + ".bmp", b);
	}

	// 10 ms of silence
	static void wav(int id) throws IOException {
		byte[] b = new byte[44 + 80];
		System.arraycopy("RIFF".getBytes("US-ASCII"), 0, b, 0, 4);
		le(b, 4, b.length - 8);
		System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, b, 8, 8);
		le(b, 16, 16);
		b[20] = 1;
		b[22] = 1;
		le(b, 24, 8000);
		le(b, 28, 8000);
		b[32] = 1;
		b[34] = 8;
		System.arraycopy("data".getBytes("US-ASCII"), 0, b, 36, 4);
		le(b, 40, 80);
		for (int i = 44; i < b.length; i++) {
			b[i] = (byte) 0x80;
		}
		write(id + ".wav", b);
	}

	static void le(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	// a data stream into memory
	static class Buf extends DataOutputStream {
		Buf() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(DIR + name);
		f.write(data);
		f.close();
	}
}
