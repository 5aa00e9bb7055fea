/*
 * Background loop that reads what the printer sends back and shows each newline-terminated line as
 * a toast. It polls available(), then reads the waiting bytes into the connection's shared buffer.
 * An I/O failure marks the connection closed, which ends the loop.
 */
package app.webprint;

import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;

public class PrinterReader implements Runnable {
    public final BluetoothPrinter connection;
    public final Handler handler;

    public PrinterReader(BluetoothPrinter connection, Handler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    @Override
    public void run()
    {
        // Polls without sleeping, and stops once the thread is interrupted or closed becomes true.
        while (!Thread.currentThread().isInterrupted() && !connection.closed) {
            int bytesAvailable;
            try {
                bytesAvailable = connection.input.available();
                if (bytesAvailable > 0) {
                    byte[] packetBytes = new byte[bytesAvailable];

                    connection.input.read(packetBytes);

                    for(int i=0; i < bytesAvailable; i ++) {
                        byte b = packetBytes[i];
                        if(b == '\n') {
                            // On '\n' the collected bytes are copied and decoded as US-ASCII; a
                            // '\r' is not a terminator here and stays in the text.
                            final byte[] encodedBytes = new byte[connection.bufferLength];
                            System.arraycopy(connection.buffer, 0, encodedBytes, 0,
                                encodedBytes.length);
                            final String receivedText = new String(encodedBytes, "US-ASCII");

                            connection.bufferLength = 0;
                            // The toast is posted to the handler's thread rather than shown from
                            // this worker thread.
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(connection.context, receivedText, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            );
                        } else if (connection.bufferLength < connection.buffer.length) {
                            // Once 1024 bytes are held, further bytes are dropped until the next
                            // newline.
                            connection.buffer[connection.bufferLength++] = b;
                        }
                    }
                }
            } catch (IOException ex) {
                connection.closed = true;
            }
        }
    }
}
