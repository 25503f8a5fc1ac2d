/*
 * Checks four small helpers under Robolectric: path queries and parse status on an XML document, a
 * static bitmap cache keyed by string, an adapter detector whose answer depends on the class that
 * calls it, and two text helpers that drop markup and cut strings. Each test builds its own input
 * and asserts on the returned values.
 */
package jp.prinolio.insectivore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cache.BitmapCache;
import cache.NativeAdapterDetector;
import net.nend.unity.plugin.NendUnityNativeAdClient;
import text.ContentStripper;
import text.util.TakeKt;
import xml.ParseStatus;
import xml.XmlDocument;
import xml.XmlNode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small libraries the app's build takes in. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    @Test
    public void xmlQueriesAndParseStatus() {
        // The input mixes nested text, an attribute and a CDATA section so that each kind of
        // content is checked.
        XmlDocument doc = new XmlDocument("<a><b id=\"1\">x<c>y</c></b><b><![CDATA[z]]></b></a>");
        assertEquals(ParseStatus.NONE, doc.getStatus());
        List<XmlNode> bs = doc.selectNodes("/a/b");
        assertEquals(2, bs.size());
        // getText joins the text of all descendants ("x" plus the "y" of c), while selectText(".")
        // returns only the node's own text "x".
        assertEquals("xy", bs.get(0).getText());
        assertEquals("x", bs.get(0).selectText("."));
        assertEquals("y", bs.get(0).selectNodes("c").get(0).getText());
        assertNull(bs.get(0).selectText("d"));
        // An invalid path such as "][" gives null, as a missing child does, rather than throwing.
        assertNull(bs.get(0).selectText("]["));
        assertEquals("1", bs.get(0).getAttribute("id"));
        assertNull(bs.get(0).getAttribute("no"));
        assertNull(bs.get(1).getAttribute("id"));
        assertEquals("z", bs.get(1).getText());
        // The unclosed b makes parsing fail with SAX_EXCEPTION; queries on the failed document
        // then give an empty list, not null.
        XmlDocument broken = new XmlDocument("<a><b></a>");
        assertEquals(ParseStatus.SAX_EXCEPTION, broken.getStatus());
        assertTrue(broken.selectNodes("/a").isEmpty());
    }

    @Test
    public void bitmapCacheEvictsRecycledBitmaps() {
        Bitmap first = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        BitmapCache.putBitmap("u", first);
        // A second put under the same key keeps the first bitmap while it is usable; once it is
        // recycled, get returns null and a new put stores the second one.
        BitmapCache.putBitmap("u", second);
        assertSame(first, BitmapCache.getBitmap("u"));
        first.recycle();
        assertNull(BitmapCache.getBitmap("u"));
        BitmapCache.putBitmap("u", second);
        assertSame(second, BitmapCache.getBitmap("u"));
    }

    @Test
    public void adapterDetectedOnlyFromAnAdapterClass() {
        // Called from this class the detector answers false, but true when called from the class
        // in net.nend.unity.plugin.
        assertFalse(NativeAdapterDetector.isNendAdapterLoaded());
        assertTrue(NendUnityNativeAdClient.detect());
    }

    @Test
    public void textHelpers() {
        // Tags such as <br/> are removed, and text without tags comes back unchanged.
        assertEquals("ab", ContentStripper.removeMarkupTag("<br/>a<br/>b"));
        assertEquals("plain", ContentStripper.removeMarkupTag("plain"));
        // take returns at most count characters: 2 gives "ab", 9 the whole "abc"; a negative count
        // must throw IllegalArgumentException, so reaching the AssertionError fails the test.
        assertEquals("ab", TakeKt.take("abc", 2));
        assertEquals("abc", TakeKt.take("abc", 9));
        try {
            TakeKt.take("abc", -1);
            throw new AssertionError("negative count taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
