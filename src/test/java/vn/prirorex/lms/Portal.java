/*
 * Drives a MainActivity under Robolectric by playing its web page. It finds the activity's
 * WebView, replays the page-load callbacks, records each injected script and reads the per-load
 * token from the last one. Bridge calls go through reflection, and replies to scripts that wait
 * for a value go through the shadow's last evaluation callback. Every step idles the main looper,
 * and await polls while worker threads finish. A load must come before any call that needs the
 * token.
 */
package vn.prirorex.lms;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's part for a MainActivity, since ShadowWebView runs no JavaScript. */
final class Portal {
    /**
     * Access context passed verbatim as a JSON array string to the context and begin bridge calls
     * and to preview intents.
     */
    static final String CONTEXT = "[\"student-1\",\"\",1,1]";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ShadowWebView page;
    /**
     * Set by load from the last script that holds a 36-character token. It stays unchanged when
     * none does, and is null before the first match.
     */
    String token;
    /** The scripts the activity injected into the page, in order. */
    final StringBuilder scripts = new StringBuilder();
    /**
     * The callback already answered, so answer waits for a newer one instead of replying twice to
     * the same script.
     */
    private ValueCallback<String> answered;

    Portal(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // Assumes the WebView is the first child of the content view; any other layout fails this
        // cast.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web);
    }

    /** A start after the origin move is done: the start page loaded and its context published. */
    static Portal start() {
        // commit writes synchronously, so the activity built next already reads the flag as set
        // when it starts up.
        RuntimeEnvironment.getApplication().getSharedPreferences("prirorex-app", 0).edit()
                .putBoolean("origin-migrated", true).commit();
        Portal portal = new Portal(Robolectric.buildActivity(MainActivity.class).setup());
        portal.load();
        // Uses the token found by load, so load must run first.
        portal.call("context", portal.token, CONTEXT);
        return portal;
    }

    /** The WebView's report that the page it was last asked for has loaded. */
    void load() {
        String url = page.getLastLoadedUrl();
        // Both callbacks get the last requested URL, onPageStarted first as a real WebView orders
        // them.
        page.getWebViewClient().onPageStarted(web, url, null);
        // The shadow keeps only the last evaluated script, so it is read after each callback; if a
        // callback evaluates nothing, the earlier script is appended again.
        scripts.append(page.getLastEvaluatedJavascript()).append('\n');
        page.getWebViewClient().onPageFinished(web, url);
        scripts.append(page.getLastEvaluatedJavascript()).append('\n');
        idle();
        // String.valueOf turns a null script into "null", which cannot match, so the token keeps
        // its previous value.
        Matcher token = Pattern.compile("const token=\"([0-9a-f-]{36})\"").matcher(String.valueOf(page.getLastEvaluatedJavascript()));
        if (token.find()) this.token = token.group(1);
    }

    Object call(String method, Object... args) { return callBridge("PrirorexFileTransfer", method, args); }

    /**
     * Invokes the first public method with this name and argument count. Any reflective failure,
     * including an exception the bridge throws, becomes an AssertionError, and a void method
     * yields null.
     */
    Object callBridge(String bridge, String method, Object... args) {
        Object target = page.getJavascriptInterface(bridge);
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no bridge method " + method);
    }

    /** Streams bytes as the page's transfer function does. */
    void send(String name, String mime, String mode, byte[] bytes) {
        // The whole payload goes as one Base64 chunk under transfer id "1", between begin and
        // finish.
        call("begin", token, "1", name, mime, mode, CONTEXT);
        call("chunk", token, "1", Base64.getEncoder().encodeToString(bytes));
        call("finish", token, "1");
    }

    /** Gives the page's answer to the next script that waits for one. */
    void answer(String value) {
        // Compares callbacks by identity, so only a script evaluated after the last answer counts.
        await(() -> page.getLastEvaluatedJavascriptCallback() != null && page.getLastEvaluatedJavascriptCallback() != answered);
        answered = page.getLastEvaluatedJavascriptCallback();
        answered.onReceiveValue(value);
        // Runs what the answer posted to the main looper.
        idle();
    }

    WebResourceResponse request(String url, String method) {
        // A main-frame request with no headers, gesture or redirect; the client's interception
        // result is returned as is.
        return page.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the worker threads' work to reach the main looper. */
    static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 s. It idles before each check so results posted from
        // worker threads run first, and checks at least once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The view under root that shows this text. */
    static <T extends TextView> T find(View root, String text) {
        // Depth-first, parent before children; the first match wins and null means none, and a
        // wrong T only fails when the caller uses the result.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            @SuppressWarnings("unchecked") T found = (T) root;
            return found;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
