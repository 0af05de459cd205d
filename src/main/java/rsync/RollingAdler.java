package rsync;

/**
 * Adler-32 style checksum over a window of bytes that can be rolled one byte at a time.
 * update() sets the window; roll() drops the oldest byte of the window and adds a new one.
 */
public class RollingAdler {
	private static final int MOD = 65521;
	private int a = 1, b = 0;
	private byte[] window = new byte[0];
	private int oldest = 0;

	public void reset() {
		a = 1;
		b = 0;
		window = new byte[0];
		oldest = 0;
	}

	public void update(byte[] data, int offset, int length) {
		reset();
		window = new byte[length];
		System.arraycopy(data, offset, window, 0, length);
		for (int i = 0; i < length; i++) {
			a = (a + (window[i] & 0xff)) % MOD;
			b = (b + a) % MOD;
		}
	}

	public void roll(byte in) {
		int n = window.length;
		if (n == 0) {
			return;
		}
		int out = window[oldest] & 0xff;
		window[oldest] = in;
		oldest = (oldest + 1) % n;
		a = ((a - out + (in & 0xff)) % MOD + MOD) % MOD;
		b = (int) (((b - (long) n * out + a - 1) % MOD + MOD) % MOD);
	}

	public int getValue() {
		return (b << 16) | a;
	}
}
