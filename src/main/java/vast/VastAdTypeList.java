/*
 * Holds the ad markup types VastAd accepts, filled with VAST and MRAID.
 */
package vast;

import java.util.ArrayList;

class VastAdTypeList extends ArrayList<VastAd.MarkupType> {

  /** Constructor. */
  VastAdTypeList() {
    super();
    add(VastAd.MarkupType.VAST);
    add(VastAd.MarkupType.MRAID);
  }
}
