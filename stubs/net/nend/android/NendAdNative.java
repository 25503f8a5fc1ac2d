// Stand-in for the ad network's SDK class net.nend.android.NendAdNative (temporary, minimal: the
// full stand-in comes with the native ad view's issue): a plain native ad read from the ad server.
package net.nend.android;

import org.json.JSONObject;

public class NendAdNative {

  private final String adImageUrl;

  public NendAdNative(JSONObject json) {
    adImageUrl = json.optString("adImageUrl");
  }

  public String getAdImageUrl() {
    return adImageUrl;
  }
}
