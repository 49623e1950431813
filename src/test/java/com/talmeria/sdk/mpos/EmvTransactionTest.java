/*
 * Runs EMV transactions through WtDevContrl and the lower library against the simulated terminal,
 * after emvReady has loaded the default EMV parameters and the keys. present makes the terminal
 * hold a card and runs two card checks first. online then starts the contact or contactless flow,
 * expects the PAN, continues and returns the next event. Every callback appends a string to
 * events, and next waits for the list to grow, so events are read in order. Dialogs raised on the
 * Activity are found with ShadowDialog and answered by clicking, and the terminal's received
 * commands show what reached it.
 */
package com.talmeria.sdk.mpos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqMessage;
import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.ArqReceiverListener;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.EmvParam;
import android.talmeria.arqII.api.EmvReturn;
import android.talmeria.arqII.api.onPinListener;
import android.talmeria.arqII.api.onPinProcessListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import terminal.Card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EMV transactions: contact, contactless and qPBOC, with the terminal's dialogs and PIN.
 */
public class EmvTransactionTest extends TerminalTest {
	private static final String PAN = "6212345678901234567";
	private static final String AID = "A000000333010101";
	private static final EmvParam.TransType GOODS = EmvParam.TransType.EMV_TRANS_GOODS;

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private byte[] onlinePin, onlineTrack2, onlineIcc, completeIcc;
	/**
	 * Besides logging, the online and completion callbacks keep their byte arrays for the
	 * assertions.
	 */
	private final WtCallback.WtEmvExecCallback callback = new WtCallback.WtEmvExecCallback() {
		@Override
		public void onError(WtCallback.WtEmvExecErrResult wtResult, int err) {
			events.add("error " + wtResult);
		}

		@Override
		public void onEmvGetPan(String pan) {
			events.add("pan " + pan);
		}

		@Override
		public void onEmvRequestOnline(String pan, String appExpireDate, String cardSn, byte[] pin, byte[] track2,
				byte[] iccData) {
			onlinePin = pin;
			onlineTrack2 = track2;
			onlineIcc = iccData;
			events.add("online " + pan);
		}

		@Override
		public void onComplete(TRANS_RESULT result, byte[] iccData, byte[] scriptResult, boolean signatureReq,
				int transRet) {
			completeIcc = iccData;
			events.add("complete " + result);
		}
	};

	/** initEmv loads the default AIDs, CAPK and configuration; then the keys. */
	@Before
	public void emvReady() throws Exception {
		AtomicReference<WtCallback.EmvInitState> state = new AtomicReference<WtCallback.EmvInitState>();
		dev.initEmv(0, state::set);
		await(state);
		loadKeys(1);
	}

	/** The card is checked as an app does before the transaction: with SM4 tracks, then plainly, with 3DES. */
	private void present(Card card, boolean rf) {
		if (rf) {
			terminal.tap(card);
		} else {
			terminal.insert(card);
		}
		AtomicReference<String> seen = new AtomicReference<String>();
		WtCallback.WtCardCheckCallback check = new WtCallback.WtCardCheckCallback() {
			public void onCardCheckErr(WtCallback.WtCardCheckErrResult result, int err) {
				seen.set("err");
			}

			public void onIccExistence() {
				seen.set("icc");
			}

			public void onRfExistence() {
				seen.set("rf");
			}

			public void onTrackExistence(String t2, String t3, String t1, String[] panKsn, boolean pinPad) {
				seen.set("tracks");
			}
		};
		dev.cardOperateExec(true, 1, 5, check);
		// A chip or tapped card reports its presence rather than tracks, in both forms of the
		// check.
		assertEquals(rf ? "rf" : "icc", await(seen));
		seen.set(null);
		dev.cardOperateExec(true, 5, check);
		assertEquals(rf ? "rf" : "icc", await(seen));
	}

	private String next() {
		int n = events.size();
		// Returns the event at index n, the first one added after the list's size was read.
		await(() -> events.size() > n);
		return events.get(n);
	}

	private String online(Card card, boolean rf) {
		present(card, rf);
		if (rf) {
			dev.RfPbocExec(GOODS, 12.50, false, callback);
		} else {
			dev.IccPbocExec(GOODS, 12.50, false, callback);
		}
		// The flow first stops at the PAN and waits for ContinuePbocExec.
		assertEquals("pan " + PAN, next());
		dev.ContinuePbocExec(callback);
		return next();
	}

