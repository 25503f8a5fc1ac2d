// Stand-in for the ad network's SDK class net.nend.android.NendAdNativeClient: loads the plain
// native ad of a spot from the ad server (stubs/adserver); a spot without an ad fails.
package net.nend.android;

import android.content.Context;

public class NendAdNativeClient {

  public enum NendError {
    FAILED_AD_REQUEST
  }

  /** Answered on the main thread. */
  public interface Callback {
    void onSuccess(NendAdNative ad);

    void onFailure(NendError error);
  }

  private final int spotId;
  private final String apiKey;

  public NendAdNativeClient(Context context, int spotId, String apiKey) {
    this.spotId = spotId;
    this.apiKey = apiKey;
  }

  public void loadAd(Callback callback) {
    AdServerRequest.get("native", spotId, apiKey,
        json -> callback.onSuccess(new NendAdNative(json)),
        () -> callback.onFailure(NendError.FAILED_AD_REQUEST));
  }
}
