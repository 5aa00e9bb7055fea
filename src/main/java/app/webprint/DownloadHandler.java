/*
 * Refuses every download the web view offers: onDownloadStart only shows a short toast, and
 * nothing is fetched or saved.
 */
package app.webprint;

import android.webkit.DownloadListener;
import android.widget.Toast;

import ro.talderio.hrselfservice.MainActivity;

public class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Toast.makeText(activity.context, "Descarcarea este interzisa :(", Toast.LENGTH_SHORT).show();
    }
}
