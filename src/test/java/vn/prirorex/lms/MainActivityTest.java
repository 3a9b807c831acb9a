package vn.prirorex.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startLoadsTheStartPageWithItsBridges() {
        Portal portal = Portal.start();
        assertEquals("https://portal.school.example/", portal.page.getLastLoadedUrl());
        assertNotNull(portal.page.getJavascriptInterface("PrirorexFileTransfer"));
        assertNotNull(portal.token);
    }

    @Test public void requestsAreServedFromAssetsOrRefused() throws Exception {
        Portal portal = Portal.start();
        WebResourceResponse start = portal.request("https://portal.school.example/", "GET");
        assertEquals(200, start.getStatusCode());
        assertEquals("text/html", start.getMimeType());
        assertTrue(new String(start.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<title>Prirorex LMS</title>"));
        WebResourceResponse demo = portal.request("https://portal.school.example/demo-files/huong-dan.txt", "GET");
        assertTrue(demo.getResponseHeaders().get("Content-Disposition").startsWith("attachment"));
        assertEquals(404, portal.request("https://portal.school.example/missing.js", "GET").getStatusCode());
        assertEquals(403, portal.request("https://portal.school.example/demo-files/..%2Flms/index.html", "GET").getStatusCode());
        assertNull(portal.request("https://www.gstatic.com/firebasejs/12.19.0/firebase-app.js", "GET"));
        assertEquals(403, portal.request("https://tracker.example/pixel.gif", "GET").getStatusCode());
    }

    @Test public void trustedUrlsAreHttpsOnThePortalHostOnly() {
        assertTrue(MainActivity.isTrustedUrl("https://portal.school.example/khoa-hoc?id=1"));
        assertTrue(MainActivity.isTrustedUrl("https://portal.school.example:443/"));
        assertFalse(MainActivity.isTrustedUrl("http://portal.school.example/"));
        assertFalse(MainActivity.isTrustedUrl("https://portal.school.example.evil.example/"));
        assertFalse(MainActivity.isTrustedUrl("https://user@portal.school.example/"));
        assertFalse(MainActivity.isTrustedUrl("https://portal.school.example:8443/"));
        assertFalse(MainActivity.isTrustedUrl("https://portal.school.example/a b"));
        assertFalse(MainActivity.isTrustedUrl(null));
    }

    @Test public void firstStartCarriesTheFormerOriginsStorageOverOnce() {
        Portal first = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(MainActivity.FORMER_ORIGIN, first.page.getLastLoadedUrl());
        first.load();
        assertEquals(MobileOriginMigration.collectScript(), first.page.getLastEvaluatedJavascript());
        String rows = "\"{\\\"prirorex-language-v1\\\":\\\"en\\\"}\"";
        first.answer(rows);
        assertEquals(MainActivity.START_URL, first.page.getLastLoadedUrl());
        first.load();
        assertEquals(MobileOriginMigration.restoreScript(rows), first.page.getLastEvaluatedJavascript());
        first.answer("true");
        Portal next = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(MainActivity.START_URL, next.page.getLastLoadedUrl());
    }

    @Test public void aFailedRestoreIsTriedAgainOnTheNextStart() {
        Portal first = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        first.load();
        first.answer("\"{}\"");
        first.load();
        first.answer("false");
        Portal next = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals(MainActivity.FORMER_ORIGIN, next.page.getLastLoadedUrl());
    }
}
