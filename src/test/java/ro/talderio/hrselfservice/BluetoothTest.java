/*
 * Robolectric tests of the web bridge's Bluetooth printer and scanner paths. setUp enables the
 * shadow adapter and bonds three devices, two advertising the serial-port UUID and one advertising
 * none, then opens one RFCOMM socket. Tests feed device replies into that socket's input feeder
 * and read the app's output from its sink, so the app must end up on this same shadow socket.
 */
package ro.talderio.hrselfservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

// jobs 9 and 17: Robolectric's adapter, paired devices and socket stand for the printer and the scanner
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The well-known Serial Port Profile UUID, advertised by the two working devices and used for
     * the socket.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private MainActivity activity;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(device(adapter, "00:11:22:33:44:01", "PRN-Birou"));
        paired.add(device(adapter, "00:11:22:33:44:02", "SCN-2000"));
        // Bonded but given no UUIDs, so the print path has a device it cannot connect to.
        BluetoothDevice noUuids = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(noUuids).setName("PRN-Vechi");
        paired.add(noUuids);
        shadowOf(adapter).setBondedDevices(paired);
        // the phone's one RFCOMM socket, whichever device the app connects to
        socket = adapter.getRemoteDevice("00:11:22:33:44:01").createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(SERIAL_PORT)});
        return device;
    }

    @Test
    public void reportIsPrintedOnThePairedPrinter() throws Exception {
        // PRN is only a prefix of the paired printer names, and nothing may reach the socket for
        // it.
        activity.webBridge.tiparesteRaportText("PRN", "nu e imprimanta");
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
        // a printer with no known service cannot be connected
        activity.webBridge.tiparesteRaportText("PRN-Vechi", "x");
        assertEquals("Imprimanta nu este conectata :(", ShadowToast.getTextOfLatestToast());

        // The printer's reply is queued before printing, so the app finds it when it reads back
        // after sending.
        shadowOf(socket).getInputStreamFeeder().write("GATA\n".getBytes());
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < 70; i++) report.append("Pontaj ").append(i).append('\n');
        activity.webBridge.tiparesteRaportText("PRN-Birou", report.toString());

        // The sink must hold exactly these bytes, in order: a three-byte prefix, the report in the
        // platform charset, then three bytes of 13.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sent.write(new byte[] {0x1B, 0x21, 0x00});
        sent.write(report.toString().getBytes());
        sent.write(new byte[] {13, 13, 13});
        assertArrayEquals(sent.toByteArray(), shadowOf(socket).getOutputStreamSink().readAllBytes());
        // Draining the main looper lets queued toasts run before checking that the reply text and
        // the closing notice appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("GATA"));
        assertTrue(ShadowToast.showedToast("Bluetooth \u00cenchis"));
    }

    /**
     * Polls up to 100 times, 20 ms apart, about two seconds, draining the main looper each time;
     * it returns the last URL seen, so a timeout fails the caller's assertEquals with the actual
     * value.
     */
    private String waitForPage(String expected) throws InterruptedException {
        String url = null;
        for (int i = 0; i < 100 && !expected.equals(url); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(MainActivity.webView).getLastLoadedUrl();
        }
        return url;
    }

    @Test
    public void scannerLinesReachThePage() throws Exception {
        activity.webBridge.openBarCodeScan("SCN");
        assertTrue(socket.isConnected());
        activity.webBridge.idBarCodeScan("p9");

        // One newline-terminated scanner line must become one page call carrying the code and the
        // id p9; it does not arrive at once, hence the polling.
        shadowOf(socket).getInputStreamFeeder().write("5941234567890\n".getBytes());
        String answer = "javascript:RaspunsCodBareProdus('5941234567890','p9')";
        assertEquals(answer, waitForPage(answer));

        // The check answers 1 while the scanner socket is open and 0 after closeBarCodeScan.
        activity.webBridge.ckBarCodeScan("SCN");
        assertEquals("javascript:raspCkBarCodeScan('1')", shadowOf(MainActivity.webView).getLastLoadedUrl());
        activity.webBridge.closeBarCodeScan();
        activity.webBridge.ckBarCodeScan("SCN");
        assertEquals("javascript:raspCkBarCodeScan('0')", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }
}
