/*
 * Exercises the card check in WtDevContrl against the simulated terminal from TerminalTest. One
 * shared callback writes each outcome into result as a string. Swiped tracks come back as hex of
 * encrypted bytes, and plain decrypts them with DES or SM4 so they can be compared with the tracks
 * given to the terminal. Tests that run several checks clear result between them so each await
 * sees only the newest outcome. Timeouts, cancelling, an unplugged terminal and a check replaced
 * by a newer one are all reported by name through onCardCheckErr.
 */
package com.talmeria.sdk.mpos;

import android.talmeria.arqII.api.ArqKeyRel;
import android.talmeria.arqII.api.ArqService;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import terminal.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Card check: swipe, insert, tap, timeout and cancel.
 */
public class CardCheckTest extends TerminalTest {
	private static final String TRACK1 = "B6228480402564890018^ZHANG/SAN^2512220";
	private static final String TRACK2 = "6228480402564890018=25122201234";
	private static final String TRACK3 = "996228480402564890018=1561560000";
	private static final String RANDOM_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	private final AtomicReference<String> result = new AtomicReference<String>();
	private String[] tracks;
	private String[] panKsn;
	/**
	 * Each callback sets result. onTrackExistence also keeps the tracks in the order 2, 3, 1,
	 * along with the PAN/KSN pair, for the assertions.
	 */
	private final WtCallback.WtCardCheckCallback callback = new WtCallback.WtCardCheckCallback() {
		@Override
		public void onCardCheckErr(WtCallback.WtCardCheckErrResult wtCardErrResult, int err) {
			result.set(wtCardErrResult.toString());
		}

		@Override
		public void onIccExistence() {
			result.set("icc");
		}

		@Override
		public void onRfExistence() {
			result.set("rf");
		}

		@Override
		public void onTrackExistence(String track2, String track3, String track1, String[] pan_ksn, boolean pinPad) {
			tracks = new String[] { track2, track3, track1 };
			panKsn = pan_ksn;
			result.set("tracks " + pinPad);
		}
	};

	/** A track as the SDK hands it on: hex of its bytes encrypted, zero-padded. */
	private static String plain(String hexTrack, byte[] key, boolean sm4) throws Exception {
		// SM4 works on 16-byte blocks, so the hex must decode to a whole number of them.
		byte[] enc = hex(hexTrack);
		byte[] out = new byte[enc.length];
		if (sm4) {
			SM4Engine engine = new SM4Engine();
			// Passing false sets the engine to decrypt.
			engine.init(false, new KeyParameter(key));
			for (int i = 0; i < enc.length; i += 16) {
				engine.processBlock(enc, i, out, i);
			}
		} else {
			out = des(key, enc, Cipher.DECRYPT_MODE);
		}
		// Strips the NUL bytes that padded the track out to the block size.
		return new String(out).replace("\0", "");
	}

	@Test
	public void swipedCardGivesItsTracksPanAndPinPadFlag() throws Exception {
		loadKeys(1);
		terminal.swipe(TRACK1, TRACK2, TRACK3);
		// With these tracks on the terminal and the keys loaded, the check is expected to report
		// pinPad as true.
		dev.cardOperateExec(true, 5, callback);
		assertEquals("tracks true", await(result));
		assertEquals(TRACK2, plain(tracks[0], TRACK_KEY, false));
		assertEquals(TRACK3, plain(tracks[1], TRACK_KEY, false));
		assertEquals(TRACK1, plain(tracks[2], TRACK_KEY, false));
		// The PAN is the track 2 digits before '='. With no DUKPT key loaded there is no KSN.
		assertEquals("6228480402564890018", panKsn[0]);
		assertNull(panKsn[1]);
	}

