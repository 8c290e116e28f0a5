/*
 * Stand-in for the promo server, which can't be had here: a small HTTPS file server that serves the
 * files below its root folder by the request's path, the list of promoted apps at
 * content/app_list/<cross_promotion_directory>/<cross_promotion_xml> and the icons that it names.
 * Its certificate, made by the JDK's keytool at each start, is for the app's fixed host, HOST. The
 * app reaches it through the JVM's proxy settings (https.proxyHost=127.0.0.1,
 * https.proxyPort=<port>): each CONNECT tunnel that the proxy port takes leads to the file server,
 * and the app's JVM trusts the certificate through the key store that the start writes.
 *
 * Start: java stubs/promoserver/PromoServer.java [root folder, default stubs/promoserver] [port, default 8080]
 */
package promoserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PromoServer {
    public static final String HOST = "promo-server.example";
    public static final String STORE_PASSWORD = "promo-server";

    /** the key store with the certificate, PKCS12, for the app's JVM to trust */
    public final File keyStore;
    /** TLS with the certificate, which it also trusts: the server's, and a client's that trusts it */
    public final SSLContext tls;
    private final HttpsServer files;
    private final ServerSocket proxy;

    /**
     * serves root on 127.0.0.1 through a proxy on port; port 0 takes a free one, which port() tells
     */
    public static PromoServer start(File root, int port) throws Exception {
        return new PromoServer(root, port);
    }

    private PromoServer(File root, int port) throws Exception {
        keyStore = File.createTempFile("promo-server", ".p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", HOST, "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "30")
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool made no certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        files = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(tls));
        files.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        files.start();

        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    tunnel(proxy.accept());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** takes a CONNECT request and its headers, answers it and joins the client to the file server */
    private void tunnel(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        StringBuilder request = new StringBuilder();
        while (request.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            request.append((char) b);
        }
        if (!request.toString().startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.close();
            return;
        }
        Socket server = new Socket(InetAddress.getLoopbackAddress(), files.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        daemon(() -> pipe(client, server));
        daemon(() -> pipe(server, client));
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either end closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        files.stop(0);
        keyStore.delete();
    }

    public static void main(String[] args) throws Exception {
        PromoServer server = start(new File(args.length > 0 ? args[0] : "stubs/promoserver"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Promo server stand-in for " + HOST + " through the proxy on 127.0.0.1:" + server.port()
                + ", its certificate in " + server.keyStore + " (password " + STORE_PASSWORD + ")");
    }
}
