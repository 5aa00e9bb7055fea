/*
 * Reads barcode lines from the scanner connection and forwards each one to the web page. Bytes
 * accumulate in the connection's shared buffer until '\n' or '\r'; the finished line is then
 * decoded and the buffer reset. A task posted through the handler shows a toast and asks the UI
 * thread to call the page's RaspunsCodBareProdus function with the code and the device name.
 */
package app.webprint;

import android.os.Handler;
import android.widget.Toast;

public class ScannerReader implements Runnable {
    public final BarcodeScanner connection;
    public final Handler handler;

    public ScannerReader(BarcodeScanner connection, Handler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    @Override
    public void run()
    {
        while (!Thread.currentThread().isInterrupted() && !connection.closed) {
            int bytesAvailable;
            try {
                bytesAvailable = connection.input.available();

                if (bytesAvailable > 0) {
                    byte[] packetBytes = new byte[bytesAvailable];
                    connection.input.read(packetBytes);

                    for(int i=0;i<bytesAvailable;i++) {
                        byte b = packetBytes[i];
                        // Both bytes end a line, so a "\r\n" pair yields the code and then an
                        // empty string, which is forwarded too.
                        if(b == '\n' || b == '\r') {
                            final byte[] encodedBytes = new byte[connection.bufferLength];
                            System.arraycopy(connection.buffer, 0, encodedBytes, 0,
                                encodedBytes.length);
                            final String receivedText = new String(encodedBytes, "US-ASCII");

                            connection.bufferLength = 0;
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(connection.context, receivedText + " => " + connection.deviceName, Toast.LENGTH_SHORT).show();

                                        String actionName = "RaspunsCodBareProdus('" + jsStringContent(receivedText) + "','" + jsStringContent(connection.deviceName) + "')";
                                        // Skipped while the activity is finishing, so no script
                                        // goes to a page that is being torn down.
                                        if (!connection.activity.isFinishing()) {
                                            connection.activity.runOnUiThread(new BarcodeResponder(connection, actionName));
                                        }
                                    }
                                }
                            );
                        } else if (connection.bufferLength < connection.buffer.length) {
                            connection.buffer[connection.bufferLength++] = b;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, not only I/O, marks the connection closed and ends the loop.
                connection.closed = true;
            }
        }
    }

    public static String jsStringContent(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
