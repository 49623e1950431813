/*
 * Terminal stand-in, its security module: key groups (a master key and the PIN, MAC and track
 * keys under it), the master KEK, a DUKPT key and public-key injection, and the PIN blocks, MACs
 * and track encryption computed with them by javax.crypto (DES, 3DES, RSA) and Bouncy Castle
 * (SM4). Part of the plain stand-in for the device; see Terminal.
 */
package terminal;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static terminal.Terminal.OK;

public class Security implements Terminal.Module {
	static final int GROUPS = 50;
	// key slots of a group
	public static final int MASTER = 0, PIN = 1, MAC = 2, TRACK = 3;
	// statuses
	static final int INVALID_KEY_TYPE = 0x0A01, INVALID_GROUP = 0x0A02, INVALID_WORK_KEY_TYPE = 0x0A03,
			INVALID_KEY_LENGTH = 0x0A04, KEY_NOT_EXIST = 0x0A07, CURRENT_NOT_SET = 0x0A08,
			RSA_MODULUS_LENGTH = 0x0A0A, RSA_FAIL = 0x0A0B, CHECK_VALUE_ERR = 0x0A0C;

	private final Terminal t;
	private byte[][][] groups = new byte[GROUPS + 1][4][];
	private int current;
	private byte[] kek, dukptKey, dukptKsn, transportKey;
	private int dukptGroup, injections, crls;

	Security(Terminal t) {
		this.t = t;
	}

