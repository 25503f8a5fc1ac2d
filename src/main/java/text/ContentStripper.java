/*
 * Removes every occurrence of the tag that BaseStringUtils.extractTag finds in the content, using
 * String.replace over the whole string.
 */
package text;

import androidx.annotation.NonNull;

import logger.BaseStringUtils;

/** Removes the extracted tag from content */
public class ContentStripper extends BaseStringUtils {

  public static String removeMarkupTag(@NonNull String content) {
    String tag = extractTag(content);
    return content.replace(tag, "");
  }

  public static String extractTag(@NonNull String content) {
    return BaseStringUtils.extractTag(content);
  }
}
