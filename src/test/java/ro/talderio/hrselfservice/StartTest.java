/*
 * Checks what a fresh MainActivity start does: with a saved server URL it loads that URL plus
 * /init, registers its bridge as the WEB2Android JavaScript interface, installs its WebView client
 * and download handler, makes the toolbar its action bar, and leaves the app's external-storage
 * folder present but empty.
 */
package ro.talderio.hrselfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import app.webprint.CustomWebViewClient;
import app.webprint.DownloadHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsInitWithTheBridgeAndEmptiesTheFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "TaldeRio");
        folder.mkdirs();
        // A leftover file that startup must delete.
        File old = new File(folder, "old.jpg");
        old.createNewFile();

        // Saved before the activity is built, because startup reads the settings and loads the
        // page.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("urlserver", "http://localhost:8080/portal").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Setting the title through the action bar and reading it from the toolbar proves they are
        // one.
        activity.getSupportActionBar().setTitle("Portal");
        assertEquals("Portal", activity.toolbar.getTitle());
        ShadowWebView web = shadowOf(MainActivity.webView);
        assertEquals("http://localhost:8080/portal/init", web.getLastLoadedUrl());
        assertSame(activity.webBridge, web.getJavascriptInterface("WEB2Android"));
        assertTrue(web.getWebViewClient() instanceof CustomWebViewClient);
        assertTrue(web.getDownloadListener() instanceof DownloadHandler);
        assertTrue(folder.isDirectory());
        assertEquals(0, folder.list().length);
    }
}
