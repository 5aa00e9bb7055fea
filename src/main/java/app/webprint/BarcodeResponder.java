/*
 * Runs a JavaScript snippet inside the shared web view by loading it as a javascript: URL, so
 * instances are meant to be run on the UI thread.
 */
package app.webprint;

import ro.talderio.hrselfservice.MainActivity;

public class BarcodeResponder implements Runnable {
    public final String script;

    public BarcodeResponder(BarcodeScanner connection, String script) {
        this.script = script;
    }

    @Override
    public void run() {
        MainActivity.webView.loadUrl("javascript:" + script);
    }
}
