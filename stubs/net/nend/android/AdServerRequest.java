// Stand-in part of the ad network's SDK: the request of the stand-in loaders to the ad server
// (stubs/adserver) at the address of the system property "ad.server"; answers on the main thread.
package net.nend.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class AdServerRequest {

  private AdServerRequest() {
  }

  static void get(String kind, int spotId, String apiKey, Consumer<JSONObject> onAd, Runnable onFailure) {
    Handler main = new Handler(Looper.getMainLooper());
    String url = System.getProperty("ad.server", "http://127.0.0.1:8080") + "/sdk/" + kind
        + "?spot=" + spotId + "&apiKey=" + URLEncoder.encode(String.valueOf(apiKey), StandardCharsets.UTF_8);
    new Thread(() -> {
      JSONObject ad = null;
      try (InputStream in = new URL(url).openStream()) {
        ad = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        // no ad
      }
      JSONObject answer = ad;
      main.post(() -> {
        if (answer != null) {
          onAd.accept(answer);
        } else {
          onFailure.run();
        }
      });
    }).start();
  }
}
