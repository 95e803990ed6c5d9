// A stand-in for a Hadoop WebHDFS server (JDK only): GETHOMEDIRECTORY for the user of the request, errors as RemoteException JSON.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Answers /webhdfs/v1/...?op=GETHOMEDIRECTORY with /user/NAME, NAME from user.name or Basic sign-in. */
public final class WebHdfsStub {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webhdfs/v1", WebHdfsStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getQuery() == null ? "" : "&" + x.getRequestURI().getQuery();
        String user = query.replaceAll(".*&user\\.name=([^&]*).*|.*", "$1");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic "))
            user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        // Only GETHOMEDIRECTORY is answered here; any other op, such as LISTSTATUS or OPEN, gets a
        // 400 in this stub, unlike a real WebHDFS server, which serves those ops.
        if (user.isEmpty())
            reply(x, 401, error("SecurityException", "Failed to obtain user group information."));
        else if (query.contains("&op=GETHOMEDIRECTORY"))
            reply(x, 200, "{\"Path\":\"/user/" + user + "\"}");
        else
            reply(x, 400, error("IllegalArgumentException", "Invalid value for webhdfs parameter \\\"op\\\"."));
    }

    private static String error(String exception, String message) {
        return "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"message\":\"" + message + "\"}}";
    }

    private static void reply(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8182;
        System.out.println("WebHDFS stand-in listening on http://localhost:" + start(port).getAddress().getPort() + "/webhdfs/v1");
    }
}
