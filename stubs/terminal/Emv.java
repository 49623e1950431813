/*
 * Terminal stand-in, its EMV kernel: the parameter store (AIDs, CAPKs, terminal configuration)
 * with the init command, and a plain transaction flow over the card inserted or tapped. It checks
 * the card's applications against the AIDs loaded, sends the notices the card asks for and waits
 * for their answers, and fills the transaction tags from what the SDK sent, with a cryptogram
 * (9F26) computed from them. Part of the plain stand-in for the device; see Terminal.
 */
package terminal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static terminal.Terminal.OK;

public class Emv implements Terminal.Module {
	// results of a transaction, as its return notice carries them
	static final int TERMINATE = -1, FIRST_PASS_DONE = 0, ACCEPT = 1, DENIAL = 2, GO_ONLINE = 3,
			QPBOC_ACCEPT = 13, QPBOC_ONLINE = 15, FALLBACK = -14;
	// cryptogram information 9F27
	static final int AAC = 0x00, TC = 0x40, ARQC = 0x80;
	static final int TIMEOUT_S = 30;

	private final Terminal t;
	private final Map<String, Map<Integer, byte[]>> aids = new LinkedHashMap<String, Map<Integer, byte[]>>();
	private final Map<String, Map<Integer, byte[]>> capks = new LinkedHashMap<String, Map<Integer, byte[]>>();
	private Map<Integer, byte[]> config;
	private boolean kernel = true;
	// the transaction under way
	private Card card;
	private int mode, askIndex, counter;
	private boolean forceOnline, pboc;
	private Map<Integer, byte[]> tx;
	private List<String[]> candidates;
	private String awaiting;
	private byte[] pinBlock;

	Emv(Terminal t) {
		this.t = t;
	}

