/*
 * Terminal stand-in, a chip card that a test or the example inserts or taps: its EMV tags, its
 * applications, and what it asks for during a transaction. Part of the plain stand-in for the
 * device; see Terminal.
 */
package terminal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Card {
	final Map<Integer, byte[]> tags = new HashMap<Integer, byte[]>();
	/** Applications: AID in hex and label. */
	final List<String[]> apps = new ArrayList<String[]>();
	/** What the card asks for, in order: prompt, confirm, acctype, cert, pin. */
	final List<String> asks = new ArrayList<String>();
	/** How many more reads of the chip fail. */
	int fallbacks;

	/**
	 * A card with one application: PAN 5A, track 2 57, expiry 5F24 (YYMM, end of month),
	 * sequence 5F34 01, and the AIP, application data and counter a card holds.
	 */
	public static Card of(String pan, String expiry, String aid) {
		String track2 = pan + "D" + expiry + "220" + "1234500000";
		return new Card().tag(0x5A, pan.length() % 2 == 0 ? pan : pan + "F")
				.tag(0x57, track2.length() % 2 == 0 ? track2 : track2 + "F")
				.tag(0x5F24, expiry + "31").tag(0x5F34, "01").tag(0x82, "7C00").tag(0x9F36, "0001")
				.tag(0x9F10, "07010103A00000").app(aid, "PBOC");
	}

	/** Sets a tag, in hex. */
	public Card tag(int tag, String hex) {
		tags.put(tag, Terminal.unhex(hex));
		return this;
	}

	public Card app(String aid, String label) {
		apps.add(new String[] { aid, label });
		return this;
	}

	public Card ask(String... what) {
		asks.addAll(Arrays.asList(what));
		return this;
	}

	/** The card's chip cannot be read: the terminal answers with fallback. */
	public Card fallback() {
		return fallback(Integer.MAX_VALUE);
	}

	/** The card's chip cannot be read the first times it is tried. */
	public Card fallback(int times) {
		fallbacks = times;
		return this;
	}
}
