// Stand-in for the ad network's SDK class net.nend.android.NendAdFullBoard: a full board ad as the
// ad server (stubs/adserver) describes it, with the listener set on it.
package net.nend.android;

import org.json.JSONObject;

public class NendAdFullBoard {

  /** Listener of a full board ad. */
  public interface FullBoardAdListener {
  }

  final JSONObject ad;
  private FullBoardAdListener listener;

  NendAdFullBoard(JSONObject ad) {
    this.ad = ad;
  }

  public void setAdListener(FullBoardAdListener listener) {
    this.listener = listener;
  }
}
