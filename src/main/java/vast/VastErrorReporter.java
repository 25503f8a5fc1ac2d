package vast;

import util.AdLog;

import ad.cache.EventSender;

import android.content.Context;

/**
 * VAST Parsing Error Holding.
 */
public class VastErrorReporter {

  private VastErrorCode errorCode = VastErrorCode.NONE;

  public void setErrorCode(final VastErrorCode errorCode) {
    // Keeps only the first code set; later calls are logged and ignored, so the order of checks
    // decides what is reported.
    if (this.errorCode == VastErrorCode.NONE) {
      this.errorCode = errorCode;
      AdLog.info("VAST Error Code: " + errorCode.getCode());
    } else {
      AdLog.warn("Already set VAST Error Code.");
    }
  }

  public VastErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Report VAST error.
   *
   * @param context   context
   * @param errorUrl  error url
   * @param errorCode error code
   */
  public static void reportError(Context context, String errorUrl, VastErrorCode errorCode) {
    // The url's "[ERRORCODE]" macro becomes the numeric code, e.g. "303", and any unsupported
    // bracket macros are removed.
    new EventSender().send(context,
        VastAd.replaceMacro(VastAd.TrackingKind.ERRORCODE,
            errorUrl, Integer.toString(errorCode.getCode())), EventSender.EventType.ERROR);
  }
}
