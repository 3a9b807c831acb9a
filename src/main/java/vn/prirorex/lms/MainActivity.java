package vn.prirorex.lms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final String START_URL = "https://portal.school.example/";
    /** The web front end's former origin, whose localStorage is carried over once. */
    static final String FORMER_ORIGIN = "https://web.demo-project.example/";
    private static final String MIGRATED = "origin-migrated";
    private WebView web;
    private DownloadController controller;
    private SharedPreferences preferences;
    /** The collect script's answer, waiting for the start page to restore it there. */
    private String migrationRows;
    private boolean pageReady;
    private Intent pendingPush;

    static boolean isTrustedUrl(String value) {
        if (value == null) return false;
        try {
            URI url = new URI(value);
            return "https".equalsIgnoreCase(url.getScheme()) && "portal.school.example".equalsIgnoreCase(url.getHost())
                    && url.getRawUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("prirorex-app", MODE_PRIVATE);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        controller = new DownloadController(this, web);
        controller.install();
        controller.restoreState(saved);
        web.addJavascriptInterface(new AndroidPush(this), "PrirorexPush");
        web.setWebViewClient(new Client());
        setContentView(web);
        pendingPush = getIntent();
        web.loadUrl(preferences.getBoolean(MIGRATED, false) ? START_URL : FORMER_ORIGIN);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pendingPush = intent;
        dispatchPush();
    }

    /** Hands a notification's event to the page once a trusted page has finished loading. */
    private void dispatchPush() {
        if (!pageReady || pendingPush == null || pendingPush.getStringExtra("prirorex-event") == null) return;
        Intent intent = pendingPush;
        pendingPush = null;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('prirorex-push',{detail:{eventId:"
                + JSONObject.quote(intent.getStringExtra("prirorex-event")) + ",uid:"
                + JSONObject.quote(intent.getStringExtra("prirorex-uid")) + ",scope:"
                + JSONObject.quote(intent.getStringExtra("prirorex-scope")) + "}}));", null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (!controller.onActivityResult(request, result, data)) super.onActivityResult(request, result, data);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        controller.saveState(out);
    }

    @Override protected void onDestroy() {
        controller.onDestroy();
        web.destroy();
        super.onDestroy();
    }

    private WebResourceResponse asset(String path) {
        // The start page, lms/ and demo-files/ are served with DownloadController's own mapping.
        String asset = DownloadController.assetName("/".equals(path) ? "/index.html" : path);
        if (asset == null) return empty(403, "Forbidden");
        InputStream in;
        try { in = getAssets().open(asset); }
        catch (IOException e) { return empty(404, "Not Found"); }
        String mime = URLConnection.guessContentTypeFromName(asset);
        // An attachment is handed to DownloadController's download listener by the WebView.
        Map<String, String> headers = asset.startsWith("demo-files/")
                ? Map.of("Content-Disposition", "attachment; filename=\"" + asset.substring(11) + "\"") : Map.of();
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", 200, "OK", headers, in);
    }

    private static WebResourceResponse empty(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason, Map.of(), new ByteArrayInputStream(new byte[0]));
    }

    private final class Client extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (isTrustedUrl(url)) return asset(request.getUrl().getPath());
            if (OperationalNetworkPolicy.allows(url, request.getMethod(), false)) return null;
            return empty(403, "Forbidden");
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return controller.handleNavigation(url) || !isTrustedUrl(url);
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageReady = false;
            if (isTrustedUrl(url)) view.evaluateJavascript(controller.demoAccountScript(), null);
        }

        @Override public void onPageFinished(WebView view, String url) {
            if (!preferences.getBoolean(MIGRATED, false) && FORMER_ORIGIN.equals(url)) {
                view.evaluateJavascript(MobileOriginMigration.collectScript(), rows -> {
                    migrationRows = rows;
                    view.loadUrl(START_URL);
                });
                return;
            }
            controller.onPageFinished(url);
            if (!isTrustedUrl(url)) return;
            if (migrationRows != null) {
                view.evaluateJavascript(MobileOriginMigration.restoreScript(migrationRows), restored -> {
                    if ("true".equals(restored)) preferences.edit().putBoolean(MIGRATED, true).apply();
                });
                migrationRows = null;
            }
            pageReady = true;
            dispatchPush();
        }
    }
}
