/*
 * Terminal stand-in, its keypad: PIN entry (answered when it ends, or reported key by key in
 * count notices and a finish notice that wait for the SDK's acknowledgement), and the virtual
 * keyboard, whose ten digit keys it lays out in a secret random order and draws as small PNG
 * pictures. PIN blocks are ISO 9564 format 0. Part of the plain stand-in for the device; see
 * Terminal.
 */
package terminal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

import static terminal.Terminal.OK;

public class Keypad implements Terminal.Module {
	// results of an entry, as the finish notice carries them
	static final int ENTER = 0, BYPASS = 1, CANCEL = 2, TIMEOUT = 3, ENCRYPT_FAIL = 4, KEY_NOT_SET = 8;
	/** Bytes of a key picture in one frame. */
	static final int PICTURE_PART = 64;
	// segments a..g of each digit, bit 0 = a
	private static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	private static final int[][] SEGMENT_RECTS = { { 8, 4, 24, 6 }, { 30, 8, 6, 22 }, { 30, 34, 6, 22 },
			{ 8, 54, 24, 6 }, { 4, 34, 6, 22 }, { 4, 8, 6, 22 }, { 8, 29, 24, 6 } };

	/** What the entry's owner does once its finish notice is acknowledged. */
	interface Done {
		void finished(int result, byte[] pinBlock);
	}

	private final Terminal t;
	private final Deque<Character> keys = new ArrayDeque<Character>();
	// the entry under way
	private boolean active;
	private Terminal.Req reply;
	private int noticeType;
	private byte[] key, allowed, result;
	private String pan;
	private int maxLen, awaitedId = -1;
	private final StringBuilder digits = new StringBuilder();
	private Done done;
	private int[] layout;

	Keypad(Terminal t) {
		this.t = t;
	}

