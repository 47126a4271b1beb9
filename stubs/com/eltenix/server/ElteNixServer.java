// Stands in for the ElteNix server, which receives what the SDK's DataSender posts: an HTTP server
// on 127.0.0.1 that keeps each JSON document it is sent (printed, appended as a line to a file).
package com.eltenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElteNixServer
{
    private final int m_port;
    private final File m_file;
    private final List<JSONObject> m_documents = new CopyOnWriteArrayList<JSONObject>();
    private HttpServer m_server;

    public ElteNixServer(int port, File file)
    {
        m_port = port;
        m_file = file;
    }

    public void start() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", m_port), 0);
        m_server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                int status = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    status = receive(read(exchange.getRequestBody())) ? 200 : 400;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        m_server.start();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    /** The port it listens on, also when started with port 0. */
    public int getPort()
    {
        return m_server.getAddress().getPort();
    }

    /** The documents received so far, in order. */
    public List<JSONObject> getDocuments()
    {
        return m_documents;
    }

    private boolean receive(String body) throws IOException
    {
        JSONObject document;
        try {
            document = new JSONObject(body);
        } catch (JSONException e) {
            return false;
        }
        System.out.println(document.toString());
        synchronized (this) {
            Writer writer = new OutputStreamWriter(new FileOutputStream(m_file, true), "UTF-8");
            writer.write(document.toString() + "\n");
            writer.close();
        }
        m_documents.add(document);
        return true;
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    /** args: port, output file. */
    public static void main(String[] args) throws IOException
    {
        ElteNixServer server = new ElteNixServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("ElteNix server stand-in on http://127.0.0.1:" + server.getPort() + "/, writing to " + args[1]);
    }
}