	@Test
	public void contactTransactionGoesOnlineAndIsAccepted() throws Exception {
		Card card = Card.of(PAN, "2512", AID);
		assertEquals("online " + PAN, online(card, false));
		String icc = utils.hexByte2HexStr(onlineIcc);
		// The amount 12.50 appears as 000000001250 under 9F02, 9C holds 00 for goods, 9F27 holds
		// 80, 9F26 holds 8 bytes and 84 holds the AID.
		assertTrue(icc, icc.contains("9F0206000000001250") && icc.contains("9C0100") && icc.contains("9F270180")
				&& icc.matches(".*9F2608[0-9A-F]{16}.*") && icc.contains("8408" + AID));
		// The PAN, separator D, expiry 2512 and the rest of track 2 make 37 digits. Padding with F
		// to 38 gives 19 whole bytes before DES.
		byte[] track2 = hex(utils.rightPad(PAN + "D2512" + "2201234500000", 38, 'F'));
		assertArrayEquals(des(TRACK_KEY, track2, Cipher.ENCRYPT_MODE), onlineTrack2);

		// Response code "00" with issuer data 91 0A and ten bytes: the transaction is accepted and
		// 9F27 becomes 40.
		dev.IccPbocOnlineAuthExec("00".getBytes(), hex("910A1122334455667788AABB"), callback);
		assertEquals("complete EMV_TRANS_ACCEPT", next());
		assertTrue(utils.hexByte2HexStr(completeIcc).contains("9F270140"));
		IccInfo info = dev.getIcCardInfo();
		// The card details stay readable after completion, with app expiry 251231 and card
		// sequence 001.
		assertEquals(PAN + "|2512|251231|001", info.getPan() + "|" + info.getCardExpireDate() + "|"
				+ info.getAppExpireDate() + "|" + info.getCardSn());
		assertArrayEquals(onlineTrack2, info.getTrack2());
	}

	@Test
	public void declinedAndUnknownAidEndTheTransaction() {
		online(Card.of(PAN, "2512", AID), false);
		// Response code "05" with no issuer data ends in denial.
		dev.IccPbocOnlineAuthExec("05".getBytes(), null, callback);
		assertEquals("complete EMV_TRANS_DENIAL", next());

		// A card whose AID is not among the loaded defaults ends the transaction before any PAN
		// event.
		present(Card.of(PAN, "2512", "A0000000041010"), false);
		dev.IccPbocExec(GOODS, 12.50, false, callback);
		assertEquals("complete EMV_TRANS_TERMINATE", next());
	}

	@Test
	public void contactlessRunsTheFullFlowAndQpbocDecidesByTheOfflineBalance() {
		assertEquals("online " + PAN, online(Card.of(PAN, "2512", AID), true));
		dev.IccPbocOnlineAuthExec("00".getBytes(), null, callback);
		assertEquals("complete EMV_TRANS_ACCEPT", next());

		// 9F79 set to 000000010000, which is 100.00 in the same form as 9F02, is the balance the
		// qPBOC decisions compare against.
		Card card = Card.of(PAN, "2512", AID).tag(0x9F79, "000000010000");
		present(card, true);
		dev.QpbocExec(GOODS, 12.50, false, callback);
		// 12.50 is within the balance and is accepted offline; 200 exceeds it and goes online.
		// With the third argument true, even 12.50 goes online.
		assertEquals("complete EMV_TRANS_QPBOC_ACCEPT", next());
		dev.QpbocExec(GOODS, 200, false, callback);
		assertEquals("complete EMV_TRANS_QPBOC_ONLINE", next());
		dev.QpbocExec(GOODS, 12.50, true, callback);
		assertEquals("complete EMV_TRANS_QPBOC_ONLINE", next());
	}

	@Test
	public void fallbackIsRestartedOnceThenReported() {
		present(Card.of(PAN, "2512", AID).fallback(), false);
		long starts = terminal.received().stream().filter(c -> c.startsWith("0901")).count();
		dev.IccPbocExec(GOODS, 12.50, false, callback);
		assertEquals("complete EMV_TRANS_FALLBACK", next());
		// Two more start commands of type 09 id 01 appear: the first attempt and one restart,
		// after which the fallback is reported.
		assertEquals(starts + 2, terminal.received().stream().filter(c -> c.startsWith("0901")).count());

		// a chip read that fails once goes on in the restarted transaction
		present(Card.of(PAN, "2512", AID).fallback(1), false);
		dev.IccPbocExec(GOODS, 12.50, false, callback);
		assertEquals("pan " + PAN, next());
	}

	private Dialog dialog;

	/** Waits for the next dialog on the Activity. */
	private AlertDialog nextDialog() {
		Dialog before = dialog;
		// Waits for a showing dialog other than the last one seen, then remembers it for the next
		// call.
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		dialog = ShadowDialog.getLatestDialog();
		return (AlertDialog) dialog;
	}

