/*
 * Exercises FelicaReader on a simulated field. Opening the device and setting a parameter are
 * stored as field settings, and closing removes the open mode. FeliCa frames go out synchronously
 * or with a listener. The listener path is checked for refusing a second pending command, ignoring
 * events tagged for another reader, timing out when no card answers, and not staying busy when the
 * service throws before it takes a command.
 */
package com.landicorp.android.eptapi.device;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactlessCards;
import terminal.ContactlessCards.Card;
import terminal.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class FelicaReaderTest {
	private static final String IDM = "012E4CD1A2B3C4D5";
	/** Polling for any system code */
	private static final String POLLING = "0600FFFF0000";

	@Test
	public void sendsFelicaCommands() throws Exception {
		DeviceService service = Terminal.start();
		ContactlessCards field = service.device(ContactlessCards.class);
		FelicaReader felica = FelicaReader.getInstance();
		assertEquals(0, felica.openDevice(FelicaReader.OM_MIFS_TYPEF));
		// openDevice and setParamConfig are checked through the entries they leave in the
		// simulated field's settings map.
		assertEquals(Integer.valueOf(FelicaReader.OM_MIFS_TYPEF), field.settings.get("Felica open"));
		assertEquals(0, felica.setParamConfig(FelicaReader.PARAM_MIFS_CARRIER_SET, 1));
		assertEquals(Integer.valueOf(1), field.settings.get("Felica param 19"));
		BytesBuffer resp = new BytesBuffer();
		field.card = new Card(ContactlessCards.FELICA, hexString2Bytes(IDM));
		// Both frames begin with their length. The 6-byte polling command starts with 06. The
		// reply starts with 0x12 = 18 bytes: length, code 01, the 8-byte IDm and 8 further bytes.
		assertEquals(0, felica.felicaCommand(100, hexString2Bytes(POLLING), resp));
		assertEquals("1201" + IDM + "012022042767FFFF", bytes2HexString(resp.getData()));

		List<String> log = new ArrayList<>();
		FelicaReader.OnCommandListener listener = new FelicaReader.OnCommandListener() {
			@Override
			public void onSuccess(byte[] response) {
				log.add(bytes2HexString(response));
			}

			@Override
			public void onError(int errorCode) {
				log.add("error " + errorCode);
			}
		};
		// Request Response frame: length 0x0A = 10 bytes, command 04 and the card's IDm; the card
		// answers 0B05, the IDm and one more byte.
		felica.felicaCommand(100, hexString2Bytes("0A04" + IDM), listener);
		// one command at a time: the second is refused while the first is pending
		felica.felicaCommand(100, hexString2Bytes(POLLING), listener);
		// a reply for another reader is not this command's
		service.sendEvent(MasterController.getInstance().getDefaultAppName(), FelicaReader.OnCommandListener.ID, 0, p -> {
			p.writeInt(FelicaReader.ERROR_NONE);
			p.writeByteArray(new byte[] {1});
			p.writeString(RFCardReader.DEVICE_EXTERNAL);
		});
		Terminal.idle();
		// a Request Response for another card's IDm gets no answer
		felica.felicaCommand(100, hexString2Bytes("0A040000000000000000"), listener);
		Terminal.idle();
		// Order: the refused second command, the reply to the first, then the timeout for the IDm
		// that matched no card.
		assertEquals(Arrays.asList("error 1", "0B05" + IDM + "00", "error " + FelicaReader.ERROR_TIMEOUT), log);
		// a command that the service failed to take leaves nothing behind: the retry runs
		boolean[] failed = {false};
		// Swaps the bound service for a Binder that throws on the first asynchronous FeliCa
		// command and forwards every other call to the simulated service.
		ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		connection.onServiceConnected(MasterController.DEVICE_SERVICE, new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				if (code == RequestCode.FELICA_COMMAND_ASYNC && !failed[0]) {
					failed[0] = true;
					throw new RemoteException("the command was not taken");
				}
				return service.transact(code, data, reply, flags);
			}
		});
		try {
			// The RemoteException surfaces from felicaCommand itself as a RequestException.
			felica.felicaCommand(100, hexString2Bytes(POLLING), listener);
			fail();
		} catch (RequestException expected) {
		}
		// The retry is not refused as busy, so its reply becomes the fourth log entry.
		felica.felicaCommand(100, hexString2Bytes("0A04" + IDM), listener);
		Terminal.idle();
		assertEquals("0B05" + IDM + "00", log.get(3));
		assertEquals(0, felica.closeDevice());
		assertFalse(field.settings.containsKey("Felica open"));
	}
}
