// Stand-in for the apps' config server (config.php), which can't be had here: on 127.0.0.1 it answers
// GET /apps/config.php, whatever the query, with the JSON config file it was started with, read afresh
// on each request so that an edit shows on the next fetch. Point Configs.CONFIG_URL at url().
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer
{
    private final HttpServer server;

    public ConfigServer(final Path configFile, int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apps/config.php", exchange ->
        {
            byte[] body = Files.readAllBytes(configFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apps/config.php";
    }

    public void stop()
    {
        server.stop(0);
    }
}
