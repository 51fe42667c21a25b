/*
 * Checks the Modem singleton on the simulated terminal in two ways: a full dial, write, read-back
 * and hang-up cycle, and that calls answer ERROR_INVALID_HANDLE while another handle holds the
 * modem. Both tests share one instance, so the After method closes it to free the device for the
 * next test.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModemTest {
	/**
	 * getInstance hands every test the same object, so a handle left open by one test would still
	 * be open in the next without the close below.
	 */
	private final Modem modem = Modem.getInstance();

	@After
	public void close() {
		modem.close();
	}

	@Test
	public void dialWriteReadBackHangUp() {
		assertEquals(Modem.ERROR_NONE, modem.open());
		assertEquals(Modem.ERROR_NONE, modem.initDial(Modem.BPS_2400, Modem.PAR_NO, Modem.DBS_8DBS));
		assertEquals(Modem.ERROR_NONE, modem.dial("0123456"));
		BytesBuffer info = new BytesBuffer();
		// getLineStatus fills info with the dialled number, so the bytes read back are expected to
		// spell "0123456".
		assertEquals(Modem.STATE_OK, modem.getLineStatus(info));
		assertEquals("0123456", new String(info.getData()));
		// Offset 1 and length 5 pick "hello" out of "xhelloy", and write answers the count of
		// bytes sent.
		assertEquals(5, modem.write(0, "xhelloy".getBytes(), 1, 5));
		byte[] in = new byte[8];
		// Only the 5 echoed bytes arrive, though 6 are allowed, so in[2..6] gets "hello" and
		// in[0], in[1] and in[7] stay zero.
		assertEquals(5, modem.read(1000, in, 2, 6));
		assertArrayEquals("\0\0hello\0".getBytes(), in);
		assertTrue(modem.isInputBufferEmpty());
		assertEquals(Modem.ERROR_NONE, modem.dialOff());
		// After dialOff the line reports no carrier, and a null info buffer is accepted.
		assertEquals(Modem.STATE_NOCARRIER, modem.getLineStatus(null));
	}

	@Test
	public void aCallWithoutOpenAnswersMinusOne() {
		IModem.DeviceHandle other = IModem.DeviceHandle.open("MODEM"); // the line is taken
		// The handle opened above keeps the modem busy, so open fails with a negative value and
		// the modem stays closed.
		assertTrue(modem.open() < 0);
		assertFalse(modem.isOpen());
		assertEquals(Modem.ERROR_INVALID_HANDLE, modem.initDial(Modem.BPS_2400, Modem.PAR_NO, Modem.DBS_8DBS));
		assertEquals(Modem.ERROR_INVALID_HANDLE, modem.read(0, new byte[1], 0, 1));
		// Releasing the other handle is what lets open succeed again.
		other.close();
		assertEquals(Modem.ERROR_NONE, modem.open());
	}
}
