/*
 * Tests initEmv and the AID and CAPK update tasks against the simulated terminal's EMV store.
 * initEmv and update turn the callback into a value and wait for it. written counts commands of
 * type 0x08, so a second initEmv can be shown to write nothing. Failures come from the terminal: a
 * missing kernel, a refused command of type 0x08, or a Terminal subclass that drops the kernel
 * partway through.
 */
package com.talmeria.sdk.mpos;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import terminal.Terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * EMV set-up: initEmv with the default parameters, and AID and CAPK updates.
 */
public class EmvSetupTest extends TerminalTest {
	/**
	 * TLV records in order: 9F06 with 5 bytes, 9F22 with 1 byte, then DF02 with the long-form
	 * length 81 80, which is 128 bytes written as 256 hex digits, then DF04 and DF05. The terminal
	 * lists the key as the 9F06 value followed by the 9F22 byte.
	 */
	private static final String CAPK = "9F0605A0000000039F220192DF0281" + "80" + utils.rightPad("", 256, 'C')
			+ "DF040103DF050420301231";

	private WtCallback.EmvInitState initEmv() {
		AtomicReference<WtCallback.EmvInitState> state = new AtomicReference<WtCallback.EmvInitState>();
		dev.initEmv(0, state::set);
		return await(state);
	}

	private long written() {
		return terminal.received().stream().filter(c -> c.startsWith("08")).count();
	}

	@Test
	public void initEmvLoadsTheDefaultsIntoAnEmptyTerminal() {
		assertEquals(WtCallback.EmvInitState.EMVINIT_SUCC, initEmv());
		assertEquals(Arrays.asList("A000000333010101", "A000000333010102", "A000000333010103"), terminal.emv().aids());
		assertEquals(Arrays.asList("A000000333F0"), terminal.emv().capks());
		assertTrue(terminal.emv().hasConfig());
		List<String> received = terminal.received();
		// The first command of type 07 id 01 must come after some command of type 00 id 03.
		int init = received.indexOf(received.stream().filter(c -> c.startsWith("0701")).findFirst().get());
		assertTrue(received.subList(0, init).stream().anyMatch(c -> c.startsWith("0003")));
	}

	@Test
	public void initEmvWithParametersInPlaceLoadsNothing() {
		initEmv();
		long written = written();
		assertEquals(WtCallback.EmvInitState.EMVINIT_SUCC, initEmv());
		assertEquals(written, written());
	}

	@Test
	public void absentKernelAndRefusedFileAreReported() {
		terminal.emv().setKernel(false);
		assertEquals(WtCallback.EmvInitState.EMVLIB_LOAD_ERR, initEmv());
		terminal.emv().setKernel(true);
		terminal.refuse(0x08, 0x02);
		// Refusing type 0x08 id 0x02 makes initEmv fail with EMVFILE_LOAD_ERR.
		assertEquals(WtCallback.EmvInitState.EMVFILE_LOAD_ERR, initEmv());
		// a refused configuration or AID file on an empty terminal, after the files before it were taken
		for (int file : new int[] { 0x03, 0x01 }) {
			// A fresh terminal for each case, so the refusal hits an empty terminal being loaded
			// from scratch.
			terminal = new Terminal();
			dev.initDev(activity, terminal);
			terminal.refuse(0x08, file);
			assertEquals(WtCallback.EmvInitState.EMVFILE_LOAD_ERR, initEmv());
		}
		// the defaults are taken, but the init after them still fails
		terminal = new Terminal() {
			private int inits;

			@Override
			public synchronized int _arq_send_frame(byte[] f) {
				// Bytes 4 and 5 are the frame's type and id. The second 07 01 command removes the
				// kernel just before it is handled, so the init after the loaded defaults fails.
				if (f[4] == 0x07 && f[5] == 0x01 && ++inits == 2) {
					emv().setKernel(false);
				}
				return super._arq_send_frame(f);
			}
		};
		dev.initDev(activity, terminal);
		assertEquals(WtCallback.EmvInitState.EMVFILE_LOAD_ERR, initEmv());
	}

	private String update(boolean capk, String... records) {
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtEmvParamUpdate callback = new WtCallback.WtEmvParamUpdate() {
			@Override
			public void onErr(WtCallback.WtEmvParamUpdateErrResult errResult, int err) {
				result.set(errResult.toString());
			}

			@Override
			public void onSucc() {
				result.set("succ");
			}
		};
		if (capk) {
			dev.emvCapkUpdateTask(records, callback);
		} else {
			dev.emvAidUpdateTask(records, callback);
		}
		return await(result);
	}

	@Test
	public void aidRecordsAreParsedAndWritten() {
		// Two records give the two 9F06 values in order, and other tags such as DF01 and 9F08 may
		// sit alongside them.
		assertEquals("succ", update(false, "9F0607A0000000031010DF0101009F08020030", "9FB402815D221EE4025D"));
		assertEquals(Arrays.asList("A0000000031010", "A0000000041010"), terminal.emv().aids());
		// 9F06 declares 7 bytes but only 3 follow, so parsing fails.
		assertEquals("EMV_PARAM_PARSE_FAIL", update(false, "9F0607A00000"));
		// A record with no 9F06 lacks a required element.
		assertEquals("EMV_MUST_ELEM_MISS", update(false, "DF010100"));
		terminal.refuse(0x08, 0x01);
		assertEquals("EMV_FILE_OPER_FAIL", update(false, "9F0607A0000000651010"));
	}

	@Test
	public void capkRecordsAreParsedAndWritten() {
		assertEquals("succ", update(true, CAPK));
		assertEquals(Arrays.asList("A00000000392"), terminal.emv().capks());
		// Without a DF02 record the CAPK is missing a required element.
		assertEquals("EMV_MUST_ELEM_MISS", update(true, "9F0605A0000000039F220192DF040103"));
	}
}
