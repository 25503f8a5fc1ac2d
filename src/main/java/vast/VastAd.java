package vast;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;

import xml.XmlDocument;
import xml.XmlNode;

/**
 * Vast response information.
 */
public class VastAd {

  // Media file URL
  @Nullable
  public final String mediaUrl;
  // Icon Click Through
  public final String iconClickThrough;
  // Video Click Through
  public final String videoClickThrough;
  // Companion Click Through
  @Nullable
  public final String companionClickThrough;
  // IFrame Resource
  public final String iframeResource;
  // Progress offset
  public final int progressOffset;
  // Skip Offset
  public final int skipOffset;
  // AdTitle
  public final String adTitle;
  // Advertiser Name
  public final String advertiser;
  // Description
  @Nullable
  public final String description;
  // ErrorURL
  @Nullable
  public final String errorUrl;
  // Impression URL
  @Nullable
  public final String impressionUrl;
  // Pause Tracking
  @Nullable
  public final String pauseTracking;
  // Skip Tracking
  @Nullable
  public final String skipTracking;
  // Complete Tracking
  @Nullable
  public final String completeTracking;
  // Progress Tracking
  @Nullable
  public final String progressTracking;
  // Video Click Tracking
  public final String videoClickTracking;
  // Companion Click Tracking
  public final String companionClickTracking;
  // Companion Tracking
  @Nullable
  public final String companionTrackingUrl;
  /**
   * VAST Parsing Error Holding.
   */
  @NonNull
  public VastErrorReporter errorReporter = new VastErrorReporter();
  // Support ad types
  static final ArrayList<MarkupType> supportedFormats = new VastAdTypeList();

  /**
   * Constructor.
   *
   * @param vastResponse Response
   */
  public VastAd(@NonNull String vastResponse) {

    // Must run first: parse records the parse error before any getter can record its own, because
    // the reporter keeps only the first code.
    final XmlDocument document = parse(vastResponse);

    // Media File URI
    mediaUrl = getMediaFileUrl(document);
    // Icon Click Through
    iconClickThrough = getIconClickThrough(document);
    // Video Click Through
    videoClickThrough = getVideoClickThrough(document);
    // Companion Click Through
    companionClickThrough = getCompanionClickThrough(document);
    // IFrame Resource
    iframeResource = getIFrameResource(document);
    // Progress offset (seconds)
    progressOffset = getProgressOffset(document);
    // Skip Offset (seconds)
    skipOffset = getSkipOffset(document);
    // AdTitle
    adTitle = getAdTitle(document);
    // Advertiser Name
    advertiser = getAdvertiser(document);
    // Description
    description = getDescription(document);
    // ErrorURL
    errorUrl = getErrorUrl(document);
    // Impression Tracking URL
    impressionUrl = getImpressionUrl(document);
    // Pause Tracking URL
    pauseTracking = getTrackingUrl(document, TrackingEvent.PAUSE);
    // Skip Tracking URL
    skipTracking = getTrackingUrl(document, TrackingEvent.SKIP);
    // Complete Tracking URL
    completeTracking = getTrackingUrl(document, TrackingEvent.COMPLETE);
    // Progress Tracking URL
    progressTracking = getTrackingUrl(document, TrackingEvent.PROGRESS);
    // Video Click Tracking URL
    videoClickTracking = getVideoClickTracking(document);
    // Companion Click Tracking URL
    companionClickTracking = getCompanionClickTracking(document);
    // Companion Tracking URL
    companionTrackingUrl = getCompanionTracking(document);

    // initialize
    init();
  }