	@Override
	public boolean handle(Terminal.Req r) {
		switch (r.type << 8 | r.id) {
		case 0x0701: { // init: what is missing
			boolean capk = !capks.isEmpty(), conf = config != null && !aids.isEmpty();
			t.reply(r, !kernel ? 0x0701 : !capk && !conf ? 0x0704 : !capk ? 0x0702 : !conf ? 0x0703 : OK, null);
			return true;
		}
		case 0x0801: // AID, CAPK and terminal configuration records, as TLV
		case 0x0802:
		case 0x0803: {
			Map<Integer, byte[]> rec = parseTlv(r.data);
			int[] must = r.id == 0x01 ? new int[] { 0x9F06 } : r.id == 0x02 ? new int[] { 0x9F06, 0x9F22, 0xDF02, 0xDF04 }
					: new int[0];
			boolean ok = rec != null;
			for (int tag : must) {
				ok &= ok && rec.containsKey(tag);
			}
			if (kernel && ok) {
				if (r.id == 0x01) {
					aids.put(Terminal.hex(rec.get(0x9F06)), rec);
				} else if (r.id == 0x02) {
					capks.put(Terminal.hex(rec.get(0x9F06)) + Terminal.hex(rec.get(0x9F22)), rec);
				} else {
					config = rec;
				}
			}
			t.reply(r, !kernel ? 0x0803 : ok ? OK : 0x0802, null);
			return true;
		}
		case 0x0901: { // start, go on with, or complete a transaction
			int mode = r.u8(), type9C = r.u8();
			byte[] amount = r.bytes(6);
			r.u8();
			int seq = r.u8();
			boolean force = r.u8() == 1;
			r.u8();
			boolean onlyPboc = r.u8() == 1;
			byte[] responseCode = r.lv();
			int online = r.u8();
			r.bytes(r.u16());
			t.reply(r, OK, null);
			if (online != 0xFF) {
				complete(online, responseCode);
			} else if (seq == 1 && tx != null) {
				proceed();
			} else {
				begin(mode, type9C, amount, force, onlyPboc || mode == 0);
			}
			return true;
		}
		case 0x0902: // stop
			if (r.u8() == mode) {
				tx = null;
				awaiting = null;
			}
			t.reply(r, OK, null);
			return true;
		case 0x0903: { // the TLV of each tag asked for that the transaction holds
			int n = r.u8();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < n; i++) {
				int tag = r.u16();
				byte[] v = tx == null ? null : tx.get(tag);
				if (v != null) {
					if (tag > 0xFF) {
						out.write(tag >> 8);
					}
					out.write(tag);
					out.write(v.length);
					out.write(v, 0, v.length);
				}
			}
			t.reply(r, tx == null ? 0x0901 : OK, out.toByteArray());
			return true;
		}
		case 0x0904: // PIN entry: its end and the acknowledgements go to the keypad
		case 0x098A:
		case 0x098B:
			return t.keypad.handle(r);
		case 0x0981: // answers to the notices
		case 0x0982:
		case 0x0983:
		case 0x0984:
		case 0x0985:
		case 0x0986:
		case 0x0987:
			answer(r);
			return true;
		case 0x0989: // the result was acknowledged
			return true;
		default:
			return false;
		}
	}

	private void begin(int mode, int type9C, byte[] amount, boolean force, boolean pboc) {
		this.mode = mode;
		card = mode == 0 ? t.inserted : t.tapped;
		pinBlock = null;
		askIndex = 0;
		forceOnline = force;
		this.pboc = pboc;
		if (card == null || !kernel) {
			result(TERMINATE);
			return;
		}
		if (card.fallbacks > 0) {
			card.fallbacks--;
			result(FALLBACK);
			return;
		}
		tx = new HashMap<Integer, byte[]>(card.tags);
		if (config != null) {
			for (int tag : new int[] { 0x5F2A, 0x9F1A, 0x9F33, 0x9F35 }) {
				if (config.containsKey(tag)) {
					tx.put(tag, config.get(tag));
				}
			}
		}
		String clock = t.clock().format(java.time.format.DateTimeFormatter.ofPattern("yyMMddHHmmss"));
		byte[] random = new byte[4];
		Terminal.RANDOM.nextBytes(random);
		tx.put(0x9F02, amount);
		tx.put(0x9F03, new byte[6]);
		tx.put(0x9C, new byte[] { (byte) type9C });
		tx.put(0x9A, Terminal.unhex(clock.substring(0, 6)));
		tx.put(0x9F21, Terminal.unhex(clock.substring(6)));
		tx.put(0x9F37, random);
		tx.put(0x95, new byte[5]);
		tx.put(0x9F41, Terminal.unhex(String.format("%08d", ++counter)));
		tx.put(0x9F1E, Terminal.unhex(Terminal.hex(t.serial.getBytes()).substring(0, 16)));
		candidates = new ArrayList<String[]>();
		for (String[] app : card.apps) {
			for (String aid : aids.keySet()) {
				if (app[0].startsWith(aid) && !candidates.contains(app)) {
					candidates.add(app);
				}
			}
		}
		if (candidates.isEmpty()) {
			result(TERMINATE);
		} else if (candidates.size() > 1) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(TIMEOUT_S);
			out.write(candidates.size());
			for (String[] app : candidates) {
				lv(out, app[1].getBytes(Charset.forName("GBK")));
			}
			ask("candidate", 0x85, out.toByteArray());
		} else {
			select(candidates.get(0));
		}
	}

	private void select(String[] app) {
		tx.put(0x4F, Terminal.unhex(app[0]));
		tx.put(0x84, Terminal.unhex(app[0]));
		tx.put(0x50, app[1].getBytes());
		for (Map.Entry<String, Map<Integer, byte[]>> aid : aids.entrySet()) {
			if (app[0].startsWith(aid.getKey()) && aid.getValue().containsKey(0x9F08)) {
				tx.put(0x9F09, aid.getValue().get(0x9F08));
			}
		}
		if (pboc) {
			result(FIRST_PASS_DONE);
			return;
		}
		// qPBOC: offline under the card's offline balance (9F79), online over it or when forced
		byte[] balance = tx.get(0x9F79);
		boolean online = forceOnline || balance == null
				|| Long.parseLong(Terminal.hex(tx.get(0x9F02))) > Long.parseLong(Terminal.hex(balance));
		generate(online ? ARQC : TC);
		result(online ? QPBOC_ONLINE : QPBOC_ACCEPT);
	}

	/** Goes on with the card's asks, then asks to go online. */
	private void proceed() {
		if (askIndex >= card.asks.size()) {
			tx.put(0x9F34, Terminal.unhex(pinBlock != null ? "420300" : "1E0300"));
			generate(ARQC);
			result(GO_ONLINE);
			return;
		}
		String what = card.asks.get(askIndex++);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(what.equals("pin") ? 60 : TIMEOUT_S);
		if (what.equals("prompt") || what.equals("confirm")) {
			lv(out, (what.equals("prompt") ? "请核对卡号 " + pan() : "是否继续交易?").getBytes(Charset.forName("GBK")));
		} else if (what.equals("cert")) {
			byte[] type = tx.get(0x9F62);
			out.write(type == null ? 0 : type[0]);
			lv(out, tx.containsKey(0x9F61) ? tx.get(0x9F61) : new byte[0]);
		} else if (what.equals("pin")) {
			out.write(3); // online PIN
		}
		int id = what.equals("prompt") ? 0x81 : what.equals("confirm") ? 0x82 : what.equals("acctype") ? 0x83
				: what.equals("cert") ? 0x86 : 0x87;
		ask(what, id, out.toByteArray());
	}

	/** The online result: accept, deny, or ask for the issuer's referral. */
	private void complete(int online, byte[] responseCode) {
		if (tx == null) {
			result(TERMINATE);
			return;
		}
		if (responseCode.length == 2) {
			tx.put(0x8A, responseCode);
		}
		if (online == 2) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(TIMEOUT_S);
			lv(out, pan().getBytes());
			ask("referral", 0x84, out.toByteArray());
		} else {
			generate(online == 1 ? TC : AAC);
			result(online == 1 ? ACCEPT : DENIAL);
		}
	}

	private void answer(Terminal.Req r) {
		String what = r.id == 0x81 ? "prompt" : r.id == 0x82 ? "confirm" : r.id == 0x83 ? "acctype"
				: r.id == 0x84 ? "referral" : r.id == 0x85 ? "candidate" : r.id == 0x86 ? "cert" : "pin";
		if (!what.equals(awaiting)) {
			return;
		}
		awaiting = null;
		int value = r.data.length > 0 ? r.u8() : 0;
		if (what.equals("candidate")) {
			if (value < candidates.size()) {
				select(candidates.get(value));
			} else {
				result(TERMINATE);
			}
		} else if (what.equals("referral")) {
			generate(value == 0 ? TC : AAC);
			result(value == 0 ? ACCEPT : DENIAL);
		} else if (what.equals("pin")) {
			// the answer's first form carries the most digits
			int maxLen = value == 1 ? r.data[2] : 12;
			t.keypad.start(null, Terminal.EMV, t.security.workKey(Security.PIN), pan(), maxLen, null,
					new Keypad.Done() {
						@Override
						public void finished(int res, byte[] block) {
							if (res == Keypad.ENTER || res == Keypad.BYPASS) {
								pinBlock = block;
								proceed();
							} else {
								result(TERMINATE);
							}
						}
					});
		} else if (what.equals("acctype")) {
			tx.put(0x5F57, new byte[] { (byte) value });
			proceed();
		} else if ((what.equals("confirm") || what.equals("cert")) && value != 0) {
			result(TERMINATE);
		} else {
			proceed();
		}
	}

	private void ask(String what, int id, byte[] data) {
		awaiting = what;
		t.notice(Terminal.EMV, id, data);
	}

	/** The cryptogram: SHA-256 over amount, date, type, random, counter and PAN, cut to 8 bytes. */
	private void generate(int cid) {
		byte[] atc = tx.get(0x9F36);
		int n = atc == null ? 1 : ((atc[0] & 0xFF) << 8 | atc[1] & 0xFF) + 1;
		tx.put(0x9F36, new byte[] { (byte) (n >> 8), (byte) n });
		tx.put(0x9F27, new byte[] { (byte) cid });
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (int tag : new int[] { 0x9F02, 0x9A, 0x9C, 0x9F37, 0x9F36, 0x5A, 0x9F27 }) {
				md.update(tx.containsKey(tag) ? tx.get(tag) : new byte[0]);
			}
			tx.put(0x9F26, java.util.Arrays.copyOf(md.digest(), 8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The return notice: result, PIN flag and block, signature flag, no script results. */
	private void result(int code) {
		awaiting = null;
		byte[] data = new byte[12];
		data[0] = (byte) code;
		data[1] = (byte) (pinBlock != null ? 1 : 0);
		if (pinBlock != null) {
			System.arraycopy(pinBlock, 0, data, 2, 8);
		}
		data[10] = (byte) ((code == ACCEPT || code == QPBOC_ACCEPT) && pinBlock == null ? 1 : 0);
		t.notice(Terminal.EMV, 0x89, data);
	}

	private String pan() {
		return Terminal.hex(tx.get(0x5A)).replace("F", "");
	}

	private static void lv(ByteArrayOutputStream out, byte[] v) {
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	/** Tag and value of BER-TLV data; null when it is not TLV. */
	static Map<Integer, byte[]> parseTlv(byte[] b) {
		Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
		int pos = 0;
		try {
			while (pos < b.length) {
				int tag = b[pos++] & 0xFF;
				if ((tag & 0x1F) == 0x1F) {
					do {
						tag = tag << 8 | b[pos] & 0xFF;
					} while ((b[pos++] & 0x80) != 0);
				}
				int len = b[pos++] & 0xFF;
				if (len == 0x81) {
					len = b[pos++] & 0xFF;
				} else if (len > 0x80) {
					return null;
				}
				if (pos + len > b.length) {
					return null;
				}
				tlv.put(tag, java.util.Arrays.copyOfRange(b, pos, pos + len));
				pos += len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return b.length == 0 ? null : tlv;
	}

	// ---- what the terminal holds, and its settings ----

	/** The AIDs loaded, in hex. */
	public List<String> aids() {
		synchronized (t) {
			return new ArrayList<String>(aids.keySet());
		}
	}

	/** The CAPKs loaded, as RID and index in hex. */
	public List<String> capks() {
		synchronized (t) {
			return new ArrayList<String>(capks.keySet());
		}
	}

	public boolean hasConfig() {
		synchronized (t) {
			return config != null;
		}
	}

	/** Loads or removes the EMV kernel. */
	public void setKernel(boolean loaded) {
		synchronized (t) {
			kernel = loaded;
		}
	}
}
