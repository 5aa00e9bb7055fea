/*
 * Performs HTTP calls that authenticate with Basic credentials built from the given password, and
 * reports results as JSONObject values instead of throwing. postJson posts a JSON body and parses
 * the reply as one JSON object. downloadFile streams a GET response into a file under external
 * storage, named from documentName and the URL's extension. The constructor stores documentName
 * and sets a process-wide system property that applies to later TLS connections.
 */
package app.webprint;

import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerRequest {
    public String documentName;

    public ServerRequest(String serverUrl, String serverLogin, String serverPassword, String documentName) {
        String serverAddress = (!serverUrl.substring(serverUrl.length() - 1).equals("/")) ? (serverUrl + "/") : serverUrl;
        this.documentName = documentName;

        System.setProperty("jsse.enableSNIExtension", "false");
    }

    public JSONObject postJson(String targetURL, String params, String serverPassword) {
        // The password goes before the colon, as the user part, with an empty part after it.
        String authorization = "Basic " + Base64.encodeToString((
            serverPassword + ":").getBytes(), Base64.NO_WRAP);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Authorization", authorization);
            byte[] body = params.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, not the string length; for "ă" it is 2.
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            connection.setUseCaches (false);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(body);
            wr.close();

            //Get Response
            InputStream is = null;
            try {
                is = connection.getInputStream();
            } catch (IOException e) {
                // On a non-200 status the error stream is read instead, so the server's error body
                // is still parsed; the original exception is rethrown only when there is no such
                // stream.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    is = connection.getErrorStream();
                }
                if (is == null) throw e;
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators before parsing.
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            // A body that is not a single JSON object throws here and ends up in the error result
            // below.
            return new JSONObject(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // In this failure result isError is a boolean, while downloadFile stores it as the
            // string "true" or "false"; result holds the string "[]".
            Map<String, Object> rezultat = new HashMap<String, Object>();
            rezultat.put("isError", true);
            rezultat.put("message", e.getMessage().toString());
            rezultat.put("result", "[]");
            return new JSONObject(rezultat);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public JSONObject downloadFile(String targetURL, String serverPassword) {
        System.out.println("teste executeDownload targetURL " + targetURL);
        // Takes the text after the last '.', so "a/b/report.pdf" gives "pdf"; with no dot,
        // lastIndexOf is -1 and the whole URL is used.
        String fisExt = targetURL.substring(targetURL.lastIndexOf(".") + 1);
        String authorization = "Basic " + Base64.encodeToString((
            serverPassword + ":").getBytes(), Base64.NO_WRAP);

        HttpURLConnection connection = null;
        JSONObject resultJSON = new JSONObject();
        try {
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", authorization);
            connection.setDoInput(true);
            connection.connect();

            System.out.println("teste executeDownload fisExt " + fisExt);
            System.out.println("teste executeDownload numeDocument " + documentName);

            // Saves to AppDocuments on external storage as documentName plus the extension,
            // deleting any existing file of that name so the new download replaces it.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppDocuments/" + documentName + "." + fisExt);
            file.getParentFile().mkdirs();
            if (file.exists()) {
                file.delete();
            }

            System.out.println("teste executeDownload numeDocument " + file);
            System.out.println("teste executeDownload numeDocument " + file.toString());
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // Copies 1 KB at a time until read returns -1 or 0.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.close();
            resultJSON.put("isError", "false");
            // On success, message holds the File itself and extensie holds the extension.
            resultJSON.put("message", file);
            resultJSON.put("extensie", fisExt);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            resultJSON.put("isError", "true");
            resultJSON.put("message", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            resultJSON.put("isError", "true");
            resultJSON.put("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultJSON.put("isError", "true");
            resultJSON.put("message", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Returning here also swallows anything thrown above
            return resultJSON;
        }
    }

}
