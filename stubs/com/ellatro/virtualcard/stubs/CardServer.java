/*
 * Stand-in for the card server (not available here). It serves HTTPS where vc_apiBaseUrl says,
 * with the TLS key stubs/localhost.p12, reads its wallets and cards from a JSON file (see
 * stubs/cards.json) and keeps what is written to it in memory. Every JSON answer is
 * {"status": "<one char>", "data": ...}: 0 ok, 1 credential wrong, 2 unknown DEVICE, 3 unknown
 * CARD, 4 remote card socket not available. The remote card behind Auth and CardComm is a
 * stand-in card (a device, not rebuilt) that answers each command with its data field followed by
 * 90 00. Start it alone with: mvn -q compile exec:java
 */
package com.ellatro.virtualcard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CardServer {

    private static final String KEY_STORE = "stubs/localhost.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_[a-z_]+)=\"([^\"]*)\"");

    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Set<String> issuedAuths = Collections.synchronizedSet(new HashSet<String>());
    private final Set<Socket> links = Collections.synchronizedSet(new HashSet<Socket>());
    private final SecureRandom random = new SecureRandom();
    private final String host;
    private final HttpsServer server;
    private final SSLServerSocket remoteCardSocket;

    private static final class Wallet {
        String token;
        String consumerKey;
        String regId;
        final Map<String, Card> cards = new HashMap<>();
    }

    private static final class Card {
        JSONObject details;
        byte[] agent;
        JSONObject data = new JSONObject();
    }

    /**
     * Starts the server at baseUrl with the wallets and cards of cardsFile; a card's "agent_jar"
     * is a path relative to that file.
     */
    public CardServer(String baseUrl, File cardsFile) throws Exception {
        readCards(cardsFile);
        URI uri = new URI(baseUrl);
        host = uri.getHost();
        SSLContext sslContext = sslContext();
        InetAddress address = InetAddress.getByName(host);
        remoteCardSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, 50, address);
        server = HttpsServer.create(new InetSocketAddress(address, uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(uri.getPath(), new Handler(uri.getPath()));
        server.start();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptRemoteCardLinks();
            }
        }, "remote-card");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops serving, and closes the remote card's open links. */
    public void stop() {
        server.stop(0);
        try {
            remoteCardSocket.close();
            synchronized (links) {
                for (Socket link : links) {
                    link.close();
                }
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** @return the push id that the device's wallet sent with Api SetGcmRegId, or null */
    public synchronized String getRegId(String device) {
        Wallet wallet = wallets.get(device);
        return wallet == null ? null : wallet.regId;
    }

    public static void main(String[] args) throws Exception {
        File cards = new File(args.length > 0 ? args[0] : "stubs/cards.json");
        String baseUrl = args.length > 1 ? args[1] : baseUrlOf(new File("src/main/res/values/strings.xml"));
        new CardServer(baseUrl, cards);
        System.out.println("card server listening at " + baseUrl + " with " + cards);
    }

    // vc_apiBaseUrl as the library's resources give it
    private static String baseUrlOf(File strings) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(strings).getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if ("vc_apiBaseUrl".equals(element.getAttribute("name"))) {
                return element.getTextContent().trim();
            }
        }
        throw new IOException("no vc_apiBaseUrl in " + strings);
    }

    private void readCards(File cardsFile) throws IOException, JSONException {
        JSONArray walletArray = new JSONObject(new String(Files.readAllBytes(cardsFile.toPath()), "UTF-8")).getJSONArray("wallets");
        for (int i = 0; i < walletArray.length(); i++) {
            JSONObject w = walletArray.getJSONObject(i);
            Wallet wallet = new Wallet();
            wallet.token = w.getString("token");
            wallet.consumerKey = w.getString("consumer_key");
            JSONArray cardArray = w.getJSONArray("cards");
            for (int j = 0; j < cardArray.length(); j++) {
                JSONObject c = cardArray.getJSONObject(j);
                Card card = new Card();
                card.details = c.getJSONObject("details");
                if (c.has("agent_jar")) {
                    card.agent = Files.readAllBytes(new File(cardsFile.getAbsoluteFile().getParentFile(), c.getString("agent_jar")).toPath());
                }
                wallet.cards.put(c.getString("id"), card);
            }
            wallets.put(w.getString("device"), wallet);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private final class Handler implements HttpHandler {
        private final String basePath;

        Handler(String basePath) {
            this.basePath = basePath;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String endpoint = exchange.getRequestURI().getPath().substring(basePath.length());
                Map<String, String> params = params(exchange);
                if (endpoint.equals("GetSpec")) {
                    serveAgent(exchange, params);
                    return;
                }
                JSONObject answer;
                synchronized (CardServer.this) {
                    answer = answer(endpoint, params);
                }
                if (answer == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, answer.toString().getBytes("UTF-8"));
                }
            } catch (JSONException | RuntimeException e) {
                send(exchange, 400, String.valueOf(e).getBytes("UTF-8"));
            }
        }
    }

    // query and form parameters, and the OAuth parameters of the Authorization header
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        addParams(params, body.toString("ISO-8859-1"));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "ISO-8859-1"), URLDecoder.decode(value, "ISO-8859-1"));
        }
    }

    // the status of a request's credentials: 0 ok, 1 wrong credential, 2 unknown device, 3 unknown card
    private char check(Map<String, String> params, boolean cardNeeded) {
        Wallet wallet = wallets.get(params.get("DEVICE"));
        if (wallet == null) {
            return '2';
        }
        if (!wallet.token.equals(params.get("TOKEN")) || !wallet.token.equals(params.get("oauth_token"))
                || !wallet.consumerKey.equals(params.get("oauth_consumer_key"))) {
            return '1';
        }
        if (cardNeeded && !wallet.cards.containsKey(params.get("CARD"))) {
            return '3';
        }
        return '0';
    }

    private JSONObject answer(String endpoint, Map<String, String> params) throws JSONException {
        boolean cardNeeded = !endpoint.equals("Api");
        if (!endpoint.matches("GetCardDetails|GetPersistentData|SetPersistentData|Auth|CardComm|Api")) {
            return null;
        }
        char status = check(params, cardNeeded);
        JSONObject answer = new JSONObject().put("status", String.valueOf(status));
        if (status != '0') {
            return answer;
        }
        Wallet wallet = wallets.get(params.get("DEVICE"));
        Card card = wallet.cards.get(params.get("CARD"));
        switch (endpoint) {
            case "GetCardDetails":
                JSONObject details = new JSONObject(card.details.toString());
                details.put("agent", "true");
                details.put("agent_hash", md5(card.agent == null ? new byte[0] : card.agent));
                return answer.put("data", details);
            case "GetPersistentData":
                return answer.put("data", card.data);
            case "SetPersistentData":
                card.data = new JSONObject(params.get("DATA"));
                return answer;
            case "Auth":
                if (remoteCardSocket.isClosed()) {
                    return answer.put("status", "4");
                }
                String auth = new BigInteger(256, random).toString(16);
                while (auth.length() < 64) {
                    auth = "0" + auth;
                }
                issuedAuths.add(auth);
                return answer.put("data", new JSONObject()
                        .put("ip", host)
                        .put("ssl_port", String.valueOf(remoteCardSocket.getLocalPort()))
                        .put("auth", auth));
            case "CardComm":
                JSONArray commands = new JSONArray(params.get("DATA"));
                JSONArray responses = new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    responses.put(standInCard(commands.getString(i)));
                }
                return answer.put("data", responses);
            default: // Api
                JSONObject data = new JSONObject(params.get("DATA"));
                if (!"SetGcmRegId".equals(data.optString("command"))) {
                    return answer.put("status", "9");
                }
                wallet.regId = data.getString("reg_id");
                return answer;
        }
    }

    private void serveAgent(HttpExchange exchange, Map<String, String> params) throws IOException {
        byte[] agent;
        synchronized (this) {
            char status = check(params, true);
            if (status == '1' || status == '2') {
                send(exchange, 403, new byte[0]);
                return;
            }
            agent = status == '0' ? wallets.get(params.get("DEVICE")).cards.get(params.get("CARD")).agent : null;
        }
        if (agent == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, agent);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(byte[] data) {
        try {
            String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // the stand-in card: a command's data field (after the 5-byte header) followed by 90 00
    private static String standInCard(String commandHex) {
        String data = commandHex.length() > 10 ? commandHex.substring(10) : "";
        return (data + "9000").toUpperCase();
    }

    private void acceptRemoteCardLinks() {
        while (!remoteCardSocket.isClosed()) {
            final Socket socket;
            try {
                socket = remoteCardSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread link = new Thread(new Runnable() {
                @Override
                public void run() {
                    serveRemoteCardLink(socket);
                }
            }, "remote-card-link");
            link.setDaemon(true);
            link.start();
        }
    }

    // first line: an auth string that Auth issued; then one hex command per line, one hex answer per line
    private void serveRemoteCardLink(Socket socket) {
        links.add(socket);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String auth = in.readLine();
            if (auth == null || !issuedAuths.remove(auth.trim())) {
                return;
            }
            for (String line; (line = in.readLine()) != null; ) {
                out.write((standInCard(line.trim()) + "\n").getBytes("ISO-8859-1"));
                out.flush();
            }
        } catch (IOException e) {
            // the link is gone
        } finally {
            links.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
