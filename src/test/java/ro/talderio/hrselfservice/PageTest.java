package ro.talderio.hrselfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// the jobs that MainActivity, its menu, its WebView client and its bridge do on the phone alone
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).getNextStartedActivityForResult(); // the permissions asked at start
        shadowOf(activity).clearNextStartedActivities();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastUrl() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private void select(int id) {
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
    }

    @Test
    public void settingsScreenShowsThePreferencesThatLoadSettingsReads() {
        select(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference url = fragment.findPreference("urlserver");
        SwitchPreferenceCompat ringtone = fragment.findPreference("useringtone");
        EditTextPreference minutes = fragment.findPreference("timenotif");
        assertTrue(ringtone.isChecked());
        assertEquals("120", minutes.getText());

        url.setText("http://localhost:9000/hr");
        ringtone.setChecked(false);
        minutes.setText("600");
        activity.loadSettings();
        assertEquals("http://localhost:9000/hr/init", activity.initUrl);
        assertEquals("http://localhost:9000/hr/login/setari.php", activity.settingsUrl);
        assertFalse(activity.useRingtone);
        assertEquals(600, (int) activity.timeoutMinutes);

        // out of range minutes and an empty server fall back to the defaults
        url.setText("");
        minutes.setText("20");
        activity.loadSettings();
        assertEquals("https://localhost/init", activity.initUrl);
        assertEquals(120, (int) activity.timeoutMinutes);
    }

    @Test
    public void menuCommands() throws Exception {
        select(R.id.action_conexiuni);
        assertEquals("https://localhost/login/setari.php", lastUrl());

        File cached = new File(activity.getCacheDir(), "pagini/vechi.html");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("urlserver", "http://localhost:9000").commit();
        select(R.id.action_refresh);
        assertEquals(0, activity.getCacheDir().list().length);
        assertTrue(shadowOf(MainActivity.webView).wasClearCacheCalled());
        assertEquals("http://localhost:9000/init", lastUrl());

        select(R.id.action_logout);
        assertEquals("javascript:Logout()", lastUrl());

        select(R.id.action_exit);
        assertEquals("javascript:Exit()", lastUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRunsThePageBackWhileItHasABackUrl() {
        activity.webBridge.goback("/pontaj/lista");
        assertEquals("https://localhost/pontaj/lista", activity.backUrl);
        activity.onBackPressed();
        assertEquals("javascript:goBackBtn()", lastUrl());
        assertFalse(activity.isFinishing());

        activity.webBridge.goback("");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksAndPageState() throws Exception {
        WebView web = MainActivity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://localhost/pontaj"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0722000111"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0722000111", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:hr@localhost"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        activity.webBridge.goback("/pontaj");
        client.onPageStarted(web, "https://localhost/pontaj", null);
        assertEquals("Se încarcă ...", activity.getTitle().toString());
        assertEquals("", activity.backUrl);
        client.onPageFinished(web, "https://localhost/pontaj");
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onPageStarted(web, "https://localhost/pontaj", null);
        assertEquals("Reîncercăm conectarea ...", activity.getTitle().toString());
        ShadowWebView.LoadData offline = shadowOf(web).getLastLoadData();
        assertTrue(offline.data.contains("Nu exista conexiune la internet!"));
        // the offline page starting does not load itself again
        client.onPageStarted(web, "data:text/html;charset=utf-8,", null);
        assertSame(offline, shadowOf(web).getLastLoadData());
    }

    @Test
    public void downloadsAreRefused() {
        shadowOf(MainActivity.webView).getDownloadListener()
                .onDownloadStart("https://localhost/f.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals("Descarcarea este interzisa :(", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageMessagesAndNavigation() {
        activity.webBridge.showToast("Cerere trimisa");
        assertEquals("Cerere trimisa", ShadowToast.getTextOfLatestToast());
        activity.webBridge.goToPage("https://localhost/concedii");
        assertEquals("https://localhost/concedii", lastUrl());
    }

    @Test
    public void pickedFileIsCopiedIntoTheAppFolder() throws Exception {
        activity.webBridge.selectafile();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(400, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        File source = new File(Environment.getExternalStorageDirectory(), "Download/adeverinta.pdf");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), new byte[] {'%', 'P', 'D', 'F'});
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        File copy = new File(Environment.getExternalStorageDirectory(), "TaldeRio/adeverinta.pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(copy.toPath())));
        assertEquals("javascript:afiseaza_cale_fisier('file:" + copy.getPath() + "')", lastUrl());
    }

    @Test
    public void photoNeedsConnectionDataThenGoesToThePage() {
        activity.webBridge.sendLink("", "", "", "");
        activity.webBridge.takeapicture();
        assertEquals("Nu au fost completate datele de conectare la server!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        activity.webBridge.sendLink("http://localhost:8090", "ana", "secret", "sess-1");
        activity.webBridge.takeapicture();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getLastPathSegment().matches("ProdImg_\\d{8}_\\d{6}_.*\\.jpg"));

        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:afiseaza_cale_fisier('file:" + output.getPath() + "')", lastUrl());
    }

    private ShadowActivity.IntentForResult startScan(boolean qr) {
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.webView));
        if (qr) {
            activity.webBridge.cameraQR4API("");
        } else {
            activity.webBridge.cameraScanProdus("p7");
        }
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    @Test
    public void qrConnectionScan() {
        final List<String> loaded = new ArrayList<>();
        MainActivity.webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        ShadowActivity.IntentForResult scan = startScan(true);
        assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a//b//c//d"));
        assertEquals("javascript:raspCameraQR4API('a','b','c','d')", loaded.get(0));
        assertEquals("https://localhost/init", loaded.get(1));
        // a quote in a field stays inside its string
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b//c//d//e"));
        assertEquals("javascript:raspCameraQR4API('a\\u0027b','c','d','e')", loaded.get(2));

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a//b"));
        assertEquals("QR incorect a//b", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("scanare \u00eentrerupta", ShadowToast.getTextOfLatestToast());
        assertEquals(4, loaded.size());
    }

    @Test
    public void productBarcodeScan() {
        ShadowActivity.IntentForResult scan = startScan(false);
        assertTrue(scan.intent.getStringExtra("SCAN_FORMATS").contains("EAN_13"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5941234567890"));
        assertEquals("javascript:RaspunsCodBareProdus('5941234567890','p7')", lastUrl());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "59'1"));
        assertEquals("javascript:RaspunsCodBareProdus('59\\u00271','p7')", lastUrl());
    }

    @Test
    public void clearCacheReloadsInit() throws Exception {
        new File(activity.getCacheDir(), "pagina.html").createNewFile();
        activity.webBridge.goToPage("https://localhost/pontaj");
        activity.webBridge.clearCash();
        assertEquals(0, activity.getCacheDir().list().length);
        assertTrue(shadowOf(MainActivity.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(MainActivity.webView).wasClearFormDataCalled());
        assertTrue(shadowOf(MainActivity.webView).wasClearCacheCalled());
        assertEquals("https://localhost/init", lastUrl());
    }

    @Test
    public void ringPlaysTheNotificationSoundOnlyWhenSet() {
        // the phone can play its default notification sound, with the ringer volume up
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        activity.webBridge.ringMe();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useringtone", false).commit();
        activity.loadSettings();
        activity.webBridge.ringMe();
        assertEquals(1, players.size());
    }
}
