/*
 * Drives ArqService over a fake DataTransmit to check the wire frames it sends and what it makes
 * of replies. Each sent frame is recorded in sent and answered at once: wire builds a reply around
 * answer that echoes the request's sequence, type and id, and parks it in pending until the
 * service's next receive takes it. badCrc corrupts that reply so the resend behaviour can be
 * observed. Tests may also fill pending directly to inject a frame that no request asked for. send
 * wraps the common request path through ArqServerFunction and fails the test unless the exchange
 * returns 0.
 */
package android.talmeria.arqII.api;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The ArqII transport: the wire frame ArqService puts on the link, and the reply it hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class ArqServiceTest {
	/** A link that keeps what is sent and answers each frame with the data given. */
	private final List<byte[]> sent = new ArrayList<byte[]>();
	private byte[] answer;
	private boolean badCrc;
	/**
	 * Written by the send side and read by the service's receive side, so it is volatile. Each
	 * reply is handed out once and then cleared.
	 */
	private volatile byte[] pending;
	private final ArqService service = new ArqService(new DataTransmit() {
		@Override
		public synchronized int _arq_send_frame(byte[] frame) {
			sent.add(frame);
			// Bytes 3, 4 and 5 of a frame are its sequence, type and id, so the reply matches the
			// request it answers.
			pending = wire(frame[3], frame[4], frame[5], answer);
			if (badCrc) {
				// The byte before the closing 0x03 is the CRC's high byte, and flipping its low
				// bit makes the check fail.
				pending[pending.length - 2] ^= 1;
			}
			return 0;
		}

		@Override
		public synchronized byte[] _arq_receive_frame() {
			byte[] b = pending;
			pending = null;
			return b;
		}
	});

	@After
	public void finish() {
		// JUnit runs this after every test, failing ones included, so each test's service is
		// finished.
		service.OnFinishService();
	}

	/** The wire layout, with the CRC of CRC16. */
	private static byte[] wire(byte seq, byte type, byte id, byte[] data) {
		// Layout: 0x02, 0x81, 0x01, sequence, type, id, 0, the data length in BCD, the data, the
		// CRC low byte then high byte, and 0x03. The length byte holds the tens in its high
		// nibble, so 6 bytes give 0x06 and 12 give 0x12. It is only BCD below 100.
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x02);
		f.write(0x81);
		f.write(0x01);
		f.write(seq);
		f.write(type);
		f.write(id);
		f.write(0);
		f.write(data.length / 10 << 4 | data.length % 10);
		f.write(data, 0, data.length);
		byte[] b = f.toByteArray();
		// The CRC runs from the byte after 0x02 to the end of the data, with a zero seed.
		short crc = CRC16.crc16((short) 0, b, 1, b.length - 1);
		f.write(crc);
		f.write(crc >> 8);
		f.write(0x03);
		return f.toByteArray();
	}

	private ArqSimpleTransceiver send(byte[] data) {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut(300);
		trans.appendParameter(data, data.length);
		// Every request here uses type 0x00 and id 0xFE.
		int ret = new ArqServerFunction(RuntimeEnvironment.getApplication(), service)
				.sendRecvMessage((byte) 0x00, (byte) 0xFE, trans);
		assertEquals(0, ret);
		return trans;
	}

	@Test
	public void coreFrameGoesOnTheLinkInTheWireLayout() {
		// the gotocmdframe sample fixes the CRC: 81 01 03 00 FE 00 03 00 00 30 gives 0x260E
		byte[] sample = { 0x02, (byte) 0x81, 0x01, 0x03, 0x00, (byte) 0xFE, 0x00, 0x03, 0x00, 0x00, 0x30, 0x0E, 0x26, 0x03 };
		// The CRC covers the ten bytes from 0x81 through 0x30 and is stored low byte first, as 0E
		// 26.
		assertEquals((short) 0x260E, CRC16.crc16((short) 0, sample, 1, 10));
		answer = new byte[] { 0, 0 };

		send(new byte[] { 0x00, 0x00, 0x30 });

		byte[] frame = sent.get(0);
		// The sequence is whatever the service chose, so it is taken from the sent frame; every
		// other byte must match the layout exactly.
		assertArrayEquals(wire(frame[3], (byte) 0x00, (byte) 0xFE, new byte[] { 0x00, 0x00, 0x30 }), frame);
	}

	@Test
	public void replyIsHandedBackWithItsStatusAndPayload() {
		answer = new byte[] { 0x0A, 0x07, 'v', '1', '.', '2' };

		ArqSimpleTransceiver trans = send(new byte[] { 0x01 });

		// The first two answer bytes become the status 0x0A07, and the remaining four are the
		// data.
		assertEquals((short) 0x0A07, trans.getFrameRespond());
		assertEquals(4, trans.getFrameDataLen());
		byte[] payload = new byte[5];
		// The data is copied at offset 1 of a 5-byte array, which leaves byte 0 as zero.
		assertEquals(4, trans.getFrameData(payload, 1, 4));
		assertArrayEquals("\0v1.2".getBytes(), payload);
	}

	@Test
	public void replyWithBadCrcIsDroppedAndTheRequestResent() {
		answer = new byte[] { 0, 0 };
		badCrc = true;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		trans.setArqTimeOut(100);

		int ret = new ArqServerFunction(RuntimeEnvironment.getApplication(), service)
				.sendRecvMessage((byte) 0x00, (byte) 0x01, trans);

		// With every reply corrupted, the request goes out three times in all and the exchange
		// ends with -3. The status stays at -1 because no reply was accepted.
		assertEquals(-3, ret);
		assertEquals(3, sent.size());
		assertEquals(-1, trans.getFrameRespond());
	}

	@Test
	public void generalErrorOfClass83IsACommunicationError() {
		// Status 0x8301 is expected to map to -7001.
		answer = new byte[] { (byte) 0x83, 0x01 };

		ArqSimpleTransceiver trans = send(new byte[] { 0x01 });

		assertEquals(-7001, trans.check83TypeRespond());
	}

	@Test
	public void noticeOfTheTypeAndIdOfAnEndedExchangeGoesToTheListeners() throws Exception {
		answer = new byte[] { 0, 0 };
		send(new byte[] { 0x00, 0x00, 0x30 });
		List<ArqMessage> heard = Collections.synchronizedList(new ArrayList<ArqMessage>());
		new ArqServerFunction(RuntimeEnvironment.getApplication(), service).registerListener(new ArqReceiverListener.Stub() {
			@Override
			public void actionPerformed(ArqMessage msg) {
				heard.add(msg);
			}
		}, 0x00);

		// pending is filled with no request sent, so the service's next receive delivers it as a
		// frame with the same type and id as the finished exchange.
		pending = wire((byte) 0x40, (byte) 0x00, (byte) 0xFE, new byte[] { 0x01 });

		// Polls up to 100 times at 10 ms, about one second in all, because the listener may be
		// called off the test thread.
		for (int i = 0; i < 100 && heard.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(1, heard.size());
	}
}
