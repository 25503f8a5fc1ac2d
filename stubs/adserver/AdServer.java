// Stand-in for the ad network's ad server: serves on 127.0.0.1 the ads of its spots (ads/<spot>.json
// in its data directory, "{base}" standing for its own address), their files (files/<name>: video,
// end card HTML, image), and records the tracking and error urls it is sent (/track..., /error...).
// Ad requests: /ad/... (the ad code) and /sdk/... (the SDK stand-ins), with the spot in "spot".
// Start: java -cp target/classes adserver.AdServer [port [data directory]]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class AdServer {

  private static final String VIDEO_AD = """
      {"id": %d, "videoUrl": "{base}/files/%s", "endCardUrl": "{base}/files/endcard.html",
       "errorUrl": "{base}/error?ad=%d&code=[ERRORCODE]", "disableCacheAsset": %b,
       "htmlOnPlayingHtml": "<img src=\\"{base}/files/image.png\\"><img src=\\"{base}/files/image.png?v=2\\">",
       "assets": ["{base}/files/image.png", "{base}/files/image.png?v=2"],
       "adImageUrl": "{base}/files/image.png"}
      """;

  private final HttpServer server;
  private final File dir;
  private final List<String> received = new ArrayList<>();

  /** Serves the data of dir (written there first where missing) on the port (0: a free one). */
  public AdServer(int port, File dir) throws IOException {
    this.dir = dir;
    writeData();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The tracking and error urls received so far. */
  public synchronized List<String> received() {
    return new ArrayList<>(received);
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    String path = uri.getPath();
    byte[] body = null;
    if (path.startsWith("/track") || path.startsWith("/error")) {
      synchronized (this) {
        received.add(uri.toString());
      }
      body = new byte[0];
    } else if (path.startsWith("/files/")) {
      body = read(new File(dir, path.substring(1)));
    } else if (path.startsWith("/ad/") || path.startsWith("/sdk/")) {
      body = read(new File(dir, "ads/" + spot(uri.getRawQuery()) + ".json"));
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  private static String spot(String query) {
    for (String part : String.valueOf(query).split("&")) {
      if (part.startsWith("spot=")) {
        return part.substring(5);
      }
    }
    return "";
  }

  private byte[] read(File file) throws IOException {
    if (!file.isFile()) {
      return null;
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    String name = file.getName();
    if (name.endsWith(".json") || name.endsWith(".html")) {
      bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
    }
    return bytes;
  }

  /**
   * The default ads. Video ads: 101 rewarded, 102 the same with asset caching disabled, 103 a video
   * that is missing; 201 interstitial video; 301 native video, 302 native video with a missing
   * video. SDK ads: 202 full board, 303 plain native ad.
   */
  private void writeData() throws IOException {
    write("ads/101.json", String.format(VIDEO_AD, 101, "video.mp4", 101, false));
    write("ads/102.json", String.format(VIDEO_AD, 102, "video.mp4", 102, true));
    write("ads/103.json", String.format(VIDEO_AD, 103, "missing.mp4", 103, false));
    write("ads/201.json", String.format(VIDEO_AD, 201, "video.mp4", 201, false));
    write("ads/301.json", String.format(VIDEO_AD, 301, "native.mp4", 301, false));
    write("ads/302.json", String.format(VIDEO_AD, 302, "missing.mp4", 302, false));
    write("ads/202.json", "{\"imageUrl\": \"{base}/files/image.png\", \"clickUrl\": \"{base}/track/click?spot=202\"}");
    write("ads/303.json", "{\"title\": \"Insect spray\", \"content\": \"Keeps the garden free\","
        + " \"promotionName\": \"Garden shop\", \"promotionUrl\": \"{base}/files/endcard.html\","
        + " \"actionText\": \"Open\", \"adImageUrl\": \"{base}/files/image.png\","
        + " \"logoImageUrl\": \"{base}/files/image.png\", \"clickUrl\": \"{base}/track/click?spot=303\","
        + " \"informationUrl\": \"{base}/files/endcard.html\"}");
    write("files/endcard.html", "<html><body><img src=\"{base}/files/image.png\"></body></html>");
    byte[] video = new byte[64 * 1024];
    for (int i = 0; i < video.length; i++) {
      video[i] = (byte) (i * 31);
    }
    write("files/video.mp4", video);
    write("files/native.mp4", video);
    File image = new File(dir, "files/image.png");
    if (!image.exists()) {
      BufferedImage png = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      png.setRGB(0, 0, 0x336633);
      ImageIO.write(png, "png", image);
    }
  }

  private void write(String name, String text) throws IOException {
    write(name, text.getBytes(StandardCharsets.UTF_8));
  }

  private void write(String name, byte[] bytes) throws IOException {
    File file = new File(dir, name);
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File dir = new File(args.length > 1 ? args[1] : "adserver-data");
    AdServer server = new AdServer(port, dir);
    System.out.println("Ad server at " + server.url() + ", data in " + dir.getAbsolutePath()
        + " (run the app with -Dad.server=" + server.url() + ")");
  }
}
