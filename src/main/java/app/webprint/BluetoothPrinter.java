/*
 * Manages a Bluetooth RFCOMM link to a printer and sends text to it. findDevice selects the paired
 * device whose name equals the given one. connect opens the socket using the first service UUID
 * that device reports, and starts a PrinterReader thread that turns incoming lines into toasts.
 * printText then writes through output. The buffer, bufferLength and closed fields are shared with
 * that reader thread.
 */
package app.webprint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter {
    public BluetoothAdapter adapter;
    public BluetoothSocket socket;

    public BluetoothDevice device;

    public InputStream input;
    public OutputStream output;

    public int bufferLength;
    public byte[] buffer;

    public volatile boolean closed;
    public Thread readerThread;

    public Context context;

    public void connect() throws IOException
    {
        try {
            // Uses whatever UUID the device lists first; if it lists none, the exception is caught
            // and socket keeps its previous value.
            UUID uuid = device.getUuids()[0].getUuid();
            socket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (Exception e) {
            Log.d("", "Error creating socket");
        }

        try {
            socket.connect();
            output = socket.getOutputStream();
            input = socket.getInputStream();

            try {
                final Handler handler = new Handler();
                closed = false;
                bufferLength = 0;
                buffer = new byte[1024];
                readerThread = new Thread(new PrinterReader(this, handler));
                readerThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Toast.makeText(context, "Bluetooth deschis :)", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "Imprimanta nu este conectata :(", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            // On failure only the socket is closed and cleared; output and input keep whatever
            // values they had, and no reader thread is started.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    public BluetoothPrinter(Context context) {
        this.context = context;
    }

    public void findDevice(String deviceName) {
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if(adapter==null){
                Toast.makeText(context, "Nu exista un adaptor bluetooth disponibil :(", Toast.LENGTH_SHORT).show();
            }
            if(!adapter.isEnabled()){
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (context instanceof Activity) {
                    ((Activity)context).startActivityForResult(enableBT,0);
                }
            }

            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for (BluetoothDevice pairedDev: pairedDevices) {
                    Log.d("findBT", "Imprimanta" + pairedDev.getName());
                    // Exact name match, unlike the scanner's prefix match; every paired name is
                    // logged on the way.
                    if (pairedDev.getName().equals(deviceName)) {
                        device = pairedDev;
                        Toast.makeText(context, "Adaptor bluetooth disponibil :) \n" + device, Toast.LENGTH_SHORT).show();
                        Log.d("findBT", "Imprimanta gasita " + device);
                        break;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void printText(String sMsg) {
        try {
            // A fixed three-byte command prefix is sent before the text.
            byte[] bMsg = new byte[] { 0x1B, 0x21, 0x00 };
            output.write(bMsg);

            int fLimit = 500;
            int dataLength = sMsg.getBytes().length;

            Toast.makeText(context, "Raportul este transmis (" + dataLength + ")...", Toast.LENGTH_SHORT).show();

            // Sends the text in 500-byte slices, with a flush and a 500 ms pause after each. For
            // 1200 bytes the loop runs i=0..2, writing 0-500, 500-1000 and 1000-1200; for exactly
            // 1000 bytes the third pass writes zero bytes but still flushes and waits.
            for (int i = 0; i <= dataLength/fLimit; i++) {
                int start = i*fLimit;
                int end = (i+1)*fLimit;

                if (end > dataLength) {
                    end = dataLength;
                }

                Log.v("sendData", " Start: " + start + " End:" + end + " Dif:" + (end - start));
                // getBytes uses the platform default charset, so start and end are byte offsets,
                // and a slice boundary can fall inside a multi-byte character.
                output.write(sMsg.getBytes(), start, end - start);
                output.flush();
                Thread.sleep(500);
            }

            // Three carriage returns follow the last slice.
            char carriageReturn = '\r';
            output.write(carriageReturn);
            output.write(carriageReturn);
            output.write(carriageReturn);

        } catch (Exception e) {
            // Any failure, including output still being null before a successful connect, is only
            // printed; the caller gets no signal.
            e.printStackTrace();
        }
    }
}
