/*
 * Stand-in for YourCall's VoIP provider, which can't be had here: the balance API over HTTP and the SIP
 * server as plain-text messages over UDP, on 127.0.0.1, with accounts read from a text file, one
 * "sip_user,password,balance" a line.
 */
package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderServer {
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final DatagramSocket sip;

    public ProviderServer(Path accountsFile, int sipPort) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] account = line.split(",", 3);
            if (account.length == 3) {
                accounts.put(account[0], account);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/balance.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String[] account = matching(query.get("username"), query.get("password"));
            byte[] body = (account == null ? "" : account[2]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        sip = new DatagramSocket(new InetSocketAddress(loopback, sipPort));
        Thread sipThread = new Thread(this::serveSip, "provider-sip");
        sipThread.setDaemon(true);
        sipThread.start();
    }

    /** Points the app's settings at this server. */
    public void configure() {
        System.setProperty("yourcall.sip.domain", "127.0.0.1");
        System.setProperty("yourcall.balance.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/api/balance.php");
    }

    private String[] matching(String user, String password) {
        String[] account = user == null ? null : accounts.get(user);
        return account != null && account[1].equals(password) ? account : null;
    }

    private void serveSip() {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            try {
                sip.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (String line : lines) {
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    headers.put(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            String from = headers.getOrDefault("From", "");
            String user = from.startsWith("sip:") && from.contains("@") ? from.substring(4, from.indexOf('@')) : "";
            int code;
            switch (lines[0].split(" ")[0]) {
                case "REGISTER":
                    // The Authorization header is compared as the plain password, where a SIP
                    // registrar challenges with 401 and checks a digest; registrations here also
                    // never expire.
                    code = matching(user, headers.get("Authorization")) != null ? 200 : 403;
                    if (code == 200) {
                        registered.add(user);
                    } else {
                        registered.remove(user);
                    }
                    break;
                case "INVITE":
                    code = registered.contains(user) ? 200 : 403;
                    break;
                case "BYE":
                    // BYE gets 200 with no dialog check, where a SIP server answers 481 when no
                    // call matches.
                    code = 200;
                    break;
                default:
                    code = 501;
            }
            // The answer is only a status line, while SIP responses copy Via, From, To, Call-ID
            // and CSeq from the request.
            byte[] answer = ("SIP/2.0 " + code + (code == 200 ? " OK" : code == 403 ? " Forbidden" : " Not Implemented") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            try {
                sip.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
