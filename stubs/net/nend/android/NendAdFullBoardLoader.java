// Stand-in for the ad network's SDK class net.nend.android.NendAdFullBoardLoader: loads the full
// board ad of a spot from the ad server (stubs/adserver); a spot without an ad fails.
package net.nend.android;

import android.content.Context;

public class NendAdFullBoardLoader {

  public enum FullBoardAdError {
    FAILED_AD_REQUEST
  }

  /** Answered on the main thread. */
  public interface Callback {
    void onSuccess(NendAdFullBoard ad);

    void onFailure(FullBoardAdError error);
  }

  private final int spotId;
  private final String apiKey;

  public NendAdFullBoardLoader(Context context, int spotId, String apiKey) {
    this.spotId = spotId;
    this.apiKey = apiKey;
  }

  public void loadAd(Callback callback) {
    AdServerRequest.get("fullboard", spotId, apiKey,
        json -> callback.onSuccess(new NendAdFullBoard(json)),
        () -> callback.onFailure(FullBoardAdError.FAILED_AD_REQUEST));
  }
}
