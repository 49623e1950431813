/*
 * Terminal stand-in: a plain in-process replacement for the mPOS payment terminal, a device these
 * machines lack. It is the app's link and the terminal in one: it implements DataTransmit, reads
 * the ARQ wire frames the SDK sends and answers each command, from its own state, with a frame of
 * the same type and id whose data is the 2-byte status and the payload. A frame with a bad CRC
 * gets no answer. It keeps its own table of command codes and uses no SDK class but DataTransmit.
 * Its user side (insert, tap, swipe, type, tamper, cut the link) lets a test or the example act
 * as the person at the terminal. It is compiled with the tests, not into the SDK jar.
 */
package terminal;

import android.talmeria.arqII.api.DataTransmit;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Terminal implements DataTransmit {
	// frame types
	static final int SYSTEM = 0x00, ICC = 0x01, CARD_CHECK = 0x02, LCD = 0x03, INPUT = 0x04,
			ENCRYPT = 0x05, VK = 0x06, EMV_INIT = 0x07, EMV_FILE = 0x08, EMV = 0x09, KEYS = 0x0A,
			FACTORY = 0x0B, OTA = 0x0C, LINK = 0xE0;
	// statuses every module shares
	static final int OK = 0x0000, UNKNOWN_COMMAND = 0x8301, BAD_FORMAT = 0x8302;
	public static final int LEDS = 4;
	static final SecureRandom RANDOM = new SecureRandom();
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
			.withResolverStyle(ResolverStyle.STRICT);

	/** One command as it arrived: its sequence, type, id and data, read in order. */
	static class Req {
		final int seq, type, id;
		final byte[] data;
		int pos;

		Req(int seq, int type, int id, byte[] data) {
			this.seq = seq;
			this.type = type;
			this.id = id;
			this.data = data;
		}

		int u8() {
			return data[pos++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		byte[] bytes(int n) {
			if (n < 0 || pos + n > data.length) {
				throw new ArrayIndexOutOfBoundsException(n);
			}
			byte[] b = java.util.Arrays.copyOfRange(data, pos, pos + n);
			pos += n;
			return b;
		}

		/** A length byte and that many bytes. */
		byte[] lv() {
			return bytes(u8());
		}
	}

	/** A command that a module answers; it returns false for an id it does not know. */
	interface Module {
		boolean handle(Req r);
	}

	private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
	private int noticeSeq = 0;
	private boolean silent, unplugged;
	private final Set<Integer> refused = new HashSet<Integer>();
	private final List<String> received = new ArrayList<String>();
	final Security security = new Security(this);
	final Keypad keypad = new Keypad(this);
	final Emv emv = new Emv(this);

	// own state
	private long clockOffsetMillis;
	private final boolean[] leds = new boolean[LEDS + 1];
	private String screen = "HOME";
	private boolean commandMode;
	private ByteArrayOutputStream download;
	private int downloadFrames;
	private byte[] firmware;
	Card inserted, tapped;
	private String[] swiped;
	public final String version = "ARQ-SI 2.1", driver = "MP-10 drv 1.3", serial = "SI" + (100000 + RANDOM.nextInt(900000)),
			pinPadId = "PP" + (10000000 + RANDOM.nextInt(90000000)), pinPadPw = String.format("%06d", RANDOM.nextInt(1000000));

	// ---- the link, as the app's DataTransmit ----

	@Override
	public synchronized int _arq_send_frame(byte[] f) {
		if (unplugged || silent) {
			return unplugged ? -1 : 0;
		}
		int len = f.length < 11 ? -1 : bcd(f[6]) * 100 + bcd(f[7]);
		if (len < 0 || f.length != len + 11 || f[0] != 0x02 || (f[1] & 0xFF) != 0x81 || f[2] != 0x01
				|| f[f.length - 1] != 0x03) {
			return 0;
		}
		int crc = crc(f, 1, len + 7);
		if ((f[len + 8] & 0xFF) != (crc & 0xFF) || (f[len + 9] & 0xFF) != (crc >> 8)) {
			return 0;
		}
		Req r = new Req(f[3] & 0xFF, f[4] & 0xFF, f[5] & 0xFF, java.util.Arrays.copyOfRange(f, 8, 8 + len));
		received.add(String.format("%02X%02X", r.type, r.id) + hex(r.data));
		if (refused.contains(r.type << 8 | r.id)) {
			reply(r, r.type << 8 | 0x01, null);
			return 0;
		}
		try {
			Module m = module(r.type);
			if (m == null || !m.handle(r)) {
				reply(r, UNKNOWN_COMMAND, null);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			reply(r, BAD_FORMAT, null);
		}
		return 0;
	}

	@Override
	public synchronized byte[] _arq_receive_frame() {
		if (outbox.size() == 0) {
			return null;
		}
		byte[] b = outbox.toByteArray();
		outbox.reset();
		return b;
	}

	private Module module(int type) {
		switch (type) {
		case SYSTEM:
		case ICC:
		case CARD_CHECK:
		case LCD:
		case OTA:
			return this::system;
		case KEYS:
		case FACTORY:
		case ENCRYPT:
			return security;
		case INPUT:
		case VK:
			return keypad;
		case EMV_INIT:
		case EMV_FILE:
		case EMV:
			return emv;
		default:
			return null;
		}
	}

	static int bcd(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	static int crc(byte[] b, int ofs, int len) {
		int crc = 0;
		for (int i = ofs; i < ofs + len; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** Puts a wire frame on the link back to the SDK. */
	private void send(int seq, int type, int id, byte[] data) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x02);
		f.write(0x81);
		f.write(0x01);
		f.write(seq);
		f.write(type);
		f.write(id);
		f.write((data.length / 1000) << 4 | data.length / 100 % 10);
		f.write((data.length / 10 % 10) << 4 | data.length % 10);
		f.write(data, 0, data.length);
		byte[] b = f.toByteArray();
		int crc = crc(b, 1, b.length - 1);
		f.write(crc & 0xFF);
		f.write(crc >> 8);
		f.write(0x03);
		outbox.write(f.toByteArray(), 0, f.size());
	}

	/** Answers r with a status and a payload. */
	void reply(Req r, int status, byte[] payload) {
		int n = payload == null ? 0 : payload.length;
		byte[] data = new byte[n + 2];
		data[0] = (byte) (status >> 8);
		data[1] = (byte) status;
		if (n > 0) {
			System.arraycopy(payload, 0, data, 2, n);
		}
		send(r.seq, r.type, r.id, data);
	}

	/** Sends a notice of the terminal's own. */
	void notice(int type, int id, byte[] data) {
		noticeSeq = noticeSeq % 255 + 1;
		send(noticeSeq, type, id, data == null ? new byte[0] : data);
	}

	// ---- system, IC card, card check, screen and firmware commands ----

	private boolean system(Req r) {
		switch (r.type << 8 | r.id) {
		case 0x0001: // echo
			reply(r, OK, r.data);
			return true;
		case 0x0002: // date
			reply(r, OK, unhex(clock().format(CLOCK)));
			return true;
		case 0x0003: // set date
			try {
				LocalDateTime t = LocalDateTime.parse(hex(r.bytes(7)), CLOCK);
				clockOffsetMillis = java.time.Duration.between(LocalDateTime.now(), t).toMillis();
				reply(r, OK, null);
			} catch (java.time.format.DateTimeParseException e) {
				reply(r, 0x0001, null);
			}
			return true;
		case 0x0004: // version
			reply(r, OK, version.getBytes());
			return true;
		case 0x0005: { // system information
			int item = r.u8();
			String info = item == 1 ? driver : item == 2 ? serial : item == 8 ? pinPadId : item == 9 ? pinPadPw : null;
			reply(r, info == null ? 0x0001 : OK, info == null ? null : info.getBytes());
			return true;
		}
		case 0x0006: { // LED
			int index = r.u8(), on = r.u8();
			if (index < 1 || index > LEDS || on > 1) {
				reply(r, 0x0001, null);
			} else {
				leds[index] = on == 1;
				reply(r, OK, null);
			}
			return true;
		}
		case 0x0007: { // random bytes
			int n = r.u8();
			byte[] rng = new byte[n];
			RANDOM.nextBytes(rng);
			reply(r, n == 0 || n > 64 ? 0x0001 : OK, n == 0 || n > 64 ? null : rng);
			return true;
		}
		case 0x00FE: // command mode
			commandMode = hex(r.bytes(3)).equals("000030");
			reply(r, commandMode ? OK : 0x0001, null);
			return true;
		case 0x0101: // which cards are in
			reply(r, OK, new byte[] { (byte) (inserted != null ? 1 : 0), 0, 0, 0, (byte) (tapped != null ? 1 : 0) });
			return true;
		case 0x0201: { // card check
			boolean rf = r.u8() == 1;
			int card = swiped != null ? 1 : inserted != null ? 2 : rf && tapped != null ? 3 : 0;
			reply(r, OK, new byte[] { (byte) card });
			return true;
		}
		case 0x0202: { // the tracks of the card swiped
			int alg = r.u8();
			byte[] key = r.lv();
			String[] tracks = swiped;
			swiped = null;
			security.readTracks(r, tracks, alg, key);
			return true;
		}
		case 0x0301: { // dialog
			int delay = r.u8();
			String text = new String(r.lv(), Charset.forName("GBK"));
			if (text.isEmpty() || text.getBytes(Charset.forName("GBK")).length > 128 || delay > 99) {
				reply(r, 0x0301, null);
			} else {
				screen = text;
				reply(r, OK, null);
			}
			return true;
		}
		case 0x0302: // home screen
			screen = "HOME";
			reply(r, OK, null);
			return true;
		case 0x0C01: // download starts
			download = new ByteArrayOutputStream();
			downloadFrames = 0;
			reply(r, OK, null);
			return true;
		case 0x0C02: { // a frame
			int no = r.u16();
			byte[] data = r.bytes(r.u16());
			if (download == null || no != downloadFrames + 1) {
				reply(r, download == null ? 0x0C01 : 0x0C02, null);
			} else {
				download.write(data, 0, data.length);
				downloadFrames = no;
				reply(r, OK, new byte[] { (byte) (no >> 8), (byte) no });
			}
			return true;
		}
		case 0x0C03: { // download ends; the count of frames must match
			int frames = r.u16();
			if (download == null || frames != downloadFrames) {
				reply(r, 0x0C03, null);
			} else {
				firmware = download.toByteArray();
				reply(r, OK, null);
			}
			return true;
		}
		default:
			return false;
		}
	}

	// ---- the person at the terminal, and what the terminal shows ----

	/** Inserts a contact card. */
	public synchronized void insert(Card card) {
		inserted = card;
	}

	/** Puts a contactless card on the reader. */
	public synchronized void tap(Card card) {
		tapped = card;
	}

	/** Takes every card away. */
	public synchronized void removeCards() {
		inserted = null;
		tapped = null;
	}

	/** Swipes a magnetic card given as its tracks (null for a track it lacks). */
	public synchronized void swipe(String track1, String track2, String track3) {
		swiped = new String[] { track1, track2, track3 };
	}

	/**
	 * Types on the keypad: digits, 'E' enter (with no digits: bypass), 'C' cancel, 'T' no key
	 * until the entry times out. Keys typed before an entry starts wait for it.
	 */
	public synchronized void type(String keys) {
		keypad.type(keys);
	}

	/** Presses the tamper switch: a safety notice. */
	public synchronized void tamper() {
		notice(SYSTEM, 0x80, null);
	}

	/** Cuts the link: the link-lost frame. */
	public synchronized void cutLink() {
		notice(LINK, 0x00, null);
	}

	/** The terminal stops answering: frames sent are dropped. */
	public synchronized void silence() {
		silent = true;
	}

	/** Pulls the plug: the link fails to send. */
	public synchronized void unplug() {
		unplugged = true;
	}

	/** Makes the terminal refuse that command with its module's first failure status. */
	public synchronized void refuse(int type, int id) {
		refused.add(type << 8 | id);
	}

	/** The commands received, as type, id and data in hex. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public synchronized boolean led(int index) {
		return leds[index];
	}

	public synchronized String screen() {
		return screen;
	}

	public synchronized boolean inCommandMode() {
		return commandMode;
	}

	public synchronized byte[] firmware() {
		return firmware;
	}

	public synchronized Security security() {
		return security;
	}

	public synchronized Keypad keypad() {
		return keypad;
	}

	public synchronized Emv emv() {
		return emv;
	}

	/** The terminal's clock. */
	public synchronized LocalDateTime clock() {
		return LocalDateTime.now().plus(clockOffsetMillis, java.time.temporal.ChronoUnit.MILLIS);
	}
}
