/*
 * Runs the rewarded, interstitial and native ad loaders against a local ad server. The server
 * starts once for the class, serves files from a temporary directory and records the requests it
 * gets. Its URL is set in BaseRequester's system property before any requester exists. Each test
 * waits for the returned CacheResult, then checks the cached files, the URLs written into them,
 * the errors and the server's record.
 */
package ad.cache;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.InterstitialVideoAd;
import adserver.AdServer;
import android.content.Context;
import api.BaseRequester;
import cache.BitmapCache;
import exception.AdError;
import exception.AdException;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import model.AdUnit;
import model.NativeAd;
import net.nend.android.NendAdFullBoard;
import net.nend.android.internal.utilities.video.NendVideoAdClientError;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import promise.BiCombiner;
import promise.CacheResult;

/** The ad code's jobs against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
  /**
   * Shared by all tests: the server, and the directory it reads ad files from, which a test may
   * add to.
   */
  private static AdServer server;
  private static File data;
  private final Context context = RuntimeEnvironment.getApplication();

  @BeforeClass
  public static void startServer() throws Exception {
    data = Files.createTempDirectory("adserver").toFile();
    server = new AdServer(0, data);
    System.setProperty(BaseRequester.SERVER_PROPERTY, server.url());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** Waits for the result, idling the main looper: {value, error}. */
  private static Object[] await(CacheResult<?> result) throws InterruptedException {
    // Slot 0 gets the value and slot 1 the error; the combiner sees both, and one of them is null.
    Object[] out = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    result.then((BiCombiner<Object, Throwable, Object>) (v, e) -> {
      out[0] = v;
      out[1] = e;
      done.countDown();
      return null;
    });
    long end = System.currentTimeMillis() + 20000;
    // Waits 10 ms at a time and runs the main looper's due tasks between waits, so a step posted
    // there can still settle the result; the loop ends on settling or after 20 seconds.
    while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
      shadowOf(getMainLooper()).idle();
    }
    assertEquals("settled", 0, done.getCount());
    return out;
  }

  private static AdUnit ad(CacheResult<?> result) throws InterruptedException {
    Object[] out = await(result);
    // A load counts as passed only when no error came back; the value is then taken as an AdUnit.
    assertNull(out[1]);
    return (AdUnit) out[0];
  }

  /** The text of the file, whose urls all point at local files that exist. */
  private static String assertLocal(String path) throws Exception {
    String text = new String(Files.readAllBytes(new File(path).toPath()));
    assertFalse(text, text.contains("http"));
    Matcher m = Pattern.compile("file://([^\"]+)").matcher(text);
    assertTrue(text, m.find());
    // At least one match is required, and every match must name an existing file.
    do {
      assertTrue(m.group(1), new File(m.group(1)).isFile());
    } while (m.find());
    return text;
  }

  @Test
  public void rewardedVideoIsCachedWithLocalEndCard() throws Exception {
    RewardedVideoRequester requester = new RewardedVideoRequester(context);
    AdUnit ad = ad(requester.requestRewardedAd(1, "key", "101", null));
    File video = new File(ad.getCachedFilePath());
    // The cached video for ad 101 must hold 65536 bytes and sit directly inside the ad's cache
    // directory.
    assertEquals(64 * 1024, video.length());
    assertEquals(ad.getCacheDirectoryPath(), video.getParent());
    assertLocal(ad.getEndCardFilePath());
    assertLocal(ad.getHtmlOnPlayingUrl());

    // A second load of 101 must return the same path and leave the modification time at 1000 ms,
    // which shows the file was reused, not downloaded again.
    assertTrue(video.setLastModified(1000));
    assertEquals(video.getPath(), ad(requester.requestRewardedAd(1, "key", "101", null)).getCachedFilePath());
    assertEquals(1000, video.lastModified());

    // Ad 102's end card, unlike 101's, still carries the server's image URL.
    AdUnit served = ad(requester.requestRewardedAd(1, "key", "102", null));
    String endCard = new String(Files.readAllBytes(new File(served.getEndCardFilePath()).toPath()));
    assertTrue(endCard, endCard.contains(server.url() + "/files/image.png"));
  }

  @Test
  public void rewardedVideoFailures() throws Exception {
    RewardedVideoRequester requester = new RewardedVideoRequester(context);
    // Ad 103 fails with an AdException, and its error report with code 402 may reach the server
    // after the result settles, so the server's record is polled for up to 10 seconds.
    Object[] broken = await(requester.requestRewardedAd(1, "key", "103", null));
    assertTrue(String.valueOf(broken[1]), broken[1] instanceof AdException);
    long end = System.currentTimeMillis() + 10000;
    while (!server.received().contains("/error?ad=103&code=402") && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    assertTrue(server.received().toString(), server.received().contains("/error?ad=103&code=402"));

    assertNotNull(await(requester.requestRewardedAd(1, "key", "999", null))[1]);
  }

  @Test
  public void cacheAdReleasesPathsNoAdUses() throws Exception {
    RewardedVideoRequester requester = new RewardedVideoRequester(context);
    // Two loads of 101 and an extra sibling directory: caching first keeps its directory and
    // removes the sibling, and caching second then removes first's directory.
    AdUnit first = ad(requester.requestRewardedAd(1, "key", "101", null));
    AdUnit second = ad(requester.requestRewardedAd(1, "key", "101", null));
    File dir = new File(first.getCacheDirectoryPath());
    File stale = new File(dir.getParentFile(), "stale");
    assertTrue(stale.mkdir());

    requester.cacheAd(first);
    assertTrue(dir.exists());
    assertFalse(stale.exists());
    requester.cacheAd(second);
    assertFalse(dir.exists());
  }

  @Test
  public void loadsAtOnceKeepEachOthersFiles() throws Exception {
    // The slow server holds every response until answer opens, and asked proves both loads of 104
    // are waiting on it.
    CountDownLatch asked = new CountDownLatch(2);
    CountDownLatch answer = new CountDownLatch(1);
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Handlers run on a cached pool, since the default executor runs them on one thread and the
    // second request would wait behind the first held one.
    slow.setExecutor(Executors.newCachedThreadPool());
    slow.createContext("/", exchange -> {
      asked.countDown();
      try { answer.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
      exchange.sendResponseHeaders(200, 1024);
      exchange.getResponseBody().write(new byte[1024]);
      exchange.close();
    });
    slow.start();
    try {
      // Ad 104's video URL points at the slow server.
      Files.write(new File(data, "ads/104.json").toPath(), ("{\"id\": 104, \"videoUrl\": \"http://127.0.0.1:"
          + slow.getAddress().getPort() + "/slow.mp4\", \"endCardUrl\": \"{base}/files/endcard.html\",\n"
          + "\"errorUrl\": \"{base}/error?ad=104&code=[ERRORCODE]\"}").getBytes());
      RewardedVideoRequester requester = new RewardedVideoRequester(context);
      CacheResult<?> first = requester.requestRewardedAd(1, "key", "104", null);
      CacheResult<?> same = requester.requestRewardedAd(1, "key", "104", null);
      assertTrue(asked.await(20, TimeUnit.SECONDS)); // both videos requested, neither answered
      // A complete load of 101 runs while both 104 downloads are still held.
      ad(requester.requestRewardedAd(1, "key", "101", null));
      answer.countDown();
      // After release both 104 loads get their full 1024-byte files, and no error report for 104
      // reached the main server.
      assertEquals(1024, new File(ad(first).getCachedFilePath()).length());
      assertEquals(1024, new File(ad(same).getCachedFilePath()).length());
      assertFalse(server.received().toString(), server.received().toString().contains("ad=104"));
    } finally {
      // Releases held handlers and stops the slow server even when an assertion fails; stop(0)
      // does not wait for exchanges to finish.
      answer.countDown();
      slow.stop(0);
    }
  }

  @Test
  public void interstitialFallsBackToFullBoard() throws Exception {
    FullBoardAdLoader loader = new FullBoardAdLoader(context);
    // Ad 201 loads as a cached video without a full-board ad.
    InterstitialVideoAd ad = (InterstitialVideoAd) ad(loader.loadInterstitialAd(201, "key", "user", "debug"));
    assertTrue(new File(ad.getCachedFilePath()).isFile());
    assertNull(ad.getFullBoardAd());

    NendAdFullBoard.FullBoardAdListener listener = new NendAdFullBoard.FullBoardAdListener() {};
    // 999 fails, so 202 is loaded as a full-board ad, and the listener passed in must be the one
    // stored in the board's private listener field; with a null listener a board is still made.
    InterstitialVideoAd board = (InterstitialVideoAd) ad(loader.loadAdWithFallback(999, "key", null, null, 202, "key", listener));
    java.lang.reflect.Field field = NendAdFullBoard.class.getDeclaredField("listener");
    field.setAccessible(true);
    assertEquals(listener, field.get(board.getFullBoardAd()));
    assertNotNull(((InterstitialVideoAd) ad(loader.loadAdWithFallback(999, "key", null, null, 202, "key", null))).getFullBoardAd());

    // When both 999 and the fallback 998 fail, the error is FAILED_AD_FALLBACK.
    Object[] failed = await(loader.loadAdWithFallback(999, "key", null, null, 998, "key", listener));
    assertEquals(NendVideoAdClientError.FAILED_AD_FALLBACK, ((AdError) failed[1]).getError());
  }

  @Test
  public void nativeVideoFallsBackToPlainNative() throws Exception {
    VideoCacheManager manager = new VideoCacheManager(context);
    // 301 loads as a native video whose file is cached and whose ad image is already in
    // BitmapCache.
    NativeAd ad = (NativeAd) ad(manager.loadNativeVideoAd(1, "key", "301", null, 303, "key"));
    assertTrue(new File(ad.getCachedFilePath()).isFile());
    assertNotNull(BitmapCache.getBitmap(ad.getAdImageUrl()));

    // With 302 the loader falls back to 303, which comes back as a NativeAd holding a
    // NendAdNative.
    NativeAd plain = (NativeAd) ad(manager.loadNativeVideoAd(1, "key", "302", null, 303, "key"));
    assertNotNull(plain.getNendAdNative());
  }
}