	@Test
	public void ksnComesWithTheTracksWhenADukptKeyIsLoaded() throws Exception {
		loadKeys(1);
		ArqService service = ownService();
		// The DUKPT key group is imported through a separate service, which is finished before dev
		// is initialised again on the same terminal.
		new ArqKeyRel(activity, service).importDukptKeyGroup(2, RANDOM_KEY, null, null, "FFFF9876543210E00000", null, null);
		service.OnFinishService();
		dev.initDev(activity, terminal);
		// Only track 2 is swiped, so track 3 comes back null; this track is expected to give
		// pinPad false.
		terminal.swipe(null, "6228480402564890018=25121011234", null);
		dev.cardOperateExec(true, 5, callback);
		assertEquals("tracks false", await(result));
		// With the DUKPT key in place, the KSN given at import comes back as the second element.
		assertEquals("FFFF9876543210E00000", panKsn[1]);
		assertNull(tracks[1]);
	}

	@Test
	public void insertedAndTappedCardsAreReported() {
		Card card = Card.of("6212345678901234567", "2512", "A000000333010101");
		terminal.tap(card);
		// With false as the first argument, the tapped card goes unreported and the check times
		// out. With true, the same tap is reported as rf.
		dev.cardOperateExec(false, 1, callback);
		assertEquals("ERR_TIME_OUT", await(result));
		// Cleared so the next await does not read the previous outcome.
		result.set(null);
		dev.cardOperateExec(true, 5, callback);
		assertEquals("rf", await(result));
		terminal.insert(card);
		result.set(null);
		dev.cardOperateExec(true, 5, callback);
		assertEquals("icc", await(result));
	}

	@Test
	public void cancelAndFailedLinkEndTheCheck() {
		dev.cardOperateExec(true, 30, callback);
		dev.cancel();
		// cancel ends a waiting check with ERR_ESC.
		assertEquals("ERR_ESC", await(result));
		terminal.unplug();
		result.set(null);
		dev.cardOperateExec(true, 30, callback);
		// Once the link is unplugged, the next check fails with ERR_IO.
		assertEquals("ERR_IO", await(result));
	}

	@Test
	public void newCheckEndsTheOneStillWaiting() {
		AtomicReference<String> first = new AtomicReference<String>();
		dev.cardOperateExec(true, 30, new WtCallback.WtCardCheckCallback() {
			public void onCardCheckErr(WtCallback.WtCardCheckErrResult wtCardErrResult, int err) {
				first.set(wtCardErrResult.toString());
			}

			public void onIccExistence() {
				first.set("icc");
			}

			public void onRfExistence() {
			}

			public void onTrackExistence(String t2, String t3, String t1, String[] panKsn, boolean pinPad) {
			}
		});
		// Starting this check while the first is still waiting ends the first with ERR_ESC. Only
		// the second check sees the inserted card.
		dev.cardOperateExec(true, 5, callback);
		terminal.insert(Card.of("6212345678901234567", "2512", "A000000333010101"));
		assertEquals("icc", await(result));
		// first is read without waiting, so ERR_ESC must already be set by the time the second
		// check has reported.
		assertEquals("ERR_ESC", first.get());
	}

	@Test
	public void tracksComeEncryptedByTheAlgorithmOrTheRandomKey() throws Exception {
		loadKeys(1);
		terminal.swipe(TRACK1, TRACK2, TRACK3);
		// The extra argument 1 gives tracks that decrypt here with SM4 under the track key.
		dev.cardOperateExec(true, 1, 5, callback);
		await(result);
		assertEquals(TRACK2, plain(tracks[0], TRACK_KEY, true));

		terminal.swipe(TRACK1, TRACK2, TRACK3);
		result.set(null);
		// With 0 and a random key, the tracks are DES-encrypted under that key instead of the
		// loaded track key.
		dev.cardOperateExecExtend(true, 0, RANDOM_KEY, 5, callback);
		await(result);
		assertEquals(TRACK2, plain(tracks[0], hex(RANDOM_KEY), false));

		// A swipe with no track 2 makes the check fail with ERR_GET_MAG_DATA_FAIL.
		terminal.swipe(TRACK1, null, TRACK3);
		result.set(null);
		dev.cardOperateExec(true, 0, 5, callback);
		assertEquals("ERR_GET_MAG_DATA_FAIL", await(result));
	}
}
