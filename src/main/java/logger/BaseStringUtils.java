package logger;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers shared by the content parsers. */
public class BaseStringUtils {

  /**
   * A tag is "<", then at least one character other than "<" or ">", then ">". So "a<b" has no
   * tag.
   */
  private static final Pattern TAG = Pattern.compile("<[^<>]+>");

  /**
   * The first XML element tag found in the content, such as "&lt;br/&gt;", or "" when it has none.
   */
  @NonNull
  public static String extractTag(@NonNull String content) {
    final Matcher m = TAG.matcher(content);
    // Only the first match is returned: "x<p>y<br/>" gives "<p>".
    return m.find() ? m.group() : "";
  }
}
