/*
 * Stand-in for the HR API server, which cannot be had here. It does the two calls the app makes:
 * it stores uploaded archive images in a folder and serves archive files back from it.
 * Start it with: java stubs/HrApiServer.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HrApiServer {
    private static final Pattern FILE_NAME = Pattern.compile("[0-9]+\\.[A-Za-z0-9]+");

    private final File folder;

    public HrApiServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        HrApiServer api = new HrApiServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v3/conthr/save_arhiva_imagine", api::saveImage);
        server.createContext("/api/v3/read/arhiva/", api::readFile);
        server.start();
        System.out.println("HR API stand-in listening on " + server.getAddress().getPort() + ", folder " + folder);
    }

    private void saveImage(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(exchange.getRequestBody().readAllBytes())).toString();
        } catch (CharacterCodingException e) {
            answer(exchange, 400, "true", "Cererea nu este UTF-8");
            return;
        }
        String sid = field(body, "sid");
        String bin = field(body, "bin");
        String extensie = field(body, "extensie");
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            answer(exchange, 401, "true", "Lipseste autorizarea");
        } else if (sid == null || sid.isEmpty()) {
            answer(exchange, 403, "true", "Sesiune invalida");
        } else if (bin == null || bin.isEmpty()) {
            answer(exchange, 400, "true", "Lipseste fisierul");
        } else if (extensie == null || !extensie.matches("[A-Za-z0-9]+")) {
            answer(exchange, 400, "true", "Extensie invalida");
        } else {
            byte[] data;
            try {
                data = Base64.getDecoder().decode(bin);
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, "true", "Fisier invalid");
                return;
            }
            String id;
            synchronized (this) {
                int next = 1;
                while (isStored(next)) next++;
                id = String.valueOf(next);
                Files.write(new File(folder, id + "." + extensie).toPath(), data);
            }
            answer(exchange, 200, "false", id);
        }
    }

    private boolean isStored(int id) {
        String[] names = folder.list((dir, name) -> name.startsWith(id + "."));
        return names != null && names.length > 0;
    }

    private void readFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/v3/read/arhiva/".length());
        File file = new File(folder, name);
        if (!FILE_NAME.matcher(name).matches() || !file.isFile()) {
            answer(exchange, 404, "true", "Fisierul " + name + " nu exista");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void answer(HttpExchange exchange, int status, String isError, String message) throws IOException {
        byte[] data = ("{\"isError\":\"" + isError + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    // the string value of a top-level field of the flat JSON object that the app posts
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder value = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                value.append(c);
                continue;
            }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n': value.append('\n'); break;
                case 't': value.append('\t'); break;
                case 'r': value.append('\r'); break;
                case 'b': value.append('\b'); break;
                case 'f': value.append('\f'); break;
                case 'u': value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: value.append(e);
            }
        }
        return value.toString();
    }
}
