// Stand-in for the ad network's SDK enum net.nend.android.internal.utilities.video.NendVideoAdClientError:
// the video ad errors the project reports.
package net.nend.android.internal.utilities.video;

public enum NendVideoAdClientError {
  FAILED_AD_DOWNLOAD,
  FAILED_AD_FALLBACK
}
