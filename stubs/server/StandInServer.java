/*
 * Stand-in for the game's servers; not the real ones. On 127.0.0.1 it answers the game server's
 * POST (property Gmode-Servlet-URL) with tag 20, its own picture base URL, serves the pictures
 * k.png (k = 0 ... 37) from stubs/img as blank placeholders, and answers every purchase on the
 * billing server (property billing-url) as unpaid, taking no part of the request into its answer.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
    public final HttpServer server;
    public final String base;
    /** Picture requests served, for the tests. */
    public int gets;

    /** Starts on 127.0.0.1 at that port; 0 takes a free one. */
    public StandInServer(int port, final File images) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/servlet", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                DataInputStream in = new DataInputStream(ex.getRequestBody());
                in.readInt();
                in.readInt();
                in.readUTF();
                in.readInt();
                String message = in.readUTF();
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                if (message.equals("P4NDATA")) {
                    out.writeByte(20);
                    out.writeInt(0);
                    out.writeUTF(base + "/img/");
                }
                out.writeByte(126);
                reply(ex, 200, bytes.toByteArray());
            }
        });
        server.createContext("/img/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                gets++;
                File f = new File(images, new File(ex.getRequestURI().getPath()).getName());
                if (f.isFile()) {
                    reply(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    reply(ex, 404, new byte[0]);
                }
            }
        });
        server.createContext("/billing", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // status, item, syncToken, orderId, userInfo, extraInfo, productCode: 1 unpaid,
                // the same whatever the request holds
                reply(ex, 200, "1,0,,,,,0".getBytes("UTF-8"));
            }
        });
        server.start();
    }

    public static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs until killed: java server.StandInServer [port] */
    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/img"));
        System.out.println("stand-in server on " + s.base);
    }
}
