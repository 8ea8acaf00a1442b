// Small working replacement for the app's PHP backend (donnees/*.php) and for Facebook's Graph API: an HTTPS
// server in this JVM on a free loopback port, holding its state in memory, seeded from JSON. Its certificate is
// made by keytool for the app's host names, and the JVM's HTTPS proxy setting points at a small CONNECT tunnel to
// it, so the app's own URLs stay as written and no request leaves this machine.
// Seed: {"me": id, "users": {id: {"name", "friends": [id...]}}, "soirees": [{"id", "nom", "adresse", "date"
// (unix seconds), "hote": id, "categories": [...]}], "invitations": [{"soiree", "user", "etat"}]}
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend {
    /** The whole state, the seed as it has been changed since. */
    public final JSONObject data;
    private final HttpsServer server;
    private final ServerSocket tunnel;
    private static SSLContext tls;

    private Backend(String seed) throws IOException, JSONException {
        data = new JSONObject(seed);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server with the given seed and points the JVM's HTTPS proxy at its tunnel. */
    public static Backend start(String seed) throws IOException, JSONException {
        Backend backend = new Backend(seed);
        backend.server.start();
        new Thread(backend::accept).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.tunnel.getLocalPort()));
        return backend;
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** A key and certificate for the app's hosts, made once by keytool, trusted by this JVM's HTTPS clients. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        File store = File.createTempFile("backend", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "backend".toCharArray();
        try {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                    "-storepass", "backend", "-keyalg", "EC", "-dname", "CN=backend", "-validity", "2",
                    "-ext", "san=dns:www.partyboard.example,dns:www.events-host.example,dns:graph.facebook.com")
                    .inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    /** The proxy's side: answers each CONNECT and then passes the bytes both ways to the HTTPS server. */
    private void accept() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> connect(client)).start();
            } catch (IOException ignored) {
            }
        }
    }

    private void connect(Socket client) {
        try (client; Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int end = 0; end != 0x0d0a0d0a; ) { // the CONNECT request, up to its empty line
                int b = in.read();
                if (b < 0) return;
                end = end << 8 | b;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = params(query == null ? "" : query);
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body;
        synchronized (this) {
            try {
                // The picture endpoint answers with the PNG bytes and status 200 straight away,
                // while Facebook's Graph API answers a picture request with a redirect to the
                // image.
                body = path.endsWith("/picture") && !"0".equals(params.get("redirect"))
                        ? picture(path) : answer(path, params).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException | ParseException | NumberFormatException e) {
                // Failures answer "false" with status 200, whereas the Graph API answers errors
                // with an error object and a 4xx status.
                body = "false".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> p) throws JSONException, ParseException {
        String user = p.get("id_user");
        JSONArray soirees = data.getJSONArray("soirees");
        JSONArray invitations = data.getJSONArray("invitations");
        JSONArray list = new JSONArray();
        switch (path) {
            case "/donnees/liste_soiree.php":
                for (int i = 0; i < soirees.length(); i++) {
                    JSONObject s = soirees.getJSONObject(i);
                    if (s.getString("hote").equals(user) || invitation(s.getInt("id"), user, "accepte") != null) {
                        list.put(card(s));
                    }
                }
                return list.toString();
            case "/donnees/get_invite.php":
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject inv = invitations.getJSONObject(i);
                    if (inv.getString("user").equals(user) && inv.getString("etat").equals("attente")) {
                        JSONObject s = soiree(inv.getInt("soiree"));
                        list.put(new JSONObject().put("id_soiree_invite", s.getInt("id"))
                                .put("nom_soiree", s.getString("nom")).put("date_timestamp_soiree", s.getLong("date")));
                    }
                }
                return list.toString();
            case "/donnees/action_invite.php":
                JSONObject inv = invitation(Integer.parseInt(p.get("id_soiree")), user, "attente");
                if (inv == null) return "false";
                boolean yes = "yes".equals(p.get("action"));
                inv.put("etat", yes ? "accepte" : "refuse");
                return yes ? "accepter" : "refuser";
            case "/donnees/add_categorie.php":
                JSONObject party = soiree(Integer.parseInt(p.get("id_soiree")));
                if (party == null) return "false";
                for (String nom : p.get("nom_categorie_soiree").split(":\\(#3630#\\):")) {
                    if (!nom.trim().isEmpty()) party.getJSONArray("categories").put(nom.trim());
                }
                return "true";
            case "/donnees/add_soiree.php":
                String nom = p.getOrDefault("nom_soiree", "").trim();
                if (nom.isEmpty() || !data.getJSONObject("users").has(user)) return "false";
                int id = 1;
                for (int i = 0; i < soirees.length(); i++) id = Math.max(id, soirees.getJSONObject(i).getInt("id") + 1);
                long date = new SimpleDateFormat("yyyy-M-d").parse(p.get("date_soiree")).getTime() / 1000;
                soirees.put(new JSONObject().put("id", id).put("nom", nom).put("adresse", p.get("adresse_soiree"))
                        .put("date", date).put("hote", user).put("categories", new JSONArray()));
                return String.valueOf(id);
            case "/donnees/get_soiree.php":
                JSONObject s = soiree(Integer.parseInt(p.get("id_soiree")));
                return s == null ? "false" : card(s).put("categories", s.getJSONArray("categories")).toString();
            case "/me":
                // Always the seed's "me", whatever access token comes with the request, while the
                // Graph API resolves /me from the token.
                String me = data.getString("me");
                return new JSONObject().put("id", me).put("name", name(me)).toString();
        }
        String[] graph = path.split("/");
        if (graph.length == 3 && graph[2].equals("friends")) {
            JSONArray friends = data.getJSONObject("users").getJSONObject(graph[1]).getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                list.put(new JSONObject().put("id", friends.getString(i)).put("name", name(friends.getString(i))));
            }
            // total_count here is the number of friends listed; in the Graph API the list holds
            // only friends who use the app, and total_count counts all friends.
            return new JSONObject().put("data", list)
                    .put("summary", new JSONObject().put("total_count", list.length())).toString();
        }
        if (graph.length == 3 && graph[2].equals("picture")) {
            String url = "https://graph.facebook.com" + path + "?type=" + p.getOrDefault("type", "normal");
            // The JSON form of the picture carries only the url, without the size and silhouette
            // fields the Graph API adds.
            return new JSONObject().put("data", new JSONObject().put("url", url)).toString();
        }
        return "false";
    }

    private JSONObject card(JSONObject s) throws JSONException {
        return new JSONObject().put("id_soiree", s.getInt("id")).put("nom_soiree", s.getString("nom"))
                .put("adresse_soiree", s.getString("adresse")).put("nom_user", name(s.getString("hote")))
                .put("date_timestamp_soiree", s.getLong("date"));
    }

    private String name(String user) throws JSONException {
        return data.getJSONObject("users").getJSONObject(user).getString("name");
    }

    private JSONObject soiree(int id) throws JSONException {
        JSONArray soirees = data.getJSONArray("soirees");
        for (int i = 0; i < soirees.length(); i++) {
            if (soirees.getJSONObject(i).getInt("id") == id) return soirees.getJSONObject(i);
        }
        return null;
    }

    private JSONObject invitation(int soiree, String user, String etat) throws JSONException {
        JSONArray invitations = data.getJSONArray("invitations");
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject inv = invitations.getJSONObject(i);
            if (inv.getInt("soiree") == soiree && inv.getString("user").equals(user) && inv.getString("etat").equals(etat)) {
                return inv;
            }
        }
        return null;
    }

    /** A small square PNG in a colour of the user's own, as the profile picture. */
    private byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(Color.HSBtoRGB((path.hashCode() % 360) / 360f, 0.6f, 0.9f));
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> params(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