	@Override
	public boolean handle(Terminal.Req r) {
		switch (r.type << 8 | r.id) {
		case 0x0401: { // PIN entry, answered when it ends
			r.bytes(4);
			int limit = r.u8();
			start(r, 0, t.security.workKey(Security.PIN), new String(r.lv()), limit, null, null);
			return true;
		}
		case 0x0402: { // PIN entry reported by notices
			r.bytes(2);
			int limit = r.u8();
			r.u8();
			String pan = new String(r.lv());
			byte[] lengths = r.lv();
			t.reply(r, OK, null);
			start(null, Terminal.INPUT, t.security.workKey(Security.PIN), pan, limit, lengths, null);
			return true;
		}
		case 0x0403: // end of the entry: 0 take the digits typed, 1 cancel
		case 0x0904:
			t.reply(r, active ? OK : r.type << 8 | 0x01, null);
			if (active) {
				finish(r.u8() == 1 ? CANCEL : digits.length() == 0 ? BYPASS : ENTER);
			}
			return true;
		case 0x0481: // acknowledgements of the count and finish notices
		case 0x0482:
		case 0x098A:
		case 0x098B:
			// acknowledged by type and id: a request between notice and answer moves the sequence
			if (r.id == awaitedId) {
				awaitedId = -1;
				if (!active && done != null) {
					Done d = done;
					done = null;
					d.finished(result[0], result.length > 1 ? java.util.Arrays.copyOfRange(result, 1, 9) : null);
				}
				pump();
			}
			return true;
		case 0x0601: { // a new random layout
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < 10; i++) {
				order.add(i);
			}
			Collections.shuffle(order, Terminal.RANDOM);
			layout = new int[10];
			for (int i = 0; i < 10; i++) {
				layout[i] = order.get(i);
			}
			t.reply(r, OK, null);
			return true;
		}
		case 0x0602: { // part of the picture of the key at a position
			int pos = r.u8(), part = r.u8();
			byte[] png = layout == null || pos > 9 ? null : picture(layout[pos]);
			int parts = png == null ? 0 : (png.length + PICTURE_PART - 1) / PICTURE_PART;
			if (png == null || part >= parts) {
				t.reply(r, layout == null ? 0x0601 : 0x0602, null);
				return true;
			}
			int from = part * PICTURE_PART, to = Math.min(png.length, from + PICTURE_PART);
			byte[] out = new byte[3 + to - from];
			out[0] = (byte) pos;
			out[1] = (byte) parts;
			out[2] = (byte) part;
			System.arraycopy(png, from, out, 3, to - from);
			t.reply(r, OK, out);
			return true;
		}
		case 0x0603: // PIN of the positions tapped, under the PIN key
		case 0x0604: { // the same under the random key given
			r.u8();
			String table = new String(r.lv());
			byte[] key = r.id == 0x03 ? t.security.workKey(Security.PIN) : r.lv();
			String pan = new String(r.lv());
			StringBuilder pin = new StringBuilder();
			for (int i = 0; layout != null && i < table.length(); i++) {
				int pos = table.charAt(i) - '0';
				pin.append(pos >= 0 && pos <= 9 ? (char) ('0' + layout[pos]) : 'X');
			}
			if (layout == null) {
				t.reply(r, 0x0601, null);
			} else if (!pin.toString().matches("\\d{4,12}") || !pan.matches("\\d{13,19}")) {
				t.reply(r, 0x0604, null);
			} else {
				byte[] block = key == null || key.length == 0 ? null : Security.pinBlock(key, pin.toString(), pan);
				t.reply(r, block == null ? 0x0603 : OK, block);
			}
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Starts an entry: answered to reply when it ends, or, with reply null, reported by notices
	 * of noticeType and handed to done once the finish notice is acknowledged.
	 */
	void start(Terminal.Req reply, int noticeType, byte[] key, String pan, int maxLen, byte[] allowed, Done done) {
		this.reply = reply;
		this.noticeType = noticeType;
		this.key = key;
		this.pan = pan;
		this.maxLen = maxLen < 4 || maxLen > 12 ? 12 : maxLen;
		this.allowed = allowed == null ? new byte[0] : allowed;
		this.done = done;
		digits.setLength(0);
		awaitedId = -1;
		active = true;
		if (key == null) {
			finish(KEY_NOT_SET);
		} else {
			pump();
		}
	}

	void type(String typed) {
		for (char c : typed.toCharArray()) {
			keys.add(c);
		}
		pump();
	}

	/** Takes the keys typed, one at a time, while the entry waits for no acknowledgement. */
	private void pump() {
		while (active && awaitedId < 0 && !keys.isEmpty()) {
			char c = keys.poll();
			if (c >= '0' && c <= '9' && digits.length() < maxLen) {
				digits.append(c);
				if (reply == null) {
					awaitedId = noticeType == Terminal.INPUT ? 0x81 : 0x8A;
					t.notice(noticeType, awaitedId, new byte[] { (byte) digits.length() });
				}
			} else if (c == 'C') {
				finish(CANCEL);
			} else if (c == 'T') {
				finish(TIMEOUT);
			} else if (c == 'E' && digits.length() == 0) {
				finish(BYPASS);
			} else if (c == 'E' && lengthAllowed(digits.length())) {
				finish(ENTER);
			}
		}
	}

	private boolean lengthAllowed(int n) {
		for (byte b : allowed) {
			if (b == n) {
				return true;
			}
		}
		return allowed.length == 0 && n >= 4;
	}

	private void finish(int res) {
		byte[] block = res == ENTER && pan.matches("\\d{13,19}") ? Security.pinBlock(key, digits.toString(), pan) : null;
		if (res == ENTER && block == null) {
			res = ENCRYPT_FAIL;
		}
		active = false;
		result = block == null ? new byte[] { (byte) res } : Security.concat(new byte[] { (byte) res }, block);
		if (reply != null) {
			int low = res == ENTER ? -1 : res == BYPASS ? 0x11 : res == CANCEL ? 0x10 : res == TIMEOUT ? 0x12
					: res == KEY_NOT_SET ? 0x02 : 0x01;
			t.reply(reply, low < 0 ? OK : reply.type << 8 | low, block);
		} else {
			awaitedId = noticeType == Terminal.INPUT ? 0x82 : 0x8B;
			t.notice(noticeType, awaitedId, result);
		}
	}

	/** A picture of a digit: seven segments, black on white. */
	static byte[] picture(int digit) {
		BufferedImage img = new BufferedImage(40, 64, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 40, 64);
		g.setColor(Color.BLACK);
		for (int s = 0; s < 7; s++) {
			if ((SEGMENTS[digit] >> s & 1) != 0) {
				int[] rect = SEGMENT_RECTS[s];
				g.fillRect(rect[0], rect[1], rect[2], rect[3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The digits of the virtual keyboard, position by position, as the person sees them. */
	public String layout() {
		synchronized (t) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; layout != null && i < 10; i++) {
				sb.append(layout[i]);
			}
			return sb.toString();
		}
	}
}
