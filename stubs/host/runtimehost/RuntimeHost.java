// Replacement for the runtime host that GMSdk.HOST_REMOTE names (a server that can't be had here):
// a file server on loopback that answers GET .../sdk/gmx_core/<file> with that file from the folder it is given,
// and 404 for a missing one. Point the SDK at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Start it alone with: java stubs/host/runtimehost/RuntimeHost.java stubs/host/served 8089
package runtimehost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RuntimeHost {

    public static final String PATH = "/sdk/gmx_core/";

    private final HttpServer server;

    public RuntimeHost(final File folder, int port) throws IOException {

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()));
            System.out.println("runtime host: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());

            if (file.isFile()) {
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, content.length);
                OutputStream outputStream = exchange.getResponseBody();
                outputStream.write(content);
                outputStream.close();
            } else {
                exchange.sendResponseHeaders(404, -1);
            }

            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RuntimeHost host = new RuntimeHost(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("runtime host serving " + args[0] + " on 127.0.0.1:" + host.port());
    }

}
