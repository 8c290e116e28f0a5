/*
 * Stand-in for the promo server, which can't be had here: a small HTTP file server that serves the
 * files below its root folder by the request's path, the list of promoted apps at
 * content/app_list/<cross_promotion_directory>/<cross_promotion_xml> and the icons that it names.
 * The app's fixed host reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so requests arrive in proxy form; their path is all that counts.
 *
 * Start: java stubs/promoserver/PromoServer.java [root folder, default stubs/promoserver] [port, default 8080]
 */
package promoserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PromoServer {

    /**
     * serves root on 127.0.0.1; port 0 takes a free one, which the returned server's address tells
     */
    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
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
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args.length > 0 ? args[0] : "stubs/promoserver"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Promo server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
