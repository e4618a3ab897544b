/*
 * Stand-in for the sticker server, which can't be had here. Serves the data folder (stubs/data)
 * on loopback at the paths AppController builds from its server_url setting:
 *   list, list/all          JSON arrays of the packs in packs/*.properties, without and with
 *                           the hidden ones; length is the count of the pack's sticker files
 *   icons/, headers/, stickers/<format>/<slug>/NN.<format>   the files as they are
 *   stickers/packs/<slug>-<format>.zip   the pack's sticker folder zipped on request, a
 *                           "slug/" directory entry first; 404 when the pack has no folder
 * Run alone: java stubs/server/com/fenneza/stubs/StickerServer.java stubs/data 8765
 */
package com.fenneza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request reaches handle through the single "/" context bound to loopback, and handle picks
 * the body by path: packList for the two list paths, zipPack for zip paths, otherwise the raw
 * file, whose canonical path must lie inside the canonical data folder. Each body is built whole
 * in memory, so its length is known when the 200 headers are sent; a null body becomes a 404 with
 * no body. The server answers nothing until start is called, and stop ends it with no delay.
 */
public class StickerServer {
    private static final Pattern ZIP = Pattern.compile("/stickers/packs/([a-z0-9_]+)-([a-z]+)\\.zip");
    private final File data;
    private final HttpServer server;

    public StickerServer(File data, int port) throws IOException {
        this.data = data.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new StickerServer(new File(args[0]), Integer.parseInt(args[1])).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher zip = ZIP.matcher(path);
        byte[] body;
        String type = "application/octet-stream";
        if (path.equals("/list") || path.equals("/list/all")) {
            body = packList(path.equals("/list/all")).getBytes("UTF-8");
            type = "application/json; charset=utf-8";
        } else if (zip.matches()) {
            body = zipPack(zip.group(1), zip.group(2));
        } else {
            File file = new File(data, path).getCanonicalFile();
            body = file.isFile() && file.getPath().startsWith(data.getPath() + File.separator)
                    ? Files.readAllBytes(file.toPath()) : null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String packList(boolean withHidden) throws IOException {
        File[] files = new File(data, "packs").listFiles((dir, name) -> name.endsWith(".properties"));
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            Properties pack = new Properties();
            try (Reader reader = new FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                pack.load(reader);
            }
            if (!withHidden && Boolean.parseBoolean(pack.getProperty("hidden"))) continue;
            String slug = file.getName().replace(".properties", "");
            String[] stickers = new File(data, "stickers/webp/" + slug).list();
            if (json.length() > 1) json.append(',');
            json.append("{\"title\":").append(quote(pack.getProperty("title")))
                    .append(",\"slug\":").append(quote(slug))
                    .append(",\"about\":").append(quote(pack.getProperty("about")))
                    .append(",\"length\":").append(stickers == null ? 0 : stickers.length)
                    .append(",\"price\":").append(Integer.parseInt(pack.getProperty("price", "0")))
                    .append(",\"header\":").append(Integer.parseInt(pack.getProperty("header", "0")))
                    .append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private byte[] zipPack(String slug, String format) throws IOException {
        File folder = new File(data, "stickers/" + format + "/" + slug);
        File[] stickers = folder.listFiles();
        if (stickers == null) return null;
        Arrays.sort(stickers);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(slug + "/"));
            zip.closeEntry();
            for (File sticker : stickers) {
                zip.putNextEntry(new ZipEntry(slug + "/" + sticker.getName()));
                zip.write(Files.readAllBytes(sticker.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
