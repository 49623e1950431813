/*
 * Runs MACs, PIN blocks and track encryption through WtDevContrl and the PIN library. Each result
 * is compared with the same value worked out in the test, using DES, SM4 and pinBlock from
 * TerminalTest. mac reimplements the three MAC algorithms. macOf and pinOf run the device call and
 * flatten its callback into one string of result, error code and hex. Most checks load keys with
 * loadKeys(1) first; without them the MAC fails.
 */
package com.talmeria.sdk.mpos;

import android.talmeria.arqII.api.ArqPinLib;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * MACs, PIN blocks and track encryption with the keys loaded, against the test's own computation.
 */
public class CryptoTest extends TerminalTest {
	private static final String PAN = "6228480402564890018";
	private static final byte[] DATA = "0200 3000 payment of 12.50 at the shop".getBytes();
	private static final byte[] RANDOM_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

	/** 0 X9.9 (CBC, whole key), 1 ECB (xor of the blocks, encrypted), 2 X9.19. */
	private static byte[] mac(int alg, byte[] key, byte[] data) throws Exception {
		// Zero-pads to whole 8-byte blocks, so the 38-byte DATA becomes 40 bytes.
		byte[] d = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		// X9.19 chains with only the left 8 bytes of the key.
		byte[] k = alg == 2 ? Arrays.copyOf(key, 8) : key;
		byte[] v = new byte[8];
		for (int i = 0; i < d.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				v[j] ^= d[i + j];
			}
			// Algorithms 0 and 2 chain as CBC. Algorithm 1 only XORs the blocks here and encrypts
			// once after the loop.
			v = alg == 1 ? v : des(k, v, Cipher.ENCRYPT_MODE);
		}
		if (alg == 1) {
			return des(key, v, Cipher.ENCRYPT_MODE);
		}
		// For X9.19 the chained result is decrypted with the right half of the key, then encrypted
		// again with the left half.
		return alg == 0 ? v : des(k, des(Arrays.copyOfRange(key, 8, 16), v, Cipher.DECRYPT_MODE), Cipher.ENCRYPT_MODE);
	}

	private String macOf(int alg, String randomKey) {
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtMacCallback callback = (wtResult, err, mac) -> result.set(wtResult + " " + err + " "
				+ utils.hexByte2HexStr(mac));
		if (randomKey == null) {
			dev.macCalculate(alg, DATA, callback);
		} else {
			dev.macCalculateExtend(alg, DATA, randomKey, callback);
		}
		return await(result);
	}

	@Test
	public void macOfEachAlgorithmUnderTheMacKey() throws Exception {
		// Before any key is loaded, the MAC fails with -4 and an all-zero MAC.
		assertEquals("WT_FAIL -4 0000000000000000", macOf(0, null));
		loadKeys(1);
		for (int alg = 0; alg <= 2; alg++) {
			assertEquals("WT_SUCC 0 " + utils.hexByte2HexStr(mac(alg, MAC_KEY, DATA)), macOf(alg, null));
		}
	}

	@Test
	public void macExtendUsesTheRandomKey() throws Exception {
		assertEquals("WT_SUCC 0 " + utils.hexByte2HexStr(mac(2, RANDOM_KEY, DATA)),
				macOf(2, utils.hexByte2HexStr(RANDOM_KEY)));
	}

	private String pinOf(Integer desMode, String randomKey, String pin) {
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtPinCallback callback = (wtResult, err, pinBlock) -> result.set(wtResult + " "
				+ utils.hexByte2HexStr(pinBlock));
		if (desMode == null) {
			dev.pinCalculate(PAN, pin, callback);
		} else {
			dev.pinCalculateExtend(desMode, randomKey, PAN, pin, callback);
		}
		return await(result);
	}

	@Test
	public void pinBlockUnderThePinKey() throws Exception {
		loadKeys(1);
		assertEquals("WT_SUCC " + utils.hexByte2HexStr(pinBlock(PIN_KEY, "123456", PAN)), pinOf(null, null, "123456"));
		// An empty PIN and a 13-digit PIN are both refused with an all-zero block.
		assertEquals("WT_FAIL 0000000000000000", pinOf(null, null, ""));
		assertEquals("WT_FAIL 0000000000000000", pinOf(null, null, "1234567890123"));
	}

	@Test
	public void pinBlockExtendUnderThePinKeyOrTheRandomKey() throws Exception {
		loadKeys(1);
		// Mode 0x40 with no random key is expected to use the loaded PIN key, while mode 0 with a
		// random key uses that key.
		assertEquals("WT_SUCC " + utils.hexByte2HexStr(pinBlock(PIN_KEY, "8888", PAN)), pinOf(0x40, null, "8888"));
		assertEquals("WT_SUCC " + utils.hexByte2HexStr(pinBlock(RANDOM_KEY, "8888", PAN)),
				pinOf(0, utils.hexByte2HexStr(RANDOM_KEY), "8888"));
	}

	@Test
	public void trackDataIsEncryptedInPlaceUnderTheTrackKey() throws Exception {
		loadKeys(1);
		byte[] track = "6228480402564890=2512".getBytes();
		// The 21-byte track is zero-padded to 32 bytes so the cipher has room to work in place.
		byte[] data = Arrays.copyOf(track, 32);
		assertEquals(0, dev.trackDataEnc(0, data));
		// The DES result spans 24 bytes: the 21 track bytes rounded up to whole 8-byte blocks.
		assertArrayEquals(des(TRACK_KEY, track, Cipher.ENCRYPT_MODE), Arrays.copyOf(data, 24));

		data = Arrays.copyOf(track, 32);
		assertEquals(0, dev.trackDataEnc(1, data));
		SM4Engine sm4 = new SM4Engine();
		// Passing true sets SM4 to encrypt; the 32 bytes form two 16-byte blocks.
		sm4.init(true, new KeyParameter(TRACK_KEY));
		byte[] expected = new byte[32];
		byte[] plain = Arrays.copyOf(track, 32);
		sm4.processBlock(plain, 0, expected, 0);
		sm4.processBlock(plain, 16, expected, 16);
		assertArrayEquals(expected, data);
		// the cipher pads to its block: data that is not a whole block has no room in place
		assertEquals(-6, dev.trackDataEnc(0, track));
	}

	@Test
	public void libraryEncryptPinDataGivesTheSamePinBlock() throws Exception {
		loadKeys(1);
		byte[] block = new byte[8];
		// With 1 as its first argument, the library's encryptPinData is expected to give the same
		// block as pinBlock under the PIN key.
		assertEquals(0, new ArqPinLib(activity, ownService()).encryptPinData(1, "123456", PAN, block));
		assertArrayEquals(pinBlock(PIN_KEY, "123456", PAN), block);
	}
}
