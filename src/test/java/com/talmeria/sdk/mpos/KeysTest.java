/*
 * Tests key handling through WtDevContrl against the terminal from TerminalTest. Each test starts
 * an asynchronous dev call whose callback writes a string or result into an AtomicReference, then
 * await runs the main looper until the value is set. The test then reads terminal.security() to
 * see what was stored. ArqKeyRel calls always come after every dev call in a test, because
 * ownService() destroys dev's link.
 */
package com.talmeria.sdk.mpos;

import android.talmeria.arqII.api.ArqKeyRel;

import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import terminal.Security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Key groups, master and work keys, DUKPT, public-key injection, PED and master KEK.
 */
public class KeysTest extends TerminalTest {

	/**
	 * Both branches report through the same WtFactoryInit callback, so one helper returns "succ"
	 * or "err " plus the code; key and check are used only when ped is false.
	 */
	private String factory(boolean ped, String key, String check) {
		// The reference starts null, and await returns as soon as either callback method sets it.
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtFactoryInit callback = new WtCallback.WtFactoryInit() {
			@Override
			public void onErr(int err) {
				result.set("err " + err);
			}

			@Override
			public void onSucc() {
				result.set("succ");
			}
		};
		if (ped) {
			dev.ped(callback);
		} else {
			dev.SetMasterKek(key, check, callback);
		}
		return await(result);
	}

	@Test
	public void pedClearsTheKeys() throws Exception {
		loadKeys(3);
		assertEquals("succ", factory(true, null, null));
		// After ped, group 3's master key, loaded just before, reads back as null.
		assertNull(terminal.security().key(3, Security.MASTER));
		terminal.refuse(0x0B, 0x01);
		// Once the terminal refuses, the same ped call must fail with -2 instead of succeeding.
		assertEquals("err -2", factory(true, null, null));
	}

	@Test
	public void masterKekIsKeptWhenItsCheckValueMatches() throws Exception {
		// The key given is MASTER in hex, so only checkValue(MASTER) matches; the zero check value
		// is rejected and no KEK is kept.
		assertEquals("err -3", factory(false, "0123456789ABCDEFFEDCBA9876543210", "00000000"));
		assertNull(terminal.security().kek());
		assertEquals("succ", factory(false, "0123456789ABCDEFFEDCBA9876543210", checkValue(MASTER)));
		assertArrayEquals(MASTER, terminal.security().kek());
	}

	/**
	 * Loads into group 7 and flattens the callback into "keyType wtResult err" for a single
	 * comparison.
	 */
	private String loadMain(String key, String check) {
		AtomicReference<String> result = new AtomicReference<String>();
		dev.loadMainKey(7, key, check, "20251231",
				(keyType, workKeyType, wtResult, err) -> result.set(keyType + " " + wtResult + " " + err));
		return await(result);
	}

	@Test
	public void mainKeyIsCheckedByItsCheckValue() throws Exception {
		assertEquals("TYPE_MAIN_KEY WT_SUCC 0", loadMain(utils.hexByte2HexStr(MASTER), checkValue(MASTER)));
		assertArrayEquals(MASTER, terminal.security().key(7, Security.MASTER));
		// A valid 16-byte key whose check value belongs to another key fails with -6.
		assertEquals("TYPE_MAIN_KEY WT_FAIL -6", loadMain(utils.hexByte2HexStr(PIN_KEY), checkValue(MASTER)));
		// A key of 20 hex digits, 10 bytes rather than 16, fails with -2 instead.
		assertEquals("TYPE_MAIN_KEY WT_FAIL -2", loadMain("0123456789ABCDEF0123", checkValue(MASTER)));
	}

	@Test
	public void workKeysAreDecryptedUnderTheMasterKeyAndTheGroupBecomesCurrent() throws Exception {
		assertEquals(WtCallback.WtResult.WT_SUCC, loadKeys(4));
		// loadKeys also makes its group the current one.
		assertEquals(4, dev.getCurrKey());
		assertArrayEquals(PIN_KEY, terminal.security().key(4, Security.PIN));
		assertArrayEquals(MAC_KEY, terminal.security().key(4, Security.MAC));
		assertArrayEquals(TRACK_KEY, terminal.security().key(4, Security.TRACK));
	}

