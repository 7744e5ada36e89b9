package com.tool.interchange.ebookconverter.wifitransfer;

import android.text.TextUtils;
import android.util.Log;

import com.tool.interchange.ebookconverter.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server for the Wi-Fi transfer, on all interfaces at TransferConfig's port. GET / gives a
 * page that lists the books and holds an upload form; a POST of that form saves the books in the
 * input folder under free names, and MainActivity lists them when it resumes.
 */
public class TransferServer {
    private static final String TAG = "TransferServer";

    public static volatile boolean running = false;

    private static Server server;

    /**
     * Does nothing while the server runs.
     */
    public static synchronized void start() {
        if (running) {
            return;
        }
        try {
            server = new Server(TransferConfig.getPort());
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            running = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot start the transfer server", e);
        }
    }

    /**
     * Closes the server's socket and thread; start() opens them again.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        running = false;
    }

    private static class Server extends NanoHTTPD {
        Server(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String message = "";
            if (Method.POST.equals(session.getMethod())) {
                try {
                    message = receive(session);
                } catch (IOException | ResponseException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Upload failed: " + e.getMessage());
                }
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page(message));
        }
    }

    /**
     * Saves every uploaded file. NanoHTTPD keeps the n-th file of a field under the field's name
     * followed by n (from 2), and its original name as the field's n-th parameter.
     */
    private static String receive(NanoHTTPD.IHTTPSession session) throws IOException, NanoHTTPD.ResponseException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        StringBuilder saved = new StringBuilder();
        for (Map.Entry<String, List<String>> field : session.getParameters().entrySet()) {
            List<String> names = field.getValue();
            for (int i = 0; i < names.size(); ++i) {
                String tempPath = files.get(i == 0 ? field.getKey() : field.getKey() + (i + 1));
                if (tempPath == null || TextUtils.isEmpty(names.get(i))) {
                    continue;
                }
                String name = save(tempPath, names.get(i));
                if (name != null) {
                    saved.append(name).append(' ');
                }
            }
        }
        if (saved.length() == 0) {
            throw new IOException("no file");
        }
        return "Received " + saved.toString().trim();
    }

    /**
     * The extension is lower-cased and "(n)" is added before it until the name is taken neither
     * in the input folder, nor in the registry, nor by a pending import.
     */
    private static String save(String tempPath, String originalName) {
        String inputDir = MainActivity.getInputDir();
        String name = MainActivity.extToLower(new File(originalName.replace('\\', '/')).getName());
        int dot = name.lastIndexOf('.');
        String base = dot == -1 ? name : name.substring(0, dot);
        String ext = dot == -1 ? "" : name.substring(dot);
        synchronized (MainActivity.pendingImportFiles) {
            for (int count = 1; new File(inputDir + name).exists() || WifiFileRegistry.contains(name)
                    || MainActivity.pendingImportFiles.contains(name); ++count) {
                name = String.format(Locale.US, "%s(%d)%s", base, count, ext);
            }
            if (MainActivity.copyFile(tempPath, inputDir + name) != 0) {
                return null;
            }
            WifiFileRegistry.addFile(name);
            MainActivity.pendingImportFiles.add(name);
            MainActivity.needsReload = true;
        }
        return name;
    }

    private static String page(String message) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>Wi-Fi transfer</title></head><body><h1>Wi-Fi transfer</h1>");
        if (!message.isEmpty()) {
            html.append("<p>").append(escape(message)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"file\" multiple> <input type=\"submit\" value=\"Upload\"></form><h2>Books</h2><ul>");
        for (String book : WifiFileRegistry.getFiles()) {
            html.append("<li>").append(escape(book)).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
