/*
 * Robolectric tests of photo upload and archive download through the web bridge, over real HTTP to
 * a separate server process. startServer picks a free port, runs stubs/HrApiServer.java there with
 * a temporary folder and waits for its first output line; all tests share that process and folder
 * until stopServer destroys it. setUp makes AsyncTask run each task inline, so after a bridge call
 * and one main-looper idle the network work and its toasts are done.
 */
package ro.talderio.hrselfservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

// jobs 10 and 14 against the HR API stand-in, started as the README starts it
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static Process server;
    private static File folder;
    private static String url;

    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 gets a free port from the OS; the socket closes at once so the server can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        folder = Files.createTempDirectory("hr-api").toFile();
        String java = System.getProperty("java.home") + "/bin/java";
        // The same JVM's launcher runs the .java source file directly; error output is merged into
        // stdout.
        server = new ProcessBuilder(java, "stubs/HrApiServer.java", String.valueOf(port), folder.getPath())
                .redirectErrorStream(true).start();
        // Waits for the listening line, printed only after start(), so no test connects early;
        // because of the merge, a startup error's first line also ends the wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's storage folder; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes the image to photo.jpg, gives the bridge the server and session, then uploads it as a
     * file: URL. The server stores uploads under the lowest unused number from 1, so in an empty
     * folder the result is the 1.jpg returned here.
     */
    private File upload(String server, String session, byte[] image) throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Files.write(photo.toPath(), image);
        activity.webBridge.sendLink(server, "ana", "secret", session);
        activity.webBridge.file2server("file:" + photo.getPath(), "foto", "angajat", "pl", "7", "Poză în arhivă");
        shadowOf(Looper.getMainLooper()).idle();
        return new File(folder, "1.jpg");
    }

    @Test
    public void uploadStoresTheImageAtTheServer() throws Exception {
        // Byte-exact equality shows the image survives the app's encoding and the server's Base64
        // decoding unchanged.
        byte[] image = {(byte) 0xff, (byte) 0xd8, '/', '+', 1, 2, 3};
        File stored = upload(url, "sess-1", image);
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
        // Keeps 1.jpg free for the other upload tests, whatever order JUnit runs them in.
        stored.delete();
    }

    @Test
    public void uploadWithoutSessionShowsTheError() throws Exception {
        // An empty session gets a 403 whose message the app must show as a toast.
        File stored = upload(url, "", new byte[] {1, 2});
        assertFalse(stored.exists());
        assertEquals("Sesiune invalida", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadAnsweredWithAnEmptyErrorShowsTheError() throws Exception {
        // An in-process loopback server answers every path with 500 and no body (length -1), after
        // reading the request so the upload can finish sending.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        upload("http://127.0.0.1:" + failing.getAddress().getPort(), "sess-1", new byte[] {1, 2});
        failing.stop(0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
    }

    @Test
    public void archiveFileIsSavedAndOpenedOrShared() throws Exception {
        byte[] data = {'%', 'P', 'D', 'F', 9};
        Files.write(new File(folder, "41.pdf").toPath(), data);
        activity.webBridge.sendLink(url, "ana", "secret", "sess-1");

        // view saves the file as AppDocuments/<name>.<ext> in external storage and opens it with
        // ACTION_VIEW through a FileProvider content URI.
        activity.webBridge.deschideFisArhiva("41", "emp1", "pdf", "view");
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStorageDirectory(), "AppDocuments/emp1.pdf");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("ro.talderio.hrselfservice.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/AppDocuments/emp1.pdf"));

        // share sends the same file as ACTION_SEND with the PDF type inside a chooser.
        activity.webBridge.deschideFisArhiva("41", "emp1", "pdf", "share");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void unknownArchiveFileShowsAnError() {
        activity.webBridge.sendLink(url, "ana", "secret", "sess-1");
        activity.webBridge.deschideFisArhiva("999", "emp2", "pdf", "view");
        shadowOf(Looper.getMainLooper()).idle();
        // A missing id gets a 404, and the toast must name the requested path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/api/v3/read/arhiva/999.pdf"));
    }
}
