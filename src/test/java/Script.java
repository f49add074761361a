/*
 * Builds script bytecode in a growing buffer through chained calls. pack lays several scripts out
 * as one file: a count, a table of three-byte offsets, then each script behind a three-byte
 * length. here gives the current size, which tests keep as an address and later fill in with
 * patch.
 */
import java.io.ByteArrayOutputStream;

/** Assembles script bytes, and the /allscripts1.bin that holds them, for tests. */
final class Script {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Script op(int... bytes) {
		for (int b : bytes)
			out.write(b);
		return this;
	}

	Script op(byte[] bytes) {
		out.write(bytes, 0, bytes.length);
		return this;
	}

	/** Writes a 16-bit value at an earlier place, e.g. the address of a part assembled later. */
	Script patch(int at, int value) {
		// The whole buffer is copied, two bytes are changed low byte first, and the copy is
		// written back, so at + 1 must already have been written.
		byte[] b = bytes();
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
		out.reset();
		out.write(b, 0, b.length);
		return this;
	}

	Script ext(int code, int... bytes) {
		// Writes 0x3F, then the code, then the argument bytes.
		return op(0x3F, code).op(bytes);
	}

	Script s16(int... values) {
		for (int v : values)
			op(v & 0xFF, v >> 8 & 0xFF);
		return this;
	}

	Script s32(int v) {
		// Four bytes, lowest first.
		return s16(v & 0xFFFF, v >>> 16);
	}

	Script str(String s) {
		for (char c : s.toCharArray())
			op(c);
		// ByteArrayOutputStream.write keeps only the low 8 bits of each char, and a zero byte ends
		// the string.
		return op(0);
	}

	int here() {
		return out.size();
	}

	byte[] bytes() {
		return out.toByteArray();
	}

	static byte[] pack(Script... scripts) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The count is one byte, so it wraps above 255 scripts.
		file.write(scripts.length);
		file.write(0);
		// Offsets count from after the two leading bytes: with one script the offset is 3, and its
		// data begins at file byte 5.
		int offset = scripts.length * 3;
		for (Script s : scripts) {
			file.write(offset);
			file.write(offset >> 8);
			file.write(offset >> 16);
			// Each entry moves on by its three-byte length prefix plus the script bytes.
			offset += 3 + s.here();
		}
		for (Script s : scripts) {
			// The length takes two bytes plus a zero third byte.
			file.write(s.here());
			file.write(s.here() >> 8);
			file.write(0);
			file.write(s.bytes(), 0, s.here());
		}
		return file.toByteArray();
	}
}
