// Stand-in for the servers that the app calls and that can't be had here: the app's own service
// (https:// and http://service.example/), the VK API (https://api.vk.com/method/ and its mirror
// hosts) and the HTTP proxy that the service hands out. It works from data.properties beside it:
// hands out proxies from its list, answers banned and VIP from its id lists, serves its ad, and
// resolves links (an away.php link to its "to" parameter, a vk.cc link from its table, any other
// link to itself). HTTPS uses a certificate that it makes with keytool. The hosts file beside it
// points the names here.
package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String PASSWORD = "standin";
    private static final String NAMES = "dns:service.example,dns:api.vk.com,dns:pp.userapi.com,"
            + "dns:0s.mfygs.ozvs4y3pnu.nblz.ru,dns:cs.nblz.ru";
    private static StandInServer running;

    public final Properties data = new Properties();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket https;
    private ServerSocket http;
    private ServerSocket proxy;
    private int nextProxy;

    /**
     * Starts the server on ports 443, 80 and 3128 of 127.0.0.1, or returns the one running, with
     * its data read again and its log cleared.
     */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            running = new StandInServer();
            running.open();
        }
        try (InputStream in = new FileInputStream(System.getProperty("standin.data"))) {
            running.data.clear();
            running.data.load(in);
        }
        running.requests.clear();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            for (ServerSocket socket : Arrays.asList(running.https, running.http, running.proxy)) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            running = null;
        }
    }

    private void open() throws Exception {
        File keyStoreFile = new File(System.getProperty("standin.keystore"));
        if (!keyStoreFile.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD,
                    "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=service.example",
                    "-ext", "SAN=" + NAMES).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        InetAddress local = InetAddress.getByName("127.0.0.1");
        https = ssl.getServerSocketFactory().createServerSocket(443, 50, local);
        http = new ServerSocket(80, 50, local);
        proxy = new ServerSocket(3128, 50, local);
        accept(https, false);
        accept(http, false);
        accept(proxy, true);
    }

    private void accept(final ServerSocket socket, final boolean tunnel) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client, tunnel);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client, boolean tunnel) {
        try {
            String head = readHead(client.getInputStream());
            if (head == null) {
                client.close();
            } else if (tunnel) {
                tunnel(client, head);
            } else {
                answer(client, head);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            head.append((char) c);
        }
        return head.toString();
    }

    /**
     * Answers one request of the app's service or of the VK API, and closes the connection.
     */
    private void answer(Socket client, String head) throws IOException {
        String target = head.split(" ")[1];
        String host = "";
        for (String header : head.split("\r\n")) {
            if (header.toLowerCase().startsWith("host:")) {
                host = header.substring(5).trim().split(":")[0];
            }
        }
        // A proxy forwards plain requests with the whole URL.
        target = target.replaceFirst("^http://[^/]*", "");
        requests.add(host + target);
        String[] pathAndQuery = target.split("\\?", 2);
        String path = pathAndQuery[0];
        Map<String, String> query = parseQuery(pathAndQuery.length > 1 ? pathAndQuery[1] : null);
        Map<String, Object> answer = new HashMap<>();
        int status = 200;
        if (list("failHosts").contains(host)) {
            status = 502;
        } else if (path.endsWith("/select_server.php")) {
            List<String> proxies = list("proxies");
            if (proxies.isEmpty()) {
                status = 503;
            } else {
                String[] proxy = proxies.get(nextProxy++ % proxies.size()).split(":");
                Map<String, Object> entry = new HashMap<>();
                entry.put("ip", proxy[0]);
                entry.put("port", Integer.parseInt(proxy[1]));
                answer.put("proxy", entry);
            }
        } else if (path.endsWith("/banned.php")) {
            answer.put("blocked", list("banned").contains(query.get("id")));
        } else if (path.endsWith("/vip.php")) {
            answer.put("vip", list("vip").contains(query.get("id")));
        } else if (path.endsWith("/own_ad.php")) {
            answer.put("ad", data.getProperty("ad.html"));
            answer.put("url", data.getProperty("ad.url"));
        } else if (path.equals("/method/utils.checkLink")) {
            Map<String, Object> link = new HashMap<>();
            // Every checkLink answer here says "not_banned", whereas VK's utils.checkLink can also
            // report a link as banned or still processing.
            link.put("status", "not_banned");
            link.put("link", resolve(query.get("url")));
            answer.put("response", link);
        } else if (path.startsWith("/method/")) {
            // Any other VK API method gets a bare 1 as its response, while the real API answers
            // each method with its own data or an error object.
            answer.put("response", 1);
        } else {
            status = 404;
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        client.close();
    }

    private String resolve(String link) {
        URI uri = URI.create(link);
        if (uri.getPath() != null && uri.getPath().endsWith("/away.php")) {
            return parseQuery(uri.getRawQuery()).get("to");
        }
        if ("vk.cc".equals(uri.getHost())) {
            return data.getProperty("short." + uri.getPath().substring(1), link);
        }
        return link;
    }

    private List<String> list(String key) {
        String value = data.getProperty(key, "").trim();
        return value.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                try {
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                } catch (IOException ignored) {
                }
            }
        }
        return query;
    }

    /**
     * The HTTP proxy: tunnels CONNECT requests and forwards plain ones, to the hosts as this
     * machine resolves them.
     */
    private void tunnel(Socket client, String head) throws IOException {
        String[] line = head.split(" ", 3);
        requests.add("proxy " + line[0] + " " + line[1]);
        Socket target = new Socket(Proxy.NO_PROXY);
        if (line[0].equals("CONNECT")) {
            String[] hostPort = line[1].split(":");
            target.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            URI uri = URI.create(line[1]);
            target.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()));
            target.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        }
        pipe(target.getInputStream(), client.getOutputStream());
        pipe(client.getInputStream(), target.getOutputStream());
    }

    private static void pipe(final InputStream from, final OutputStream to) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = from.read(buffer)) >= 0; ) {
                        to.write(buffer, 0, n);
                        to.flush();
                    }
                    to.close();
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
