/*
 * Controls navigation and loading state for the app's web view. Both shouldOverrideUrlLoading
 * overloads, one taking a request on newer API levels and one taking a string, route into
 * handleUri, which decides what the web view may load. onPageStarted and onPageFinished check the
 * activity's network status. They swap in an inline offline notice when there is no network, and
 * keep the activity title in step with loading.
 */
package app.webprint;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ro.talderio.hrselfservice.MainActivity;
import ro.talderio.hrselfservice.R;

public class CustomWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(request.getUrl());
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(Uri.parse(url));
    }
    public final boolean handleUri(final Uri uri) {
        final String scheme = uri.getScheme();

        // Returning false lets the web view load the page itself; startsWith also admits https.
        if (scheme.startsWith("http")) {
            return false;
        }
        // Links de telefon trebuie procesate de Activitatea apelanta
        if (scheme.startsWith("tel")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
            MainActivity.webView.reload();
        }
        // Links de email trebuie procesate de Activitatea apelanta
        if (scheme.startsWith("mailto")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            activity.startActivity(intent);
            MainActivity.webView.reload();
        }
        // Every non-http scheme is consumed here, so the web view never loads it itself; tel and
        // mailto are first handed to an external app and the page reloaded.
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // While offline, the retry title set in onPageStarted stays in place.
        if (!activity.isNetworkAvailable()) return;
        activity.activity.setTitle(activity.getString(R.string.app_name));

        super.onPageFinished(MainActivity.webView, url);
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        if (!activity.isNetworkAvailable()) {
            // the offline page itself is starting
            if (url.startsWith("data:")) return;
            // Without the data: check above, loadData below would re-enter this method and load
            // the notice again on every start.
            MainActivity.webView.stopLoading();
            activity.activity.setTitle("Reîncercăm conectarea ...");
            MainActivity.webView.loadData(
                "<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /><title></title></head><body><h1>Nu exista conexiune la internet!</h1><p>Dac\u0103 \u00een c\u00e2teva secunde nu se realizeaz\u0103 o conexiune, v\u0103 rug\u0103m s\u0103 \u00eenchide\u0163i aplica\u0163ia, s\u0103 remedia\u0163i problema \u015fi apoi s\u0103 reveni\u0163i.</p><p>V\u0103 mul\u0163umim!</p></body></html>",
                "text/html", "UTF-8"
            );

            try {
                // Pauses the thread delivering this callback for two seconds before returning.
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        } else {
            activity.activity.setTitle("Se încarcă ...");
        }

        // The activity's backUrl is cleared on every page start while online.
        activity.backUrl = "";
        super.onPageStarted(view, url, favicon);
    }

}
