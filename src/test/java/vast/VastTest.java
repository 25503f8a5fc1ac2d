/*
 * Tests VAST parsing: fields read from one inline ad, time offsets under two SDK levels, the error
 * code chosen for broken variants, ad type parsing and URL macros, an error report sent to a local
 * server, and URL and tag extraction from HTML content.
 */
package vast;

import static org.junit.Assert.*;
import static vast.VastErrorCode.*;

import android.os.Build;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VastTest {
  /**
   * One VAST 3.0 inline ad with a linear creative (skip offset, four tracking events, clicks, a
   * media file and an icon) and a companion creative; the error tests derive broken variants by
   * string replacement.
   */
  static final String AD = "<VAST version=\"3.0\"><Ad><InLine><AdTitle>T</AdTitle><Advertiser>A</Advertiser>"
      + "<Description>D</Description><Error>http://h/e</Error><Impression>http://h/i</Impression>"
      + "<Creatives><Creative sequence=\"1\"><Linear skipOffset=\"00:00:10\"><TrackingEvents>"
      + "<Tracking event=\"pause\">http://h/pa</Tracking><Tracking event=\"skip\">http://h/sk</Tracking>"
      + "<Tracking event=\"complete\">http://h/co</Tracking>"
      + "<Tracking event=\"progress\" offset=\"00:01:05\">http://h/pr</Tracking></TrackingEvents>"
      + "<VideoClicks><ClickThrough>http://h/vc</ClickThrough><ClickTracking>http://h/vt</ClickTracking>"
      + "</VideoClicks><MediaFiles><MediaFile>http://h/m.mp4</MediaFile></MediaFiles><Icons><Icon>"
      + "<IconClicks><IconClickThrough>http://h/ic</IconClickThrough></IconClicks></Icon></Icons>"
      + "</Linear></Creative><Creative><CompanionAds><Companion><IFrameResource>http://h/if</IFrameResource>"
      + "<TrackingEvents><Tracking event=\"creativeView\">http://h/ct</Tracking></TrackingEvents>"
      + "<CompanionClickThrough>http://h/cc</CompanionClickThrough><CompanionClickTracking>http://h/ck"
      + "</CompanionClickTracking></Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

  static VastErrorCode code(String xml) {
    // The reporter holds the error code found while the constructor parsed the XML.
    return new VastAd(xml).errorReporter.getErrorCode();
  }

  @Test
  public void parsesInlineAd() {
    VastAd ad = new VastAd(AD);
    assertEquals(NONE, ad.errorReporter.getErrorCode());
    assertEquals("http://h/m.mp4", ad.mediaUrl);
    assertEquals("http://h/ic", ad.iconClickThrough);
    assertEquals("http://h/vc", ad.videoClickThrough);
    assertEquals("http://h/vt", ad.videoClickTracking);
    assertEquals("http://h/cc", ad.companionClickThrough);
    assertEquals("http://h/ck", ad.companionClickTracking);
    assertEquals("http://h/ct", ad.companionTrackingUrl);
    assertEquals("http://h/if", ad.iframeResource);
    // HH:MM:SS offsets become seconds: 00:01:05 gives 65 and 00:00:10 gives 10.
    assertEquals(65, ad.progressOffset);
    assertEquals(10, ad.skipOffset);
    assertEquals("T", ad.adTitle);
    assertEquals("A", ad.advertiser);
    assertEquals("D", ad.description);
    assertEquals("http://h/e", ad.errorUrl);
    assertEquals("http://h/i", ad.impressionUrl);
    assertEquals("http://h/pa", ad.pauseTracking);
    assertEquals("http://h/sk", ad.skipTracking);
    assertEquals("http://h/co", ad.completeTracking);
    assertEquals("http://h/pr", ad.progressTracking);
  }

  @Test
  public void offsetBeforeOreo() {
    // SDK level 25 is below Oreo; the offset 13:00:00 still parses to 13 × 3600 = 46800 seconds.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    assertEquals(46800, new VastAd(AD.replace("00:00:10", "13:00:00")).skipOffset);
  }

  @Test
  public void errorCodes() {
    // Each variant breaks one thing: version 2.0, XML cut after 40 characters, Wrapper in place of
    // InLine, a second InLine, no Linear, no MediaFile, and no Companion (the greedy .* removes
    // everything from the first <Companion> to the last </Companion>).
    assertEquals(VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED, code(AD.replace("3.0", "2.0")));
    assertEquals(VAST_SCHEMA_VALIDATION_ERROR, code(AD.substring(0, 40)));
    assertEquals(NO_ADS_VAST_RESPONSE_AFTER_ONE_OR_MORE_WRAPPERS, code(AD.replace("InLine", "Wrapper")));
    assertEquals(WRAPPER_LIMIT_REACHED, code(AD.replace("</InLine>", "</InLine><InLine/>")));
    assertEquals(GENERAL_LINEAR_ERROR, code(AD.replace("Linear", "X")));
    assertEquals(FILE_NOT_FOUND, code(AD.replace("MediaFile", "X")));
    assertEquals(GENERAL_COMPANIONADS_ERROR, code(AD.replaceAll("<Companion>.*</Companion>", "")));
    // first found kept: the version is checked before the missing InLine
    assertEquals(VAST_VERSION_OF_RESPONSE_NOT_SUPPORTED,
        code(AD.replace("3.0", "2.0").replace("InLine", "Wrapper")));
  }

  @Test
  public void adTypeAndMacros() {
    // Matching is case-sensitive: "vast" throws JSONException.
    assertEquals(VastAd.MarkupType.VAST, VastAd.parseAdType("VAST"));
    try {
      VastAd.parseAdType("vast");
      fail();
    } catch (Exception e) {
      assertTrue(e instanceof JSONException);
    }
    // Only [ERRORCODE] is filled; [TIMESPENTVIEWING] is kept as is and the unknown [X] is removed.
    assertEquals("http://h/e?c=303&t=[TIMESPENTVIEWING]&u=",
        VastAd.replaceMacro(VastAd.TrackingKind.ERRORCODE,
            "http://h/e?c=[ERRORCODE]&t=[TIMESPENTVIEWING]&u=[X]", "303"));
    // Unknown macros [X] and [Y] are removed, while the known [ERRORCODE] stays.
    assertEquals("ab[ERRORCODE]", VastAd.stripUnknownMacros("a[X]b[X][ERRORCODE][Y]"));
  }

  @Test
  public void reportsError() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    CountDownLatch latch = new CountDownLatch(1);
    String[] query = new String[1];
    server.createContext("/", ex -> {
      query[0] = ex.getRequestURI().getQuery();
      // A length of -1 sends no response body.
      ex.sendResponseHeaders(200, -1);
      ex.close();
      latch.countDown();
    });
    server.start();
    try {
      // FILE_NOT_FOUND fills [ERRORCODE] with 401 in the query of the request the server receives.
      VastErrorReporter.reportError(RuntimeEnvironment.getApplication(),
          "http://127.0.0.1:" + server.getAddress().getPort() + "/e?c=[ERRORCODE]", FILE_NOT_FOUND);
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      assertEquals("c=401", query[0]);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void extractsUrlsAndTag() {
    // Of the URLs in an href, in &quot; entities, and bare at the end, only the first two are
    // extracted; extractTag returns the first tag.
    String c = "<a href=\"http://a.example/x?y=1\">&quot;https://b.example/p&quot; http://c.example/n";
    assertArrayEquals(new String[] {"http://a.example/x?y=1", "https://b.example/p"},
        VastUrlExtractor.extractUrls(c));
    assertEquals("<a href=\"http://a.example/x?y=1\">", VastUrlExtractor.extractTag(c));
  }
}
