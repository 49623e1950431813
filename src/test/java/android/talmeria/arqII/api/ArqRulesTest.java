/*
 * Checks the frame helpers on their own, with no link. It covers BCD and hex conversion in
 * ArqConverts, and how ArqSimpleTransceiver reads the status and data of a reply already placed in
 * its buffer. It also covers how ArqMessage names notices and decodes PIN-finish and prompt-dialog
 * notices. Every byte is written out by hand, so each expected value can be traced straight from
 * the arrays.
 */
package android.talmeria.arqII.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules of the frames that every job rests on: BCD and hex, the reply data, the notices.
 */
@RunWith(RobolectricTestRunner.class)
public class ArqRulesTest {

	@Test
	public void bcdAndHexConversions() {
		byte[] bcd = new byte[2];
		// Each pair of decimal digits goes into one byte, so 1024 becomes 0x10 then 0x24 across
		// the two bytes.
		ArqConverts.dec2Bcd(1024, bcd, 2);
		assertArrayEquals(new byte[] { 0x10, 0x24 }, bcd);
		assertEquals(1024, ArqConverts.bcd2Dec(bcd, 2));
		// a length that is not BCD must not pass as one
		assertEquals(-1, ArqConverts.bcd2Dec(new byte[] { 0x1A, 0x00 }, 2));
		// Upper and lower case hex are both accepted. An odd length, a non-hex digit or null gives
		// null rather than a partial array.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, ArqConverts.hexStr2HexByte("0aFF"));
		assertNull(ArqConverts.hexStr2HexByte("ABC"));
		assertNull(ArqConverts.hexStr2HexByte("0G"));
		assertNull(ArqConverts.hexStr2HexByte(null));
	}

	@Test
	public void replyDataIsCopiedOnlyAsFarAsItAndTheBufferGo() {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		// The length field 5 covers the two status bytes plus the three data bytes 1, 2, 3 that
		// the assertions below read back.
		byte[] reply = { 0x00, 0x01, 0x00, 0x05, 0x00, 0x00, 1, 2, 3 };
		System.arraycopy(reply, 0, trans.getTransceiverBuffer(), 0, reply.length);
		// Until the receive flag is set, the status reads as -1 even though the buffer already
		// holds a reply.
		assertEquals(-1, trans.getFrameRespond());
		trans.setReceiveFlag(true);
		assertEquals(0, trans.getFrameRespond());
		byte[] buf = new byte[4];
		// Copying at offset 2 with room for 3 stops at the end of the 4-byte buffer. Only 1 and 2
		// land, and 2 is returned.
		assertEquals(2, trans.getFrameData(buf, 2, 3));
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, buf);
		// Given room to spare, only the 3 data bytes are copied.
		assertEquals(3, trans.getFrameData(new byte[8], 0, 8));
		assertEquals(0, trans.check83TypeRespond());
	}

	@Test
	public void noticesAreNamedAndRead() {
		// A notice code with no name, here 0x0001, gives an empty action rather than null.
		assertEquals("intent.provider.safety.trigge", new ArqMessage(0x0080, new byte[4]).getAction());
		assertEquals("", new ArqMessage(0x0001, new byte[4]).getAction());
		byte[] pin = new byte[8];
		// Code 04 82 with length 9: one status byte, then the eight PIN bytes that are copied into
		// pin.
		byte[] finish = { 0x04, (byte) 0x82, 0x00, 0x09, 0x00, 1, 2, 3, 4, 5, 6, 7, 8 };
		assertEquals(ArqInput.PinInputRes.PIN_ENTER, new ArqMessage(0x0482, finish).RecvPinFinishNotification(pin));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, pin);
		// A non-zero status byte turns the same notice into PIN_GET_FAIL.
		finish[4] = 0x09;
		assertEquals(ArqInput.PinInputRes.PIN_GET_FAIL, new ArqMessage(0x0482, finish).RecvPinFinishNotification(pin));
		DialogContent content = new DialogContent();
		// After the code and length come the timeout 30, the text byte count 4, and four text
		// bytes that the assertion reads back as the dialog text.
		new ArqMessage(0x0981, new byte[] { 0x09, (byte) 0x81, 0x00, 0x06, 30, 4, (byte) 0xC7, (byte) 0xEB, (byte) 0xB2,
				(byte) 0xE5 }).RecvPromptDialog(content);
		assertEquals("请插|30", content.getText() + "|" + content.getTimeouts());
	}
}