	@Override
	public boolean handle(Terminal.Req r) {
		switch (r.type << 8 | r.id) {
		case 0x0A01: // clear all groups
			groups = new byte[GROUPS + 1][4][];
			current = 0;
			t.reply(r, OK, null);
			return true;
		case 0x0A02: { // clear a group
			int status = checkGroup(r.u8(), r.u8());
			if (status == OK) {
				groups[r.data[1]] = new byte[4][];
			}
			t.reply(r, status, null);
			return true;
		}
		case 0x0A03: // master key
		case 0x0A04: { // work key, encrypted under the master key
			int status = checkGroup(r.u8(), r.u8());
			int slot = r.id == 0x03 ? MASTER : r.u8();
			byte[] key = r.lv();
			byte[] check = checkData(r);
			if (status == OK && r.id == 0x04 && (slot < PIN || slot > TRACK)) {
				status = INVALID_WORK_KEY_TYPE;
			} else if (status == OK && key.length != 8 && key.length != 16) {
				status = INVALID_KEY_LENGTH;
			} else if (status == OK && slot != MASTER) {
				byte[] master = groups[r.data[1]][MASTER];
				key = master == null ? null : des(master, key, false);
				status = key == null ? KEY_NOT_EXIST : OK;
			}
			if (status == OK && !startsWith(des(key, new byte[8], true), check)) {
				status = CHECK_VALUE_ERR;
			}
			if (status == OK) {
				if (slot == MASTER) {
					groups[r.data[1]] = new byte[4][];
				}
				groups[r.data[1]][slot] = key;
			}
			t.reply(r, status, null);
			return true;
		}
		case 0x0A05: { // set the current group
			int status = checkGroup(r.u8(), r.u8());
			if (status == OK) {
				current = r.data[1];
			}
			t.reply(r, status, null);
			return true;
		}
		case 0x0A06: // get the current group
			t.reply(r, current == 0 ? CURRENT_NOT_SET : OK, current == 0 ? null : new byte[] { 0, (byte) current });
			return true;
		case 0x0A07: { // group status: bit 0 master, 1 PIN, 2 MAC, 3 track key
			int status = checkGroup(r.u8(), r.u8());
			int bits = 0;
			for (int slot = MASTER; status == OK && slot <= TRACK; slot++) {
				bits |= groups[r.data[1]][slot] != null ? 1 << slot : 0;
			}
			t.reply(r, status, status == OK ? new byte[] { (byte) bits } : null);
			return true;
		}
		case 0x0A08: // key injection: the count of injections, 4 BCD bytes
			t.reply(r, OK, bcd4(++injections));
			return true;
		case 0x0A09: // CRL injection: the count of CRLs published
			t.reply(r, OK, bcd4(++crls));
			return true;
		case 0x0A0A: { // DUKPT: the IPEK and its KSN, each checked when check data is given
			int gid = r.u8();
			byte[] ipek = r.lv();
			byte[] check = r.lv();
			byte[] value = check.length > 0 ? r.bytes(4) : null;
			byte[] ksn = r.lv();
			byte[] ksnCheck = r.lv();
			byte[] ksnValue = ksnCheck.length > 0 ? r.bytes(4) : null;
			int status = checkGroup(0, gid);
			if (status == OK && ipek.length != 8 && ipek.length != 16) {
				status = INVALID_KEY_LENGTH;
			} else if (status == OK && ((value != null && !startsWith(des(ipek, check, true), value))
					|| (ksnValue != null && !startsWith(des(ipek, ksnCheck, true), ksnValue)))) {
				status = CHECK_VALUE_ERR;
			}
			if (status == OK) {
				dukptGroup = gid;
				dukptKey = ipek;
				dukptKsn = ksn;
			}
			t.reply(r, status, null);
			return true;
		}
		case 0x0A0B: { // KSN of the DUKPT key, then its group
			byte[] ksn = dukptKsn == null ? null : Arrays.copyOf(dukptKsn, dukptKsn.length + 1);
			if (ksn != null) {
				ksn[ksn.length - 1] = (byte) dukptGroup;
			}
			t.reply(r, ksn == null ? KEY_NOT_EXIST : OK, ksn);
			return true;
		}
		case 0x0A0C: { // a random key, encrypted under the RSA public key given
			byte[] modulus = r.lv();
			byte[] exponent = r.lv();
			if (modulus.length < 64 || modulus[0] == 0) {
				t.reply(r, RSA_MODULUS_LENGTH, null);
				return true;
			}
			transportKey = new byte[16];
			Terminal.RANDOM.nextBytes(transportKey);
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
						new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent))));
				t.reply(r, OK, c.doFinal(transportKey));
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				t.reply(r, RSA_FAIL, null);
			}
			return true;
		}
		case 0x0B01: // PED initialisation clears every key
			groups = new byte[GROUPS + 1][4][];
			current = 0;
			kek = null;
			dukptKey = null;
			dukptKsn = null;
			t.reply(r, OK, null);
			return true;
		case 0x0B02: { // master KEK
			byte[] key = r.lv();
			byte[] check = r.lv();
			if (key.length != 8 && key.length != 16 && key.length != 24) {
				t.reply(r, 0x0B02, null);
			} else if (!startsWith(des(key, new byte[8], true), check)) {
				t.reply(r, 0x0B01, null);
			} else {
				kek = key;
				t.reply(r, OK, null);
			}
			return true;
		}
		case 0x0501: { // PIN block under the PIN key
			r.u8();
			String pin = new String(r.lv());
			String pan = new String(r.lv());
			replyPinBlock(r, workKey(PIN), pin, pan);
			return true;
		}
		case 0x0502: { // PIN entry, or a PIN given with a random key; PIN blocks are 3DES whatever the algorithm
			r.u8();
			r.bytes(5);
			String pan = new String(r.lv());
			byte[] param = r.lv();
			String pin = null;
			byte[] key = param;
			// [random length][random][PIN length][PIN digits] carries the PIN; else param is the key
			int n1 = param.length > 1 ? param[0] & 0xFF : -1;
			if (n1 >= 0 && n1 + 2 <= param.length && n1 + 2 + (param[n1 + 1] & 0xFF) == param.length
					&& new String(param, n1 + 2, param.length - n1 - 2).matches("\\d*")) {
				key = Arrays.copyOfRange(param, 1, 1 + n1);
				pin = new String(param, n1 + 2, param.length - n1 - 2);
			}
			if (key.length == 0) {
				key = workKey(PIN);
			}
			if (pin != null || key == null) {
				replyPinBlock(r, key, pin, pan);
			} else {
				t.keypad.start(r, 0, key, pan, r.data[5], null, null);
			}
			return true;
		}
		case 0x0503: // MAC under the MAC key
		case 0x0504: { // MAC under the random key given
			int alg = r.u8();
			byte[] data = r.bytes(r.u16());
			byte[] para = r.lv();
			byte[] key = r.id == 0x03 ? workKey(MAC) : para;
			byte[] mac = key == null || key.length == 0 ? null : mac(alg, key, data);
			t.reply(r, key == null || key.length == 0 ? 0x0502 : mac == null ? 0x0501 : OK, mac);
			return true;
		}
		case 0x0505: { // track data under the track key
			int alg = r.u8();
			byte[] data = r.bytes(r.u16());
			r.lv();
			byte[] key = workKey(TRACK);
			byte[] enc = key == null ? null : encrypt(alg, key, data);
			t.reply(r, key == null ? 0x0502 : enc == null ? 0x0501 : OK, enc);
			return true;
		}
		case 0x0506: { // track data, and track 3, under the random key given
			int alg = r.u8();
			byte[] track = r.lv();
			byte[] track3 = r.lv();
			byte[] key = r.lv();
			byte[] enc = encrypt(alg, key, track);
			byte[] enc3 = track3.length == 0 ? new byte[0] : encrypt(alg, key, track3);
			t.reply(r, enc == null || enc3 == null ? 0x0501 : OK, enc == null || enc3 == null ? null : concat(enc, enc3));
			return true;
		}
		default:
			return false;
		}
	}

	private int checkGroup(int fid, int gid) {
		return fid != 0 ? INVALID_KEY_TYPE : gid < 1 || gid > GROUPS ? INVALID_GROUP : OK;
	}

	/** Check value part of a key import: [length][check value][4-byte date], or [0]. */
	private byte[] checkData(Terminal.Req r) {
		byte[] check = r.lv();
		if (check.length > 0) {
			r.bytes(4);
		}
		return check;
	}

	/** A key of the current group, or null. */
	byte[] workKey(int slot) {
		return current == 0 ? null : groups[current][slot];
	}

	private void replyPinBlock(Terminal.Req r, byte[] key, String pin, String pan) {
		if (key == null) {
			t.reply(r, r.type << 8 | 0x02, null);
		} else if (!pin.matches("\\d{4,12}") || !pan.matches("\\d{13,19}")) {
			t.reply(r, r.type << 8 | 0x01, null);
		} else {
			t.reply(r, OK, pinBlock(key, pin, pan));
		}
	}

	/** The tracks of a swiped card: pinPad flag, tracks 1, 2, 3 encrypted, PAN, KSN. */
	void readTracks(Terminal.Req r, String[] tracks, int alg, byte[] key) {
		int sep = tracks == null || tracks[1] == null ? -1 : tracks[1].indexOf('=');
		if (sep < 12 || !tracks[1].matches("\\d+=\\d{7}.*")) {
			t.reply(r, 0x0201, null);
			return;
		}
		key = key.length == 0 ? workKey(TRACK) : key;
		// service code digit 3: 0, 3, 5, 6 and 7 ask for a PIN
		boolean pinPad = "03567".indexOf(tracks[1].charAt(sep + 7)) >= 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(pinPad ? 1 : 0);
		for (String track : tracks) {
			byte[] enc = track == null ? new byte[0] : key == null ? null : encrypt(alg, key, track.getBytes());
			if (enc == null) {
				t.reply(r, 0x0202, null);
				return;
			}
			out.write(enc.length);
			out.write(enc, 0, enc.length);
		}
		byte[] pan = tracks[1].substring(0, sep).getBytes();
		out.write(pan.length);
		out.write(pan, 0, pan.length);
		byte[] ksn = dukptKsn == null ? new byte[0] : dukptKsn;
		out.write(ksn.length);
		out.write(ksn, 0, ksn.length);
		t.reply(r, OK, out.toByteArray());
	}

	// ---- crypto ----

	/** ECB with DES (8-byte key) or 3DES (16 or 24), data zero-padded; null for a bad key. */
	static byte[] des(byte[] key, byte[] data, boolean encrypt) {
		try {
			String alg = key.length == 8 ? "DES" : "DESede";
			byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
			Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg));
			return c.doFinal(pad(data, 8));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** 0 3DES, 1 SM4 (16-byte key), ECB, data zero-padded; null when it cannot. */
	static byte[] encrypt(int alg, byte[] key, byte[] data) {
		if (alg == 0) {
			return des(key, data, true);
		}
		if (alg != 1 || key.length != 16) {
			return null;
		}
		SM4Engine sm4 = new SM4Engine();
		sm4.init(true, new KeyParameter(key));
		byte[] in = pad(data, 16);
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i += 16) {
			sm4.processBlock(in, i, out, i);
		}
		return out;
	}

	/** ISO 9564 format 0 under key. */
	static byte[] pinBlock(byte[] key, String pin, String pan) {
		StringBuilder p = new StringBuilder("0" + Integer.toHexString(pin.length()) + pin);
		while (p.length() < 16) {
			p.append('F');
		}
		String digits = "000000000000" + pan.substring(0, pan.length() - 1);
		String a = "0000" + digits.substring(digits.length() - 12);
		return des(key, xor(Terminal.unhex(p.toString()), Terminal.unhex(a)), true);
	}

	/** 0 X9.9 (CBC with the whole key), 1 ECB (xor of the blocks, encrypted), 2 X9.19. */
	static byte[] mac(int alg, byte[] key, byte[] data) {
		byte[] d = pad(data, 8);
		byte[] k1 = alg == 2 ? Arrays.copyOf(key, 8) : key;
		byte[] v = new byte[8];
		for (int i = 0; i < d.length; i += 8) {
			v = xor(v, Arrays.copyOfRange(d, i, i + 8));
			if (alg != 1) {
				v = des(k1, v, true);
			}
		}
		if (alg == 1) {
			return des(key, v, true);
		}
		if (alg == 2 && key.length >= 16) {
			return des(k1, des(Arrays.copyOfRange(key, 8, 16), v, false), true);
		}
		return alg == 0 || alg == 2 ? v : null;
	}

	static byte[] pad(byte[] d, int block) {
		return Arrays.copyOf(d, Math.max(block, (d.length + block - 1) / block * block));
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] x = new byte[a.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = (byte) (a[i] ^ b[i]);
		}
		return x;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static boolean startsWith(byte[] full, byte[] prefix) {
		return full != null && prefix.length <= full.length && Arrays.equals(Arrays.copyOf(full, prefix.length), prefix);
	}

	private static byte[] bcd4(int n) {
		return Terminal.unhex(String.format("%08d", n));
	}

	// ---- what the terminal holds, for the person who looks ----

	public byte[] kek() {
		synchronized (t) {
			return kek;
		}
	}

	/** A key of group gid: MASTER, PIN, MAC or TRACK. */
	public byte[] key(int gid, int slot) {
		synchronized (t) {
			return groups[gid][slot];
		}
	}

	public byte[] transportKey() {
		synchronized (t) {
			return transportKey;
		}
	}
}