	@Test
	public void noticesAreShownAndTheAnswersReachTheTerminal() throws Exception {
		// The card offers a second application and carries 9F62 and 9F61 values. In turn it raises
		// a prompt, a confirmation, an account-type choice, the certificate check and a PIN entry.
		Card card = Card.of(PAN, "2512", AID).app("A000000333010102", "CREDIT")
				.tag(0x9F62, "00").tag(0x9F61, "313130313031")
				.ask("prompt", "confirm", "acctype", "cert", "pin");
		// The PIN keys are queued on the terminal before the transaction starts.
		terminal.type("123456E");
		present(card, false);
		dev.IccPbocExec(GOODS, 12.50, false, callback);
		// Item 1 picks the second application, whose AID later shows up in tag 84.
		shadowOf(nextDialog()).clickOnItem(1);
		assertEquals("pan " + PAN, next());
		dev.ContinuePbocExec(callback);
		// The prompt and the confirmation are both accepted, then item 1 of the account-type list
		// is chosen.
		nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		nextDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(nextDialog()).clickOnItem(1);
		AlertDialog cert = nextDialog();
		// The certificate dialog shows the number held in 9F61.
		assertTrue(shadowOf(cert).getMessage().toString().contains("110101"));
		cert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("online " + PAN, next());
		// The typed 123456 reaches the online request as the PIN block under the PIN key.
		assertArrayEquals(pinBlock(PIN_KEY, "123456", PAN), onlinePin);
		assertTrue(utils.hexByte2HexStr(onlineIcc).contains("8408A000000333010102"));
		// An entry of 098310 must be among the commands the terminal received.
		assertTrue(terminal.received().contains("098310"));

		// Response code "01" raises a referral dialog showing the PAN, and accepting it completes
		// the transaction.
		dev.IccPbocOnlineAuthExec("01".getBytes(), null, callback);
		AlertDialog referral = nextDialog();
		assertTrue(shadowOf(referral).getMessage().toString().contains(PAN));
		referral.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("complete EMV_TRANS_ACCEPT", next());
	}

	@Test
	public void emvPinProcessOfTheLibrary() throws Exception {
		ArqService service = ownService();
		ArqPinLib pinLib = new ArqPinLib(activity, service);
		List<String> notices = Collections.synchronizedList(new ArrayList<String>());
		// An array lets the listener reach the library it is passed to while that library is still
		// being built.
		ArqEmvLib[] lib = new ArqEmvLib[1];
		lib[0] = new ArqEmvLib(activity, service, new ArqReceiverListener.Stub() {
			@Override
			public void actionPerformed(ArqMessage msg) {
				if (msg.getAction().equals("emv.provider.emv_return")) {
					EmvReturn ret = new EmvReturn();
					msg.RecvEmvReturn(ret, lib[0]);
					notices.add("return " + ret.getTransRet() + " " + ret.isPinExist());
				} else if (!msg.getAction().contains("pin_input_count") && !msg.getAction().contains("pin_finish")) {
					notices.add(msg.getAction());
				}
			}
		});
		List<String> pin = Collections.synchronizedList(new ArrayList<String>());
		onPinProcessListener listener = new onPinProcessListener() {
			public void onPinInputReturn(int count) {
				pin.add("" + count);
			}

			public void onGetPinData(byte[] block) {
				pin.add(utils.hexByte2HexStr(block));
			}

			public void onError(onPinListener.ERR_STATE state, String errorMessage) {
				pin.add(state.toString());
			}
		};
		// One card that asks for a PIN serves all three rounds.
		terminal.insert(Card.of(PAN, "2512", AID).ask("pin"));
		String block = utils.hexByte2HexStr(pinBlock(PIN_KEY, "4321", PAN));
		// Each round runs the same EMV start, continue and PIN steps, but enters the PIN through a
		// different emvPinProcessExe overload.
		for (int form = 1; form <= 3; form++) {
			EmvParam param = new EmvParam();
			lib[0].startEmv(param);
			// The first startEmv must report return 0 with no PIN before the continue step.
			await(() -> notices.contains("return 0 false"));
			param.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_CONTINUE);
			lib[0].startEmv(param);
			await(() -> notices.contains("emv.provider.pin_input_notification"));
			// Cleared before typing, so this round's four counts and its block start at index 0.
			pin.clear();
			terminal.type("4321");
			if (form == 1) {
				pinLib.emvPinProcessExe(0, 6, 30, listener);
			} else if (form == 2) {
				pinLib.emvPinProcessExe(6, 0, AID);
			} else {
				pinLib.emvPinProcessExe(0, new byte[8]);
			}
			// Four count callbacks, one per typed digit, must arrive before the PIN is confirmed.
			await(() -> pin.size() == 4);
			pinLib.emvPinProcessEnd(ArqEmvLib.ConfirmRes.CONFIRM_YES);
			// Confirming yields the PIN block and a return of 3 with a PIN present.
			await(() -> pin.size() == 5 && notices.contains("return 3 true"));
			assertEquals("[1, 2, 3, 4, " + block + "]", pin.toString());
			// The terminal must have received a command starting with 09 87 whose data byte equals
			// the round number.
			String answer = "09870" + form;
			assertTrue(terminal.received().stream().anyMatch(c -> c.startsWith(answer)));
			// Cleared so the next round waits on its own notices.
			notices.clear();
		}
	}
}
