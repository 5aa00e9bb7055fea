package app.webprint;

import ro.talderio.hrselfservice.MainActivity;

public class BarcodeResponder implements Runnable {
    public final String script;

    public BarcodeResponder(BarcodeScanner connection, String name) {
        script = name;
    }

    @Override
    public void run() {
        MainActivity.webView.loadUrl("javascript:" + script);
    }
}
