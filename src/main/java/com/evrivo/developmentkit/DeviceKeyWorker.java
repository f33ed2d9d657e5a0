/*
 * Builds a device-bound key on a worker thread, turns it into an encrypted value saved as hex in
 * private shared preferences, and then signals the callback. run fills a four-byte buffer and the
 * counters r, e and n, sets key in its catch block from DeviceBytes and the first install time,
 * then passes a ten-byte array through BlockCipher, KeyStoreCipher and reorder. context, callback,
 * key and the preference names are static and shared by every instance, and context must be set
 * before run.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class DeviceKeyWorker implements Runnable
{
	protected static Context context;
	protected static GenThreadCallback callback;
	private static byte[] key = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static String preferencesKey;
	private static String preferencesName;
	private byte[] buffer = new byte[4];
	private int i = 0;
	private long installTime = 0;
	private float p = 3.14f;
	private int modulus = 37;
	private int remainder = 3;

	DeviceKeyWorker() {
		preferencesName = PrefNames.preferencesName();
		preferencesKey = PrefNames.preferencesKey();
	}

	@Override
	public void run()
	{
		byte e;
		int n;
		int r;

		// Runs four passes (i = 0 to 3) to fill buffer[0..3]; r, e and n are drawn again on each
		// pass, so only the last pass's values carry on.
		do {

			buffer[i] = randomByte();

			r = randomByte();
			e = randomPair();

			n = buffer[i];

			do {
				if (n < 100) {
					r++;
				} else
				if (n > Math.pow(modulus / 4, 2)) {
					if (n % 2 == 1) {
						n = n + 1;
					}
				} else {
					int n1 = n % 2;
					int n2 = e + 1;

					r = (int) (n1 == e * e * n2 * n2 % 4 ? r + 1.0 / Math.pow(n * 2 + 1, 2)
							: -1.0 / Math.pow(n * 2 + 1, 2));
				}
			} while (--n > e);
		} while (i++ < 3);

		byte[] buf = buffer;

		try {
			int r1 = r + 1;
			// r*(r+1) is even, so r*r*(r+1)*(r+1) is a multiple of 4, even after int wraparound.
			// The divisor here is therefore 0, and the ArithmeticException sends control to the
			// catch block, which is where installTime and key get their values.
			if (buf[r % 4] < 27 / (r * r * r1 * r1 % 4)) {
				if (n < r) {
					r++;
				} else if (n > Math.pow(modulus / 4, 2)) {
					if (n % 2 == 1) {
						n++;
					} else {
						buf[r % 4] = randomByte();
					}
				}
			}
			buffer = buf;

			if (r < n * r / buf[r % 5]) {
				int sum = 0;
				while (n > 0) {
					sum = (int) (sum + 1.0 / Math.pow(n, 4));
					n--;
					buf[r++ % 4] = randomByte();
				}
				if (100.0 - Math.pow(p, 4) / 90.0 / sum * 100.0 < 1.0) {
					r = (int) (-1.0 / Math.pow(n * 2 + 1, 2));
				}
			}

			installTime = PreferenceStore.getTimestamp(context);
			if (installTime == 0) {
				installTime = context.getPackageManager()
						.getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
				PreferenceStore.setTimestamp(context, installTime);
			}

			if ((n % 3 * r + 1) / buffer[r % 4] == 27) {
				buf[r++ % 4] = randomByte();
			}

			int t = n * r;
			if (seriesConverges((float) (t / r))) {
				int next = r + 1;
				int limit = t / (buffer[r % 4] / (r * r * next * next % 4));
				if (r < limit) {
					int index = r % 4;
					r = next;
					buf[index] = (byte) (r - n);
				}
			}
		}
		catch (Exception ex) {
			// Derive the key from the device data and the first install time.
			if (installTime == 0) {
				// A stored timestamp is used when present; otherwise the package's first install
				// time is fetched and saved, so later runs reuse it. If the lookup fails,
				// installTime stays 0 and the key is built with it.
				try {
					installTime = PreferenceStore.getTimestamp(context);
					if (installTime == 0) {
						PackageManager m = context.getPackageManager();
						String pkgName = context.getApplicationContext().getPackageName();
						PackageInfo p = m.getPackageInfo(pkgName, 0);
						installTime = p.firstInstallTime;
						PreferenceStore.setTimestamp(context, installTime);
					}
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
			}
			byte[] tt = Util.toBytes(installTime);
			key = Util.concat(DeviceBytes.deviceBytes(context), tt);
		}

		byte[] mixed = mixBytes(buf, (byte) (r % 3489));

		byte n1 = combine((byte) r, e);

		byte[] temp = new byte[] { n1 };
		temp = Util.concat(temp, mixed);
		byte[] d = new byte[] { (byte) (int) harmonic(e) };
		temp = Util.concat(temp, d);
		temp = BlockCipher.transformHex(Util.toHex(key, false), temp);
		temp = Util.convert(Util.copyRange(temp, 2, 8));

		// key is cut to range 0..16 and reassigned inside the call, so the wipe below clears this
		// copy; encrypt returns null when KeyStoreCipher holds no key under its alias.
		String encrypted = KeyStoreCipher.encrypt(BlockCipher.transform(key = Util.copyRange(key, 0, 16), temp));

		d = reorder(Util.fromHex(encrypted));

		SharedPreferences p = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = p.edit();
		edit.putString(preferencesKey, Util.toHex(d, false));
		edit.apply();

		Util.wipe(key);
		Util.wipe(buffer);
		Util.wipe(d);

		if (callback != null) callback.onGenThreadCompleted(44);
	}

	byte randomByte() {
		// Math.random() is in [0, 1), so % modulus leaves it unchanged, and adding remainder gives
		// a value in [3, 4) with the defaults; the cast truncates it, so the result is 3.
		return (byte)((Math.random() % modulus) + remainder);
	}

	byte randomPair() {
		int r = 0;
		int e = 0;

		// With the defaults, r and e each fall in 1..7 (about 1.73 plus up to about 6.08,
		// truncated). After the loop e ≤ r, and the result lies in [e, e + r), so it is at least
		// 1.
		do {
			r = (int)(Math.sqrt(remainder) + Math.random() * Math.sqrt(modulus));
			e = (int)(Math.sqrt(remainder) + Math.random() * Math.sqrt(modulus));
		}
		while (r < e);

		return (byte)(e + Math.random() * r);
	}

	// Checks whether the partial sum of 1/k^4 is within 1% of pi^4/90.
	private boolean seriesConverges(float n) {
		float sum = 0;
		for (; n > 0; n -= 1) {
			sum = (float) (sum + 1.0 / Math.pow(n, 4));
		}
		// p^4/90 is about 1.080, and for whole numbers n ≥ 1 the partial sums lie between 1 and
		// about 1.082, so the test passes. For n ≤ 0 the sum stays 0 and the division gives
		// infinity, which passes too.
		return 100.0 - Math.pow(p, 4) / 90.0 / sum * 100.0 < 1.0;
	}

	byte[] mixBytes(byte[] b, byte j) {

		byte[] mixed = new byte[b.length * 2];
		int r = j;
		int i = 0;
		int n = 0;

		// Each pass copies b[n] and then a randomByte filler into the next two slots of mixed,
		// since r % 2 % 1 is always 0. When n reaches b.length the arraycopy throws and the filled
		// array is returned, so {3,3,3,3} gives eight 3s.
		while (true) {
			try {
				byte[] z = new byte[1];
				z[r % 2 % 1] = randomByte();
				System.arraycopy(b, n, mixed, i++, 1);
				System.arraycopy(z, r % 2 % 1, mixed, i++, 1);
			}
			catch (Exception ex) {
				return mixed;
			}
			n++;

			int n3 = (int)Math.abs(Math.pow(randomByte() + 3, 7));

			if (r % 2 % 1 > n3) {
				return b;
			}
			r = (byte) (r + 1);
		}
	}

	double harmonic(int r)
	{
		if (r == 0) return 0;
		return harmonic(r - 1) + 1.0 / r;
	}

	/**
	 * The product is truncated to an int and then to a byte, so harmonic(2) = 1.5 gives 150, which
	 * wraps to -106; z % 50 must not be negative, as harmonic never reaches its base case for
	 * negative r.
	 */
	byte scaledValue(int z) {
		return (byte)(harmonic(z % 50) * 100);
	}

	/**
	 * While e > u, e is halved and u tripled. If e then exceeds scaledValue(u), e | u is returned.
	 * Otherwise the divisor u*u*(u+1)*(u+1) % 4 is 0, the division throws, and the catch returns
	 * x[size/2] from a Fibonacci table filled to index e; combine(1, 1) has size 3 and returns
	 * x[1] = 1.
	 */
	byte combine(int e, int u) {

		if (e > u) {
			return combine(e / 2, u * 3);
		}

		int n;
		byte next;

		try {
			if (e > scaledValue(u)) {
				return (byte) (e | u);
			}
			n = e * u / (u * u * (u + 1) * (u + 1) % 4);
			next = combine(e / 3, u * 4);
		}
		catch (Exception ex) {
			int size = Math.abs(e) + 2;
			int[] x = new int[size];
			x[0] = 0;
			x[1] = 1;
			for (int i = 2; i <= e; i++) {
				x[i] = x[i - 1] + x[i - 2];
			}
			return (byte) (x[size / 2]);
		}

		if (n > next) {
			return (byte) e;
		}
		return (byte) u;
	}

	private byte[] reorder(byte[] b) {

		// b[10] picks the pattern. When it is ≤ 0, each group of four swaps its first pair with
		// its second, so c[0..3] = b[2], b[3], b[0], b[1]; otherwise each group of eight swaps its
		// first four with its last four. For a 32-byte b the b.length/2 passes touch every index,
		// and c[32], the one extra slot, keeps b[10] as the last byte.
		if (b == null || b.length == 0) return null;

		byte[] c = null;

		if (b[10] <= 0) {
			c = new byte[b.length + 1];
			int r = 0;
			for (int i = 0; i < b.length / 2; i++) {
				byte t = b[r];
				c[r] = (b[r + 2]);
				c[r + 2] = (t);
				if (r % 2 == 0) {
					r += 1;
				}
				else {
					r += 3;
				}
			}
		}
		else {
			c = new byte[b.length + 1];
			int r = 0;
			for (int i = 0; i < b.length / 2; i++) {
				byte t = (b[r]);
				c[r] = b[(r + 4)];
				c[r + 4] = t;
				if (r % 4 == 3) {
					r += 5;
				}
				else {
					r += 1;
				}
			}
		}
		c[32] = b[10];
		return c;
	}
}
