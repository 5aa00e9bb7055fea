/*
 * Hosts a full-screen WebView that loads the server's init page and exposes a JavaScript bridge
 * named WEB2Android, through which the page drives native features: file picking, camera photos,
 * ZXing QR and barcode scans, Bluetooth printing and scanning, archive downloads and image
 * uploads. Native results go back to the page through runJavascript, which calls named page
 * functions such as afiseaza_cale_fisier or RaspunsCodBareProdus. The connection data (serverUrl,
 * userName, password, sessionId) are static fields that only sendLink sets; uploadImage,
 * launchCamera and deschideFisArhiva read them later, so the page must call sendLink first.
 * Network calls run in ServerTask, whose onPostExecute either opens the downloaded file or shows
 * the server's message. scanMode and barcodeData carry a pending scan's purpose from the bridge
 * call to onActivityResult.
 */
package ro.talderio.hrselfservice;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.webprint.BarcodeScanner;
import app.webprint.BluetoothPrinter;
import app.webprint.CustomWebViewClient;
import app.webprint.DownloadHandler;
import app.webprint.ScannerReader;
import app.webprint.ServerRequest;

import common.io.cache.util.CacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate. Every page load and every runJavascript call goes through this view,
     * so it must be set before any bridge or menu action runs.
     */
    public static WebView webView;

    public Toolbar toolbar;

    /**
     * Bluetooth scanner connection created by openBarCodeScan and released by closeBarCodeScan;
     * null means no scanner has been opened.
     */
    public BarcodeScanner barcodeScanner = null;

    public final WebBridge webBridge = new WebBridge();

    /**
     * Set by createImageFile to "file:" plus the photo's absolute path, and handed to the page
     * when the camera returns with request code 100.
     */
    public static String photoPath;
    public static File photoDir;

    public Boolean useRingtone = true;
    /**
     * Loaded from the "timenotif" preference and kept within 30..3200; any value outside that
     * range falls back to 120.
     */
    public Integer timeoutMinutes = 120;

    /**
     * Empty until WebBridge.sendLink stores them; launchCamera refuses to start while serverUrl or
     * userName is still empty.
     */
    public static String serverUrl = "";
    public static String userName = "";
    public static String password = "";
    public static String sessionId = "";

    public Context context;
    public Activity activity = this;

    /**
     * 200 marks a QR connection scan and 300 a product barcode scan. It is set just before the
     * ZXing scan starts and read in onActivityResult, which ignores results for any other value.
     */
    public static int scanMode;
    /**
     * Extra value sent back with a product scan result. closeBarCodeScan resets it to empty.
     */
    public static String barcodeData = "";

    /**
     * Derived in loadSettings from baseUrl. A non-empty backUrl means the page handles the back
     * button itself.
     */
    public String cloudHost = "", baseUrl = "", initUrl = "", backUrl = "", settingsUrl = "";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle so onRestoreInstanceState and
        // onCreate can rebuild the pages.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    public void loadSettings() {
        // get settings values
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // The default depends on cloudHost, so onCreate reads cloudHost before calling this
        // method.
        this.baseUrl = preferences.getString("urlserver", "https://" + this.cloudHost + "/");
        this.useRingtone = preferences.getBoolean("useringtone", true);
        String tmp = preferences.getString("timenotif", "120");
        try {
            // A non-numeric value leaves the previous timeoutMinutes in place. A value of "15"
            // parses but is then reset to 120 by the range check.
            this.timeoutMinutes  = Integer.parseInt(tmp);
        }catch (NumberFormatException e) {}
        // A stored empty string overrides the getString default, so the cloud host fallback is
        // applied again here.
        if (this.baseUrl.isEmpty())
            this.baseUrl = "https://" + this.cloudHost + "/";
        if  (this.timeoutMinutes < 30 || this.timeoutMinutes > 3200)
            this.timeoutMinutes  = 120;
        // Guarantees exactly one trailing slash, so "init" and "login/setari.php" join without a
        // missing separator.
        this.baseUrl += this.baseUrl.endsWith("/") ? "" : "/";
        this.backUrl = "";
        this.initUrl = this.baseUrl + "init";
        this.settingsUrl = this.baseUrl + "login/setari.php";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // the page handles back navigation when it has set a back url
        if (!backUrl.isEmpty()) {
            // goBackBtn is a function defined by the loaded page; the activity stays open and the
            // page decides where to go.
            runJavascript("goBackBtn()");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // cloudHost comes from a string resource. The initUrl and settingsUrl built from it here
        // are overwritten by loadSettings on the next call.
        this.cloudHost = getString(R.string.url_cloud);
        this.initUrl = "https://" + this.cloudHost + "/init";
        this.settingsUrl = "https://" + this.cloudHost + "/login/setari.php";
        this.context = getApplicationContext();

        // get settings values
        loadSettings();
        // get app pictures directory
        photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Restore the WebView using savedInstanceState not null
        if (savedInstanceState != null) {
            // Restores history into the layout's WebView. The same view is then stored in the
            // static field, so the restored pages are kept and the initial load below is skipped.
            WebView webView = this.findViewById(R.id.webView);
            webView.restoreState(savedInstanceState);
        }

        this.webView = findViewById(R.id.webView);
        // An initial scale of 1, together with wide viewport and overview mode, lets the page lay
        // out at full width and fit the screen.
        this.webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // webview zoom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.requestFocusFromTouch();
        webView.getProgress();
        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(1);
        // Fixing text zoom at 100 keeps the page's text size independent of the system font scale.
        webView.getSettings().setTextZoom(100);

        webView.setWebViewClient(new CustomWebViewClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        // The page calls native code as WEB2Android.name(...). Only methods annotated with
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(webBridge, "WEB2Android");

        // for new load
        if (savedInstanceState == null) {
            // Posted to the view's message queue, so the first load runs after onCreate has
            // finished setting up the view, the client and the bridge.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(initUrl);
                }
            });
        }
        // Build toolbar
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);

        // request permissions
        if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {
            // The request is made if any one permission is missing, and it asks for all seven
            // under request code 500. The result is not checked here.
            ActivityCompat.requestPermissions( this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.CAMERA,
            }, 500);
        }

        // do not check result but create folder
        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "TaldeRio");
        // At every start the app folder on external storage is either created or emptied, so files
        // copied there by the picker last only until the next launch. Only direct children are
        // deleted; File.delete fails on non-empty subdirectories, so those stay.
        if (!baseDir.isDirectory()) baseDir.mkdirs(); else {
            // else empty dir
            if (baseDir.listFiles() != null) 
            for (File file : baseDir.listFiles()) {
                file.delete();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId(); // Handle action bar item clicks here.
        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }
        else if (id == R.id.action_conexiuni) {
            // Loads the server's connection settings page inside the WebView.
            webView.loadUrl(settingsUrl);
            return true;
        }
        else if (id == R.id.action_refresh) {
            // update url variables
            this.loadSettings();
            // clean data
            CacheUtil.trimCache(this.context.getCacheDir(), 0);
            this.webView.clearHistory();
            this.webView.clearFormData();
            this.webView.clearCache(true);
            // reload init
            this.webView.loadUrl(this.initUrl);
            return true;

        }
        else if (id == R.id.action_logout) {
            // Logout is a page function; the native side keeps its static connection data.
            this.runJavascript("Logout()");
            return true;
        }
        else if (id == R.id.action_exit) {
            // This method runs on the UI thread, so runOnUiThread runs the Exit() load
            // immediately, before finish marks the activity as finishing.
            this.runJavascript("Exit()");
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts RESULT_OK or any ZXing request code, so a canceled scan still reaches the "scan
        // interrupted" toast below. A canceled picker or camera skips everything.
        if (resultCode == RESULT_OK || requestCode == IntentIntegrator.REQUEST_CODE) {
            String jsCommand;
            // 400 is the code used by selectafile for the file picker.
            if (requestCode == 400) {
                Uri sourceuri = data.getData();
                // Obtain the file name
                String filename = null;
                String scheme = sourceuri.getScheme();
                // For content URIs the display name comes from the provider's
                // OpenableColumns.DISPLAY_NAME column of the first row.
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor cursor = getContentResolver().query(sourceuri, null, null, null, null);
                    if (cursor != null) try {
                        if (cursor.moveToFirst()) {
                            filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // last resort if no name found
                if (filename == null) {
                    // Fallback: the last path segment, so "/storage/x/doc.pdf" becomes "doc.pdf";
                    // a path with no slash is used whole.
                    filename = sourceuri.getPath();
                    int cut = filename.lastIndexOf('/');
                    if (cut != -1) { filename = filename.substring(cut + 1); }
                }
                // write file in default folder
                System.out.println("teste fileName " + filename);
                File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "TaldeRio");
                // new File(filename).getName() drops any directory part of the display name, so
                // the copy is named only by its last segment.
                File file = new File(baseDir, new File(filename).getName());
                // create file from stream
                try {
                    // The canonical path must lie directly under the app folder; otherwise an
                    // IOException is thrown, caught below, and nothing is copied. The page is
                    // still given the computed path at the end of this branch.
                    if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name " + filename);
                    }
                    try (InputStream is = this.activity.getContentResolver().openInputStream(sourceuri)) {
                        copyStreamToFile(is, file);
                        System.out.println("teste createFileFromStream  " + file.getPath());
                    }
                } catch (Exception e) {
                    System.out.println("teste " + "Save File 1 " + e.getMessage());
                    e.printStackTrace();
                }
                // The page receives the copy's path with a "file:" prefix, the same form
                // createImageFile produces for camera photos.
                jsCommand = "afiseaza_cale_fisier('file:" + file.getPath() +"')";
            } else if (requestCode == 100) { // photo taken with the camera
                // 100 is the camera request code from launchCamera; photoPath already carries its
                // "file:" prefix.
                jsCommand = "afiseaza_cale_fisier('"+ photoPath +"')";
            } else { // bar code stuff
                // parseActivityResult returns null for request codes that are not ZXing's, so
                // unknown codes end here without calling the page.
                IntentResult intentResult =  IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (intentResult == null) return;
                if (intentResult.getContents() == null) {
                    Toast.makeText(this.context, "scanare \u00eentrerupta", Toast.LENGTH_LONG).show();
                    return;
                }
                String barCode = intentResult.getContents();
                if ( scanMode == 200 ) { // scan QR only for apiConn QR
                    String [] qrData =  barCode.split("//");
                    if (qrData.length == 4) {
                        // Each part goes through ScannerReader.jsStringContent before being placed
                        // inside single quotes in the JavaScript call.
                        this.runJavascript("raspCameraQR4API('" + ScannerReader.jsStringContent(qrData[0]) + "','" + ScannerReader.jsStringContent(qrData[1]) + "','"
                                + ScannerReader.jsStringContent(qrData[2]) + "','" + ScannerReader.jsStringContent(qrData[3]) + "')");
                        Toast.makeText(this.context, "Am setat conexiunea API " + qrData[0], Toast.LENGTH_SHORT).show();
                        // After the page stores the new API connection, init is reloaded so the
                        // page starts again with it.
                        this.webView.loadUrl(this.initUrl);
                    } else {
                        Toast.makeText(this.context, "QR incorect " + barCode, Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else if (scanMode == 300) { // scan barcode for products
                    // Display successful scan message
                    Toast.makeText(this.context, barCode, Toast.LENGTH_SHORT).show();
                    // Sends the scanned code together with the barcodeData value stored by
                    // cameraScanProdus.
                    jsCommand = "RaspunsCodBareProdus('" + ScannerReader.jsStringContent(intentResult.getContents()) + "','" + ScannerReader.jsStringContent(barcodeData) + "')";
                } else {
                    return;
                }
            }
            runJavascript(jsCommand);
        } // else do nothing, the picker or the camera was canceled
    }

    /**
     * Runs a page expression by loading a "javascript:" URL. It is posted to the UI thread because
     * bridge methods are called on a WebView background thread, and it is skipped once the
     * activity is finishing.
     */
    public void runJavascript(final String cmd) {
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + cmd);
                }
            });
        }
    }

    /**
     * Every public annotated method here is callable from the page's JavaScript. Calls arrive off
     * the UI thread, so WebView work is posted back to it.
     */
    public class WebBridge {
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void goToPage(final String page){
            if (!activity.isFinishing()) {
                // The special page "exit" sends the task to the background and kills the process.
                // Any other value is loaded as a URL.
                if (page.equals("exit")) {
                    moveTaskToBack(true);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                } else {
                    // loadUrl must run on the UI thread, and bridge calls do not.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(page);
                        }
                    });
                }
            }
        }
        @JavascriptInterface
        public void goback(String url){
            if (url.isEmpty())
                backUrl = "";
            else{
                backUrl = initUrl.replace("/init", "") + (url.startsWith("/") ? url : "/" + url);
            }
        }
        @JavascriptInterface
        public void selectafile() {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("*/*");
            getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            Intent intentPick = Intent.createChooser(getContentIntent, "Selectati un fisier imagine");
            // The choice comes back to onActivityResult with code 400; EXTRA_LOCAL_ONLY limits the
            // picker to content already on the device.
            startActivityForResult(intentPick, 400);
        }
        @JavascriptInterface
        public void tiparesteRaportText(String btName, String text) {
            BluetoothPrinter BtPrinter;
            // get a reference to the connected Bluetooth device
            try {
                // Finds the paired device by name, connects and prints. A missing device or socket
                // returns before the close block, and an IOException returns after logging it.
                BtPrinter = new BluetoothPrinter(context);
                BtPrinter.findDevice(btName);
                if (BtPrinter.device == null) return;
                BtPrinter.connect();
                if (BtPrinter.socket == null) return;
                BtPrinter.printText(text);
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
            // close the printer connection
            try {
                // The closed flag is set before the streams and socket are closed; any failure
                // while closing is only logged.
                BtPrinter.closed = true;
                BtPrinter.output.close();
                BtPrinter.input.close();
                BtPrinter.socket.close();
                Toast.makeText(BtPrinter.context, "Bluetooth \u00cenchis", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @JavascriptInterface
        public void file2server(String cale, String tip_doc, String tip_leg, String pl_leg, String id_leg, String denumire) {
            // Delegates to the static uploadImage, which needs the activity to create the inner
            // ServerTask.
            uploadImage(MainActivity.this, cale, tip_doc, tip_leg, pl_leg, id_leg, denumire);
        }
        @JavascriptInterface
        public void takeapicture() {
            Snackbar.make(findViewById(android.R.id.content), "Fotografia\u0163i documentul", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            // launchCamera may still refuse, without a network or without connection data from
            // sendLink.
            launchCamera(MainActivity.this);
        }
        @JavascriptInterface
        public void cameraQR4API(String message) {
            Snackbar.make(getCurrentFocus(), "Scaneaz\u0103 Codul QR Conexiune", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            // Set before the scan starts so onActivityResult routes the QR text to the connection
            // branch.
            scanMode = 200;
            try {
                IntentIntegrator cameraIntegrator = new IntentIntegrator(activity);
                cameraIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                cameraIntegrator.addExtra("PROMPT_MESSAGE", "Scaneaz\u0103 QR Code");
                cameraIntegrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
                cameraIntegrator.addExtra("BARCODE_IMAGE_ENABLED", false);
                cameraIntegrator.addExtra("BEEP_ENABLED", true);
                cameraIntegrator.addExtra("SCAN_CAMERA_ID", 0);
                cameraIntegrator.initiateScan();
            } catch (ActivityNotFoundException anfe) {
                // When no activity can handle the scan intent, the call only logs the error and
                // the page gets no answer.
                Log.e("scanBar", anfe.getMessage());
            }
        }
        @JavascriptInterface
        public void cameraScanProdus(String idBarCode) {
            Snackbar.make(getCurrentFocus(), "Scaneaz\u0103 Codul de Bare al Produsului", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            // The mode and the page's id are stored for onActivityResult, which returns both to
            // RaspunsCodBareProdus.
            scanMode = 300;
            barcodeData = idBarCode;
            try {
                IntentIntegrator cameraIntegrator = new IntentIntegrator(activity);
                cameraIntegrator.setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES);
                cameraIntegrator.addExtra("PROMPT_MESSAGE", "Scaneaz\u0103 cod de bare");
                cameraIntegrator.addExtra("SCAN_ORIENTATION_LOCKED", true);
                cameraIntegrator.addExtra("BARCODE_IMAGE_ENABLED", false);
                cameraIntegrator.addExtra("BEEP_ENABLED", true);
                cameraIntegrator.addExtra("SCAN_CAMERA_ID", 0);
                cameraIntegrator.initiateScan();
            } catch (ActivityNotFoundException anfe) {
                Log.e("scanBar", anfe.getMessage());
            }
        }
        @JavascriptInterface
        public void sendLink(String url, String user, String pass, String sessId) {
            // just simple values change
            serverUrl = url;
            userName = user;
            password = pass;
            sessionId = sessId;
            System.out.println("teste sendLink " + serverUrl + " - " + userName);
       }

        @JavascriptInterface
        public void deschideFisArhiva(String arhID, String idcont, String tip, String openMode) {
            try {
                String fileUrl = serverUrl + "/api/v3/read/arhiva/" + arhID +"."+ tip;
                ServerRequest archiveRequest = new ServerRequest(serverUrl + "/api/v3/read/arhiva/", userName, password, idcont);
                new ServerTask(archiveRequest, null, "DOWNLOAD", openMode, fileUrl, userName).execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("teste eroare " + ex.getMessage());
            }
        }

        @JavascriptInterface
        public void clearCash() {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same cleanup as the refresh menu item, but initUrl is reused without
                        // reloading settings.
                        CacheUtil.trimCache(context.getCacheDir(), 0);
                        webView.clearHistory();
                        webView.clearFormData();
                        webView.clearCache(true);
                        webView.loadUrl(initUrl);
                    }
                });
            }
        }

        @JavascriptInterface
        public void ringMe() {
            // Plays the default notification sound only when the "useringtone" preference is on.
            if (useRingtone) {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notificationSound);
                r.play();
            }

        }

        @JavascriptInterface
        public void openBarCodeScan(String idBarCode) {
            try {
                // If a scanner already has both device and socket, the call returns and keeps that
                // connection. Otherwise any old scanner is disconnected before a new one is built.
                if (barcodeScanner != null ) {
                    if ( barcodeScanner.device != null && barcodeScanner.socket != null){
                        return;
                     }
                }
                if (barcodeScanner != null ) {
                    // release resources
                    barcodeScanner.disconnect();
                }

                barcodeScanner = new BarcodeScanner(context, activity);
                barcodeScanner.findDevice(idBarCode);
                if (barcodeScanner.device != null) {
                    // connect is attempted only when findDevice located a device; the ready toast
                    // appears only if a socket was obtained.
                    barcodeScanner.connect();
                    if (barcodeScanner.socket != null) {
                        Toast.makeText(context, "Scannerul " + idBarCode + " este pregatit ...", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        @JavascriptInterface
        public void idBarCodeScan(String idBarCode) {
            try {
                barcodeData = idBarCode;
                if (barcodeScanner != null ) {
                    // Changes only the stored device name; an open connection stays as it is.
                    barcodeScanner.deviceName = idBarCode;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @JavascriptInterface
        public void ckBarCodeScan(String idBarCode) {
            try {
                if (barcodeScanner != null && barcodeScanner.device != null && barcodeScanner.socket != null) {
                    int isConnected;
                    // probe the connection with an empty write
                    try {
                        // An empty write probes the socket: an exception here is taken to mean the
                        // connection is lost.
                        barcodeScanner.output.write("".getBytes());
                        isConnected = 1;
                    } catch (Exception ex) {
                        Log.e("sendData", ex.toString());
                        isConnected = 0;
                    }
                    if (isConnected == 1) {
                        runJavascript("raspCkBarCodeScan('1')"); // connected
                    }else{
                        // The page is told '0' first and then a reconnect is attempted; to learn
                        // whether it worked, the page must call ckBarCodeScan again.
                        barcodeScanner.disconnect(); // stop everything
                        runJavascript("raspCkBarCodeScan('0')");
                        // try to reconnect
                        openBarCodeScan(idBarCode);
                    }
                } else {
                    // With no usable connection, any partial scanner is released and the page gets
                    // '0'.
                    if (barcodeScanner != null) barcodeScanner.disconnect();
                    runJavascript("raspCkBarCodeScan('0')");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        @JavascriptInterface
        public void closeBarCodeScan() {
            try {
                barcodeData = "";
                if (barcodeScanner != null ) {
                    barcodeScanner.deviceName = "";
                    barcodeScanner.disconnect();
                    // Nulling the field lets the next openBarCodeScan build a fresh scanner.
                    barcodeScanner = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs one ServerRequest off the UI thread and keeps the reply in json. doInBackground always
     * returns null, so onPostExecute ignores its argument and reads this.json.
     */
    public class ServerTask extends AsyncTask<Void, Void, String> {
        public ServerRequest request;
        public JSONObject json;

        public String requestBody;
        public String method;
        public String mode;
        public String url;
        public String user;

        public ServerTask(ServerRequest request, String requestBody, String method, String mode, String url, String user) {
            this.request = request;
            this.requestBody = requestBody;
            this.method = method;
            this.mode = mode;
            this.url = url;
            this.user = user;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(Void... arg0) {

            try {
                // POST with a non-empty body posts JSON, DOWNLOAD downloads the file, and anything
                // else does nothing. An exception leaves json null, so onPostExecute then does
                // nothing.
                if (this.method == "POST" && !TextUtils.isEmpty(this.requestBody)) {
                    this.json = request.postJson(this.url, this.requestBody, this.user);
                }else if (this.method == "DOWNLOAD") {
                    this.json = request.downloadFile(this.url, this.user);
                }else{
                    return null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String strFromDoInBg) {
            super.onPostExecute(strFromDoInBg);
            try {
                if (this.json != null) {

                    // The reply must contain "isError" and "message". A missing key throws
                    // JSONException, which is caught below, so nothing is shown.
                    String isError = this.json.getString("isError");
                    String response = this.json.getString("message");
                    System.out.println("teste onPostExecute 0 " + isError);
                    System.out.println("teste onPostExecute 0 " + response);

                    // Success is any isError text starting with "false"; any other value shows the
                    // message in a toast.
                    if (isError.startsWith("false")) {
                        if (this.method == "POST") {
                            System.out.println("teste onPostExecute 1 " + response);
                        }else if (this.method == "DOWNLOAD") {
                            // For downloads the message holds the local file path and "extensie"
                            // gives the file type.
                            openFile(response, this.json.getString("extensie"));
                        }
                    }else {
                        Toast.makeText(getApplicationContext(), response, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Wraps the file in a FileProvider URI whose authority is the package name plus
         * ".fileprovider". getUriForFile throws if the file lies outside the provider's configured
         * paths. Unknown types fall back to "application/" plus the type, so "docx" gives
         * "application/docx".
         */
        public final void openFile(String fileName, String tip) {
            File file = new File(fileName);
            // Get URI of file
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);

            // set mime type based on extension
            String mime = "application/" + tip;
            if (tip.equalsIgnoreCase("pdf")) mime = "application/pdf";
            else if (tip.equalsIgnoreCase("htm") || tip.equalsIgnoreCase("html"))
                mime = "text/html";
            else if (tip.equalsIgnoreCase("txt") || tip.equalsIgnoreCase("csv"))
                mime = "text/plain";
            else if (tip.equalsIgnoreCase("xml")) mime = "text/xml";
            else if (tip.equalsIgnoreCase("png")) mime = "image/png";
            else if (tip.equalsIgnoreCase("jpg") || tip.equalsIgnoreCase("jpeg"))
                mime = "image/jpeg";
            else if (tip.equalsIgnoreCase("gif")) mime = "image/gif";

            else if (tip.equalsIgnoreCase("mpeg")) mime = "audio/mpeg";
            else if (tip.equalsIgnoreCase("aac")) mime = "audio/aac";
            else if (tip.equalsIgnoreCase("wav")) mime = "audio/wav";
            else if (tip.equalsIgnoreCase("ogg")) mime = "audio/ogg";
            else if (tip.equalsIgnoreCase("midi")) mime = "audio/midi";
            else if (tip.equalsIgnoreCase("wma")) mime = "audio/x-ms-wma";

            else if (tip.equalsIgnoreCase("mp4")) mime = "video/mp4";
            else if (tip.equalsIgnoreCase("wmv")) mime = "video/x-ms-wmv";

            Intent openIntent;
            if(this.mode.equalsIgnoreCase("share")){
                Toast.makeText(context, "Descarca si retransmite " + file.getName(), Toast.LENGTH_LONG).show();
                // Builds a chooser that sends the file's content URI with the chosen MIME type.
                openIntent = ShareCompat.IntentBuilder.from(activity)
                        .setType(mime)
                        .setStream(path)
                        .setChooserTitle("Distribuie fi\u015fierul " + tip.toUpperCase())
                        .createChooserIntent();
            }else{
                Toast.makeText(context, "Descarca si afiseaza " + file.getName(), Toast.LENGTH_SHORT).show();
                openIntent = new Intent(Intent.ACTION_VIEW).setData(path);
            }

            // setFlags replaces any earlier flags before the rest are added. NEW_TASK is required
            // because the start goes through a non-activity context, and the grant flags let the
            // receiving app open the content URI.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // no installed app may handle this file type
            try {
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, ":( Pe telefon nu sunt instalate aplica\u0163ii care deschid fi\u015fiere de tipul " + tip.toUpperCase(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public final File createImageFile() throws IOException {
        // The name pattern is yyyyMMdd_HHmmss. createTempFile adds random digits between the
        // prefix and ".jpg", so photos taken in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "ProdImg_" + timeStamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg", photoDir);
        // remember the path, handed to the page when the camera returns
        photoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // True only when an active network exists and reports connected; a missing
        // ConnectivityManager counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * cale is the "file:" URI string the page got earlier. The file is read fully into memory,
     * Base64-encoded, wrapped in JSON with the session id and the page's fields, and posted
     * through ServerTask. Every failure is only logged.
     */
    public static void uploadImage(MainActivity mainActivity, String cale, String tip_doc, String tip_leg, String pl_leg, String id_leg, String denumire) {
        try {
            Uri photoUri = Uri.parse(cale);
            File photoFile = new File(photoUri.getPath());
            InputStream imgStream = new FileInputStream(photoFile);

            int nRead;
            byte[] img = new byte[1024];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1, collecting the whole image into the
            // buffer.
            while ((nRead = imgStream.read(img, 0, img.length)) != -1) {
                buffer.write(img, 0, nRead);
            }
            imgStream.close();
            // write Base64 with flag NO_WRAP
            String imgAsEncodedString = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);

            JSONObject postData = new JSONObject();
            postData.put("sid", sessionId);
            postData.put("tip_leg", tip_leg);
            postData.put("al_leg", "");
            postData.put("pl_leg", pl_leg);
            postData.put("id_leg", id_leg);
            postData.put("denumire", denumire);

            // The extension is always "jpg", whatever the file really is.
            postData.put("extensie", "jpg");
            postData.put("tip_doc", tip_doc);
            postData.put("bin", imgAsEncodedString);
            ServerRequest sendImageCamera = new ServerRequest(serverUrl + "/api/v3/conthr/save_arhiva_imagine", userName, password, "");
            // ServerTask is an inner class, so it is created through the activity instance; mode
            // is empty because POST replies are not opened.
            mainActivity.new ServerTask(sendImageCamera, postData.toString(), "POST", "", serverUrl + "/api/v3/conthr/save_arhiva_imagine",userName).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void launchCamera(MainActivity mainActivity) {
        // Checks the network first, then the connection data from sendLink, and stops with a toast
        // before opening the camera if either is missing.
        if (!mainActivity.isNetworkAvailable()) {
            Toast.makeText(mainActivity.context, "Nu exist\u0103 o conexiune la re\u0163ea a dispozitivului!", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(serverUrl)  || TextUtils.isEmpty(userName)) {
            Toast.makeText(mainActivity.context, "Nu au fost completate datele de conectare la server!", Toast.LENGTH_LONG).show();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can take pictures, nothing happens and the page gets no answer.
        if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = mainActivity.createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("Eroare preiaFotoCamera", "IOException");
            }
            Log.d("preiaFotoCamera", "6");
            // Continue only if the File was successfully created
            if (photoFile != null) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // The result returns with code 100, and onActivityResult then hands photoPath to
                // the page.
                mainActivity.startActivityForResult(takePictureIntent, 100);
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1. Errors are only logged, so the caller
     * cannot tell whether the copy is complete.
     */
    public static void copyStreamToFile(InputStream inputStream, File outputFile) {
        try (OutputStream out = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
    }
}
