package vast;

import androidx.annotation.NonNull;

import util.AdLog;
import logger.BaseStringUtils;

import android.webkit.URLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extractor of URL from VAST.
 */
public class VastUrlExtractor extends BaseStringUtils {

  /**
   * Extract all URLs in the given content.
   *
   * @param content Vast content
   * @return URL array
   */
  @NonNull
  public static String[] extractUrls(@NonNull String content) {
    // A match must end with a quote or "&quot", so a URL not followed by one is not extracted; the
    // character class excludes ";" and ",".
    final Pattern p = Pattern.compile("http(s?)://(\\w|:|%|#|\\$|&|\\?|\\(|\\)|"
        + "~|\\.|=|\\+|-|/)+(&quot|\")");
    final Matcher m = p.matcher(content);
    final List<String> result = new ArrayList<>();
    while (m.find()) {
      // Strips the closing delimiter; a "&quot;" ending leaves its ";" out of the match because
      // ";" is not in the class.
      final String url = m.group().replace("\"", "").replace("&quot", "");
      // URLUtil only checks the scheme prefix; rejected candidates are logged and dropped.
      if (URLUtil.isValidUrl(url)) {
        result.add(url);
      } else {
        AdLog.info("Invalid URL: " + url);
      }
    }
    return result.toArray(new String[0]);
  }

  /**
   * Extract XML element tags from the contents.
   *
   * @param content Vast content
   * @return XML element tag name
   */
  @NonNull
  public static String extractTag(@NonNull String content) {
    return BaseStringUtils.extractTag(content);
  }
}