  /**
   * Macro to replace text with specified keyword.
   *
   * @param kind the replaced text
   * @param url the url include replaced text
   * @param duration the keyword
   * @return a replaced url
   */
  public static String replaceMacro(TrackingKind kind, String url, String duration) {
    // An empty url or duration leaves the url as it is, including any unknown macros.
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(duration)) {
      return url;
    }
    // Replaces only the macro for this kind, e.g. "[ERRORCODE]" with "303"; other supported macros
    // stay for later replacement.
    url = url.replace(toMacro(kind), duration);
    return stripUnknownMacros(url);
  }

  /**
   * Analyze XML document for Vast response and extract Advertiser information
   *
   * @param document XmlDocument
   * @return Advertiser Information
   */
  private String getAdvertiser(@NonNull XmlDocument document) {
    String advertiser = "";
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> nodes = inline.selectNodes("Advertiser");
      if (!nodes.isEmpty()) {
        advertiser = nodes.get(0).getText();
      }
    }
    // getText() may return null; this folds null into "".
    return TextUtils.isEmpty(advertiser) ? "" : advertiser;
  }

  /**
   * Parse AdType.
   *
   * @param adType Ad Type
   * @return Ad Type
   * @throws JSONException if unsupported type
   */
  @SneakyThrows
  public static MarkupType parseAdType(String adType) {
    // valueOf is case-sensitive, so "vast" fails; both an unknown name and an unsupported type
    // become a JSONException, thrown unchecked via SneakyThrows.
    try {
      MarkupType adFormat = MarkupType.valueOf(adType);
      if (supportedFormats.contains(adFormat)) {
        return adFormat;
      }
      throw new JSONException("Unknown adType " + adType + ".");
    } catch (IllegalArgumentException e) {
      throw new JSONException("Unknown adType " + adType + ".");
    }
  }

  /**
   * Report error if it is not an error at the time of parsing
   *
   * @param s Target string
   * @return String input string
   */
  private String reportIfEmpty(String s) {
    // Records the error only when no earlier code is set; the input is returned unchanged.
    if (TextUtils.isEmpty(s)) {
      errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    }
    return s;
  }

  /**
   * Analyze Vast response.
   *
   * @param vastResponse Response
   * @return Xml Document XmlDocument
   */
  @NonNull
  private XmlDocument parse(@NonNull String vastResponse) {
    final XmlDocument document = new XmlDocument(vastResponse);
    // error handling
    switch (document.getStatus()) {
      // A document that parses still fails when the VAST version is not exactly "3.0".
      case NONE:
        // Check if VAST version is supported
        if (!isVersionSupported(document)) {
          errorReporter.setErrorCode(VastErrorCode.VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED);
        }
        break;
      case PARSE_CONFIGURATION_EXCEPTION:
        errorReporter.setErrorCode(VastErrorCode.XML_PARSING_ERROR);
        break;
      case SAX_EXCEPTION:
        errorReporter.setErrorCode(VastErrorCode.VAST_SCHEMA_VALIDATION_ERROR);
        break;
      // IO_EXCEPTION ends up here, as does any status added later.
      default:
        errorReporter.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
        break;
    }
    return document;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/Creatives/Creative for Vast response
   *
   * @param document XmlDocument
   * @return Ad/InLine/Creatives/Creative List<XmlNode>
   */
  @NonNull
  private List<XmlNode> getCreatives(@NonNull XmlDocument document) {
    // Ad/InLine/Creatives/Creative
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> creatives = inline.selectNodes("Creatives/Creative");
      if (!creatives.isEmpty()) {
        return creatives;
      }
    }
    // Reached both when InLine is missing and when it has no Creative, so both report the same
    // code.
    errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    return new ArrayList<>();
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Companion/CompanionClickThrough for Vast response
   *
   * @param document XmlDocument
   * @return Ad/InLine/Creatives/Creative/CompanionAds/Companion/CompanionClickThrough
   */
  private String getCompanionClickThrough(@NonNull XmlDocument document) {
    XmlNode companion = findCompanion(document);
    String companionClickThrough = "";
    if (companion != null) {
      companionClickThrough = companion.selectText("CompanionClickThrough");
    }
    return companionClickThrough;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Companion for Vast response
   *
   * @param document XmlDocument
   * @return Ad/InLine/Creatives/Creative/CompanionAds/Companion
   */
  private XmlNode findCompanion(@NonNull XmlDocument document) {
    // Only the first Creative that has CompanionAds is checked; if that one has no Companion, the
    // search stops instead of trying later Creatives.
    for (XmlNode creative : getCreatives(document)) {
      List<XmlNode> companionAds = creative.selectNodes("CompanionAds");
      if (!companionAds.isEmpty()) {
        List<XmlNode> companion = companionAds.get(0).selectNodes("Companion");
        if (!companion.isEmpty()) {
          return companion.get(0);
        } else {
          errorReporter.setErrorCode(VastErrorCode.GENERAL_COMPANIONADS_ERROR);
        }
        break;
      }
    }
    return null;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Companion/IFrameResource for Vast response
   *
   * @param document XmlDocument
   * @return Ad/InLine/Creatives/Creative/CompanionAds/Companion/IFrameResource
   */
  private String getIFrameResource(@NonNull XmlDocument document) {
    XmlNode companion = findCompanion(document);
    String iframeResource = "";
    if (companion != null) {
      iframeResource = companion.selectText("IFrameResource");
    }
    return iframeResource;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/Error for Vast response
   *
   * @param document XmlDocument
   * @return Ad/InLine/Error
   */
  private String getErrorUrl(@NonNull XmlDocument document) {
    String errorUrl = "";
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> errors = inline.selectNodes("Error");
      if (!errors.isEmpty()) {
        errorUrl = errors.get(0).getText();
      }
    }
    return errorUrl;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/Impression XmlDocument
   *
   * @return Ad/InLine/Impression
   */
  private String getImpressionUrl(@NonNull XmlDocument document) {
    String impressionUrl = "";
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> impression = inline.selectNodes("Impression");
      if (!impression.isEmpty()) {
        impressionUrl = impression.get(0).getText();
      }
    }
    return impressionUrl;
  }

  /**
   * Analyze XmlDocument using documentVAST/Ad/InLine/.../Icon/IconClicks/IconClickThrough for
   * Vast response
   *
   * @return Ad/InLine/Creatives/Creative/Linear/Icons/Icon/IconClicks/IconClickThrough
   */
  @SuppressWarnings("SameParameterValue")
  private String getIconClickThrough(@NonNull XmlDocument document) {
    String iconClickUrl = "";
    XmlNode linear = findLinear(document);
    if (linear != null) {
      List<XmlNode> iconsList = linear.selectNodes("Icons/Icon");
      if (!iconsList.isEmpty()) {
        XmlNode icons = iconsList.get(0);
        iconClickUrl = icons.selectText("IconClicks/IconClickThrough");
      }
    }
    // The return value is ignored; the call only records an error when the URL is empty.
    reportIfEmpty(iconClickUrl);
    return iconClickUrl;
  }

  /**
   * Analyze XmlDocument using VAST@version for Vast response
   *
   * @return VAST@version
   */
  private boolean isVersionSupported(@NonNull XmlDocument document) {
    List<XmlNode> vast = document.selectNodes("VAST");
    if (!vast.isEmpty()) {
      XmlNode vastNode = vast.get(0);
      String version = vastNode.getAttribute("version");
      // Only the exact string "3.0" is accepted; "3.0.0", "4.0" or a missing attribute all count
      // as unsupported.
      return "3.0".equals(version);
    }
    errorReporter.setErrorCode(VastErrorCode.UNDEFINED_ERROR);
    return false;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Linear@skipOffset for Vast response
   *
   * @return VAST/Ad/InLine/.../Linear@skipOffset
   */
  @SuppressWarnings("SameParameterValue")
  private int getSkipOffset(@NonNull XmlDocument document) {
    int skipOffset = -1;
    XmlNode linear = findLinear(document);
    if (linear != null) {
      String offset = linear.getAttribute("skipOffset");
      skipOffset = parseOffset(offset);
    }
    return skipOffset;
  }

  /**
   * Analyze XmlDocument using VAST {@literal ->}Ad {@literal ->}InLine {@literal ->}AdTitle for
   * Vast response
   *
   * @return Ad/InLine/AdTitle
   */
  private String getAdTitle(@NonNull XmlDocument document) {
    String adTitle = "";
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> adTitles = inline.selectNodes("AdTitle");
      if (!adTitles.isEmpty()) {
        adTitle = adTitles.get(0).getText();
      }
    }
    return TextUtils.isEmpty(adTitle) ? "" : adTitle;
  }

  /**
   * Analyze XmlDocument using VAST {@literal ->}Ad {@literal ->}InLine {@literal ->}Creatives
   * {@literal ->}Creative {@literal ->}Linear {@literal ->}VideoClicks {@literal ->}ClickTracking
   * for Vast response
   *
   * @return Ad/InLine/.../VideoClicks/ClickTracking
   */
  private String getVideoClickTracking(@NonNull XmlDocument document) {
    String clickTracking = "";
    XmlNode linear = findLinear(document);
    if (linear != null) {
      clickTracking = linear.selectText("VideoClicks/ClickTracking");
    }
    return clickTracking;
  }

  /**
   * Analyze XmlDocument using VAST {@literal ->}Ad {@literal ->}InLine {@literal ->}Creatives
   * {@literal ->}Creative {@literal ->}CompanionAds {@literal ->}Companion {@literal ->}
   * CompanionClickTracking for Vast response
   *
   * @return
   * Ad/InLine/Creatives/Creative/CompanionAds/Companion/CompanionClickTracking
   */
  private String getCompanionClickTracking(@NonNull XmlDocument document) {
    String clickTracking = "";
    XmlNode companion = findCompanion(document);
    if (companion != null) {
      clickTracking = companion.selectText("CompanionClickTracking");
    }
    return clickTracking;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Creative@sequence/Linear for Vast response
   *
   * @return Linear
   */
  private XmlNode findLinear(@NonNull XmlDocument document) {
    for (XmlNode creative : getCreatives(document)) {
      // Only a Creative with sequence="1" is used; a Creative without that attribute is skipped
      // even when it is the only one.
      if ("1".equals(creative.getAttribute("sequence"))) {
        List<XmlNode> linear = creative.selectNodes("Linear");
        if (!linear.isEmpty()) {
          return linear.get(0);
        } else {
          errorReporter.setErrorCode(VastErrorCode.GENERAL_LINEAR_ERROR);
        }
        break;
      }
    }
    // Reached after GENERAL_LINEAR_ERROR too, but the reporter keeps only the first code, so this
    // one is then just logged.
    errorReporter.setErrorCode(VastErrorCode.GENERAL_WRAPPER_ERROR);
    return null;
  }

  /**
   * Analyze XmlDocument using VAST {@literal ->} Ad {@literal ->} InLine {@literal ->} Creatives
   * {@literal ->} Creative {@literal ->} Linear {@literal ->} MediaFiles {@literal ->}
   * MediaFile for Vast response
   *
   * @return Ad/InLine/Creatives/Creative/Linear/MediaFiles/MediaFile
   */
  @NonNull
  private String getMediaFileUrl(@NonNull XmlDocument document) {
    String mediaFileUrl = "";
    // Ad/InLine/Creatives/Creative/Linear/MediaFiles/MediaFile
    XmlNode linear = findLinear(document);
    if (linear != null) {
      List<XmlNode> mediaFileList = linear.selectNodes("MediaFiles/MediaFile");
      if (!mediaFileList.isEmpty()) {
        mediaFileUrl = mediaFileList.get(0).getText();
      } else {
        errorReporter.setErrorCode(VastErrorCode.FILE_NOT_FOUND);
      }
    }
    // Also catches an empty MediaFile text and a missing Linear; after FILE_NOT_FOUND, this code
    // is only logged.
    if (TextUtils.isEmpty(mediaFileUrl)) {
      errorReporter.setErrorCode(VastErrorCode.CANNOT_FIND_MEDIAFILE);
    }
    return mediaFileUrl;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../TrackingEvents/Tracking@event=progress
   *
   * @return the offset if progress url has an offset, otherwise returns -1
   */
  @SuppressWarnings("SameParameterValue")
  private int getProgressOffset(XmlDocument document) {
    // -1 means there is no progress tracking event or its offset cannot be parsed.
    int progressOffset = -1;
    XmlNode linear = findLinear(document);
    if (linear != null) {
      List<XmlNode> trackingList = linear.selectNodes("TrackingEvents/Tracking");
      for (XmlNode tracking : trackingList) {
        // Tracking@event="progress"
        if ("progress".equals(tracking.getAttribute("event"))) {
          // Tracking@offset
          String offset = tracking.getAttribute("offset");
          progressOffset = parseOffset(offset);
          break;
        }
      }
    }
    return progressOffset;
  }

  @NonNull
  private static String toMacro(@NonNull TrackingKind macro) {
    // Builds a macro token, e.g. TIMESPENTVIEWING becomes "[TIMESPENTVIEWING]".
    return "[" + macro.toString() + "]";
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../Companion/TrackingEvents/Tracking for Vast
   * response
   *
   * @return Ad/InLine/Creatives/Creative/CompanionAds/Companion/TrackingEvents/Tracking
   */
  private String getCompanionTracking(@NonNull XmlDocument document) {
    String tracking = "";
    XmlNode companion = findCompanion(document);
    if (companion != null) {
      List<XmlNode> trackingList = companion.selectNodes("TrackingEvents/Tracking");
      if (!trackingList.isEmpty()) {
        tracking = trackingList.get(0).getText();
      }
    }
    return tracking;
  }

  @NonNull
  private static List<String> getSupportedMacros() {
    List<String> supportedMacros = new ArrayList<>();
    for (TrackingKind macro : TrackingKind.values()) {
      supportedMacros.add(toMacro(macro));
    }
    return supportedMacros;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../VideoClicks/ClickThrough
   * for Vast response
   *
   * @return VideoClickThrough
   */
  private String getVideoClickThrough(@NonNull XmlDocument document) {
    String videoClickThroughUrl = "";
    XmlNode linear = findLinear(document);
    if (linear != null) {
      videoClickThroughUrl = linear.selectText("VideoClicks/ClickThrough");
    }
    reportIfEmpty(videoClickThroughUrl);
    return videoClickThroughUrl;
  }

  /**
   * Parse an HH:mm:ss offset into seconds.
   *
   * @return the offset in seconds, or -1 if it cannot be parsed
   */
  static int parseOffset(String offset) {
    // "00:01:05" gives 65; an empty or null value gives -1.
    if (!TextUtils.isEmpty(offset)) {
      int mediaFileProgressCheckOffset;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          // ISO_LOCAL_TIME also accepts "00:00:05.500" and drops the fraction; values such as "5"
          // or "25:00:00" fail and give -1.
          mediaFileProgressCheckOffset = LocalTime.parse(offset, DateTimeFormatter.ISO_LOCAL_TIME)
              .toSecondOfDay();
        } catch (DateTimeParseException e) {
          return -1;
        }
      } else {
        try {
          SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
          Date date = format.parse(offset);
          if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mediaFileProgressCheckOffset = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
          } else {
            return -1;
          }
        } catch (ParseException e) {
          e.printStackTrace();
          return -1;
        }
      }
      return mediaFileProgressCheckOffset;
    }
    return -1;
  }

  @Nullable
  public static String stripUnknownMacros(String url) {
    if (!TextUtils.isEmpty(url)) {
      // The reluctant "+?" stops each match at the first "]", so "[A][B]" gives two tokens; "[]"
      // is not matched.
      Pattern p = Pattern.compile("\\[.+?]");
      Matcher matcher = p.matcher(url);

      while (matcher.find()) {
        String s = matcher.group();
        if (!getSupportedMacros().contains(s)) {
          // replace() removes every copy of the token at once, so a later match of the same token
          // removes nothing more.
          url = url.replace(s, "");
        }
      }
    }
    return url;
  }

  /**
   * Look for InLine in XmlDocument
   *
   * @param document XmlDocument
   * @return Ad/InLine
   */
  private XmlNode findInline(@NonNull XmlDocument document) {
    List<XmlNode> ad = document.selectNodes("VAST/Ad");
    // VAST/Ad
    if (ad.size() == 1) {
      List<XmlNode> inlines = ad.get(0).selectNodes("InLine");
      // Ad/InLine
      if (!inlines.isEmpty()) {
        if (inlines.size() == 1) {
          return inlines.get(0);
        } else {
          // Several InLine elements in one Ad are reported as WRAPPER_LIMIT_REACHED; the following
          // NO_ADS code is then only logged.
          errorReporter.setErrorCode(VastErrorCode.WRAPPER_LIMIT_REACHED);
        }
      }
    }
    errorReporter.setErrorCode(VastErrorCode.NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS);
    return null;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/Description for Vast response
   *
   * @return Ad/InLine/Description
   */
  private String getDescription(@NonNull XmlDocument document) {
    String description = "";
    XmlNode inline = findInline(document);
    if (inline != null) {
      List<XmlNode> descriptionNodes = inline.selectNodes("Description");
      if (!descriptionNodes.isEmpty()) {
        description = descriptionNodes.get(0).getText();
      }
    }
    return TextUtils.isEmpty(description) ? "" : description;
  }

  /**
   * Analyze XmlDocument using VAST/Ad/InLine/.../TrackingEvents/Tracking/@event for Vast
   * response
   *
   * @return Tracking
   */
  @Nullable
  private String getTrackingUrl(@NonNull XmlDocument document, TrackingEvent event) {
    XmlNode linear = findLinear(document);
    String trackingUrl = null;
    if (linear != null) {
      List<XmlNode> trackingList = linear.selectNodes("TrackingEvents/Tracking");
      for (XmlNode tracking : trackingList) {
        // Matches the lowercase enum name, e.g. PAUSE matches event="pause"; the first matching
        // Tracking wins, and null means none matched.
        if (event.toString().toLowerCase(Locale.ROOT).equals(tracking.getAttribute("event"))) {
          trackingUrl = tracking.getText();
          break;
        }
      }
    }
    return trackingUrl;
  }

  /**
   * Initialize process.
   */
  private void init() {
  }

  public enum MarkupType {
    VAST,
    MRAID
  }

  /**
   * Tracking kind.
   */
  public enum TrackingKind {
    // Time spent viewing
    TIMESPENTVIEWING,
    // Error code
    ERRORCODE
  }

  /**
   * Tracking event.
   */
  public enum TrackingEvent {
    // User Has Paused Video Creative.
    PAUSE,
    // Video has been skipped.
    SKIP,
    // Video has completed playback.
    COMPLETE,
    // Video playback progress.
    PROGRESS
  }
}
