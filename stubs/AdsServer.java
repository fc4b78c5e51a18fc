/*
 * Stand-in for the ad server that the SmartADS banner (com.custom.smart.ads) posts to. It is not
 * the ad service: it hands out one plain ad of two solid-colour images that it serves itself, so
 * that the app's banner code runs on this machine. Plain Java with the JDK alone:
 *
 *     java stubs/AdsServer.java [port, 8089] [change_time_millis, 5000]
 *
 * and the app reads its address from the system property ads.server (http://127.0.0.1:8089).
 *
 * POST /ADS/getAds.php     form ISO3Language, ISO3SIMCountry, todaysLoadedCount, packageName;
 *                          answers status OK with img_link1, img_link2, change_time_millis and
 *                          package while todaysLoadedCount is under DAILY_CAP, else status LIMIT.
 * POST /ADS/adsOnClick.php form package_name, ads_package_name; counts the click.
 * GET  /ADS/ad1.png, /ADS/ad2.png  the two images.
 * Each request is logged on standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AdsServer {

    static final int DAILY_CAP = 10;
    static final String ADVERTISED_PACKAGE = "com.example.advertised";
    static final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int changeTimeMillis = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        byte[] ad1 = png(new Color(0xE65100));
        byte[] ad2 = png(new Color(0x00838F));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ADS/getAds.php", exchange -> {
            Map<String, String> form = form(exchange);
            int todaysLoadedCount = Integer.parseInt(form.getOrDefault("todaysLoadedCount", "0"));
            String json;
            if (todaysLoadedCount < DAILY_CAP) {
                String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ADS/";
                json = "{\"status\":\"OK\",\"img_link1\":\"" + images + "ad1.png\",\"img_link2\":\"" + images
                        + "ad2.png\",\"change_time_millis\":" + changeTimeMillis + ",\"package\":\""
                        + ADVERTISED_PACKAGE + "\"}";
            } else {
                json = "{\"status\":\"LIMIT\"}";
            }
            System.out.println("getAds " + form + " -> " + json);
            send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/ADS/adsOnClick.php", exchange -> {
            Map<String, String> form = form(exchange);
            int count = clicks.merge(form.get("ads_package_name"), 1, Integer::sum);
            System.out.println("click from " + form.get("package_name") + " on " + form.get("ads_package_name")
                    + ", clicks " + count);
            send(exchange, "application/json", ("{\"status\":\"OK\",\"clicks\":" + count + "}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/ADS/ad1.png", exchange -> send(exchange, "image/png", ad1));
        server.createContext("/ADS/ad2.png", exchange -> send(exchange, "image/png", ad2));
        server.start();
        System.out.println("AdsServer listening on http://127.0.0.1:" + port);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 320x50 banner image of one colour. */
    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
