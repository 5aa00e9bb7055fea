/*
 * Holds one Bluetooth serial connection to a barcode scanner, along with the state its reader
 * thread shares. Call findDevice first to pick a paired device by name prefix. Then call connect,
 * which opens an RFCOMM socket, takes its streams, resets the line buffer and starts a
 * ScannerReader on a new thread. The reader fills buffer and bufferLength and watches closed, and
 * uses context and activity to show toasts and reach the page. disconnect sets closed and releases
 * the socket.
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

public class BarcodeScanner {
    public BluetoothAdapter adapter;
    public BluetoothSocket socket;

    public BluetoothDevice device;
    public String deviceName;

    public InputStream input;
    public OutputStream output;

    public int bufferLength;
    public byte[] buffer;

    /**
     * Written by disconnect and by the reader on failure, and read by the reader loop on its own
     * thread, hence volatile.
     */
    public volatile boolean closed;
    public Thread readerThread;

    public Context context;
    public Activity activity;

    public void connect() throws IOException
    {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // Standard SerialPortService ID
            socket = device.createRfcommSocketToServiceRecord(uuid);
            adapter.cancelDiscovery();
        } catch (Exception e) {
            Log.e("","Error creating socket");
        }

        try {
            Log.d("openBT", "openBT2: " +device + " se conecteaza");
            // If socket creation above failed, socket is null here, and the resulting exception
            // lands in the outer catch, which shows a toast and calls disconnect.
            socket.connect();

            input = socket.getInputStream();
            output = socket.getOutputStream();

            try {
                // Handler binds to the looper of the thread calling connect, so the reader's
                // toasts and page callbacks are posted back to that thread.
                final Handler handler = new Handler();
                closed = false;
                bufferLength = 0;
                buffer = new byte[1024];
                readerThread = new Thread(new ScannerReader(this, handler));
                readerThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("openBT", "openBT3: " +device + " conectat");
        } catch (Exception e) {
            Toast.makeText(context, "Scanner-ul nu accepta conexiunea :(", Toast.LENGTH_LONG).show();
            disconnect();
            e.printStackTrace();
        }
    }
    public BarcodeScanner(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public void disconnect() throws IOException {
        try {
            // closed is set first so the reader loop stops before its stream is closed. If any
            // close throws, the fields below are not nulled.
            closed = true;
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }

            input = null;
            output = null;
            socket = null;
            device = null;
        } catch(Exception e){
            e.printStackTrace();
        }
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
            if(pairedDevices.size() > 0)
            {
                for (BluetoothDevice pairedDev: pairedDevices) {
                    // Takes the first bonded device whose name starts with deviceName; with
                    // several matches, the set's iteration order decides. A device kept from an
                    // earlier call stays when nothing matches now.
                    if (pairedDev.getName().startsWith(deviceName)) {
                        device = pairedDev;
                        break;
                    }
                }
            }

            if (device != null) {
                Toast.makeText(context, "Adaptor bluetooth disponibil :) \n" + device, Toast.LENGTH_SHORT).show();
            } else {
                // With no device, disconnect resets streams, socket and device.
                disconnect();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