	@Test
	public void wrongWorkKeyCheckValueNamesTheKeyThatFailed() throws Exception {
		loadKeys(4);
		// The work keys are built as loadKeys builds them, except that the MAC key gets the PIN
		// key's check value, so the failure must name TYPE_MAC_KEY.
		String[] keys = new String[3], checks = new String[3];
		byte[][] plain = { PIN_KEY, MAC_KEY, TRACK_KEY };
		for (int i = 0; i < 3; i++) {
			keys[i] = utils.hexByte2HexStr(des(MASTER, plain[i], Cipher.ENCRYPT_MODE));
			checks[i] = checkValue(plain[i]);
		}
		checks[1] = checkValue(PIN_KEY);
		AtomicReference<String> result = new AtomicReference<String>();
		dev.loadWorkKey(4, keys, checks, new String[] { "20251231", "20251231", "20251231" },
				(keyType, workKeyType, wtResult, err) -> result.set(workKeyType + " " + wtResult));
		assertEquals("TYPE_MAC_KEY WT_FAIL", await(result));
	}

	@Test
	public void currentGroupIsTheOneSetAndClearingEmptiesIt() throws Exception {
		loadKeys(9);
		// Group 5 holds no keys, yet setting it current succeeds.
		assertEquals(0, dev.setCurrKey(5));
		assertEquals(5, dev.getCurrKey());
		assertEquals(0, dev.clearKeyGroup(9));
		// Group 51 and group 0 are both refused with -3, and neither call moves the current group
		// off 5.
		assertEquals(-3, dev.setCurrKey(51));
		assertEquals(-3, dev.clearKeyGroup(0));
		assertEquals(5, dev.getCurrKey());
		// The status starts at -1, so reading 0 proves the call wrote it: group 9 is empty after
		// clearing.
		byte[] status = { -1 };
		assertEquals(0, new ArqKeyRel(activity, ownService()).getKeyGroupStatus(0, 9, status));
		assertEquals(0, status[0]);
	}

	@Test
	public void injectedPublicKeyCarriesARandomKeyTheMatchingPrivateKeyDecrypts() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtInjectPublicKey callback = new WtCallback.WtInjectPublicKey() {
			@Override
			public void onSucc(String pubKey) {
				result.set(pubKey);
			}

			@Override
			public void onErr(int err) {
				result.set("err " + err);
			}
		};
		// The modulus goes in hex with exponent 65537; the callback returns, in hex, a 16-byte
		// transport key encrypted under this public key, which the matching private key must
		// decrypt.
		dev.injectPublicKey(modulus.toString(16), "10001", callback);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		byte[] key = rsa.doFinal(hex(await(result)));
		assertEquals(16, key.length);
		assertArrayEquals(terminal.security().transportKey(), key);

		// The reference is reset, so await waits for the new answer; a 2-byte modulus is refused
		// with -4.
		result.set(null);
		dev.injectPublicKey("00FF", "03", callback);
		assertEquals("err -4", await(result));
	}

	@Test
	public void keyRelCallsOfTheLibrary() throws Exception {
		loadKeys(2);
		ArqKeyRel keyRel = new ArqKeyRel(activity, ownService());
		byte[] status = new byte[1];
		assertEquals(0, keyRel.getKeyGroupStatus(0, 2, status));
		// With all four keys of loadKeys in group 2 the status reads 0x0F, and it reads 0 after
		// clearAllKeyGroups.
		assertEquals(0x0F, status[0]);
		assertEquals(0, keyRel.clearAllKeyGroups());
		assertEquals(0, keyRel.getKeyGroupStatus(0, 2, status));
		assertEquals(0, status[0]);
		// Successive keyInjection calls are expected to return 1 and then 2.
		assertEquals(1, keyRel.keyInjection());
		assertEquals(2, keyRel.keyInjection());
		assertEquals(1, keyRel.crlInjection());

		byte[] ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
		String ksn = "FFFF9876543210E00000";
		// The IPEK's check value is computed the same way as checkValue.
		String check = utils.hexByte2HexStr(des(ipek, new byte[8], Cipher.ENCRYPT_MODE), 0, 4);
		// Each of the first two imports leaves one value/check pair null and gives the other a
		// non-matching check, so both fail with -7; the third import passes the IPEK's check in
		// both pairs and succeeds.
		assertEquals(-7, keyRel.importDukptKeyGroup(1, utils.hexByte2HexStr(ipek), "0000000000000000", "00000000",
				ksn, null, null));
		assertEquals(-7, keyRel.importDukptKeyGroup(1, utils.hexByte2HexStr(ipek), null, null,
				ksn, "0000000000000000", "00000000"));
		assertEquals(0, keyRel.importDukptKeyGroup(1, utils.hexByte2HexStr(ipek), "0000000000000000", check,
				ksn, "0000000000000000", check));
		// getCurrKsn reports 10 bytes, but the KSN starts at index 1, so the buffer needs 11.
		byte[] buf = new byte[11];
		assertEquals(10, keyRel.getCurrKsn(buf));
		assertEquals(ksn, utils.hexByte2HexStr(Arrays.copyOfRange(buf, 1, 11)));
	}
}
