package vn.prirorex.lms;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity in Robolectric, its host here. The WebView runs no JavaScript, so
 * the page's part is played for it: a new install's storage is empty at the former origin.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        Portal portal = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        if (MainActivity.FORMER_ORIGIN.equals(portal.page.getLastLoadedUrl())) {
            System.out.println("Moving stored data from " + MainActivity.FORMER_ORIGIN);
            portal.load();
            portal.answer("\"{}\"");
            portal.load();
            portal.answer("true");
        } else {
            portal.load();
        }
        String url = portal.page.getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        for (String bridge : new String[] {"PrirorexFileTransfer", "PrirorexPush"})
            System.out.println("Bridge " + bridge + ": " + (portal.page.getJavascriptInterface(bridge) != null ? "installed" : "missing"));
        String html = new String(portal.request(url, "GET").getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        System.out.println("Start page title: " + (title.find() ? title.group(1) : "(none)"));
    }
}
