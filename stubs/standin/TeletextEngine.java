package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the vendor's teletext engine, which the gateway starts on a device and which
 * cannot be had: an HTTP service on localhost:26431. GET /teletext.png draws the current page
 * (its number and the last key); GET /?key=... changes it: three digits make a page, up and down
 * step pages, clear goes back to page 100.
 */
public class TeletextEngine {

    public static final int PORT = 26431;
    private static final int FIRST_PAGE = 100;
    private static final int LAST_PAGE = 899;

    private final HttpServer mServer;
    private int mPage = FIRST_PAGE;
    private String mDigits = "";
    private String mLastKey = "";

    public TeletextEngine() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "image/png";
        if (exchange.getRequestURI().getPath().equals("/teletext.png")) {
            body = drawPage();
        } else {
            String query = exchange.getRequestURI().getQuery();
            for (String parameter : (query == null ? "" : query).split("&")) {
                if (parameter.startsWith("key=")) {
                    pressKey(parameter.substring(4));
                }
            }
            body = ("page " + mPage + "\n").getBytes();
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void pressKey(String key) {
        mLastKey = key;
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            mDigits += key;
            if (mDigits.length() == 3) {
                int page = Integer.parseInt(mDigits);
                mPage = page < FIRST_PAGE ? mPage : page;
                mDigits = "";
            }
            return;
        }
        mDigits = "";
        switch (key) {
            case "up":
                mPage = mPage == LAST_PAGE ? FIRST_PAGE : mPage + 1;
                break;
            case "down":
                mPage = mPage == FIRST_PAGE ? LAST_PAGE : mPage - 1;
                break;
            case "clear":
                mPage = FIRST_PAGE;
                break;
            default:
                break;
        }
    }

    private byte[] drawPage() throws IOException {
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 480, 360);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 48));
        g.drawString("P" + mPage + (mDigits.isEmpty() ? "" : " " + mDigits + "-"), 24, 72);
        g.setColor(Color.YELLOW);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 28));
        g.drawString("key: " + mLastKey, 24, 160);
        Color[] fastext = {Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE};
        for (int i = 0; i < fastext.length; i++) {
            g.setColor(fastext[i]);
            g.fillRect(24 + i * 110, 300, 100, 36);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
