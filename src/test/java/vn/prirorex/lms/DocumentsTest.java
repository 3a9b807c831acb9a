package vn.prirorex.lms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final String DEMO = "https://portal.school.example/demo-files/huong-dan.txt";

    /** Waits for the save dialog, then picks a file as the destination. */
    private static File save(Activity activity, String title) {
        Portal.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals(title, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(activity.getFilesDir(), "saved-" + title);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Portal.await(() -> "Đã lưu tài liệu.".equals(ShadowToast.getTextOfLatestToast()));
        return target;
    }

    @Test public void theInjectedScriptsCallTheNamesTheyAreInstalledUnder() {
        Portal portal = Portal.start();
        String scripts = portal.scripts.toString();
        Matcher bridge = Pattern.compile("(\\w+)\\.\\w+\\(token").matcher(scripts);
        while (bridge.find()) assertNotNull(bridge.group(1), portal.page.getJavascriptInterface(bridge.group(1)));
        Matcher transfer = Pattern.compile("window\\.(__\\w+)\\(").matcher(scripts);
        while (transfer.find()) assertTrue(transfer.group(1), scripts.contains("window." + transfer.group(1) + "="));
    }

    @Test public void aStreamedDocumentIsSavedWhereTheUserChooses() throws Exception {
        Portal portal = Portal.start();
        byte[] bytes = "bai tap tuan 1".getBytes(StandardCharsets.UTF_8);
        portal.call("begin", portal.token, "1", "bai/tap.txt", "text/plain", "save", Portal.CONTEXT);
        portal.call("chunk", portal.token, "1", java.util.Base64.getEncoder().encodeToString(bytes));
        portal.call("chunk", portal.token, "0", "AAAA");
        portal.call("finish", portal.token, "1");
        portal.answer("true");
        portal.answer("true");
        assertArrayEquals(bytes, Files.readAllBytes(save(portal.activity, "bai_tap.txt").toPath()));
    }

    @Test public void theBundledDemoFileDownloadsAndOthersAreRefused() throws Exception {
        Portal portal = Portal.start();
        portal.page.getDownloadListener().onDownloadStart(DEMO, "", "attachment; filename=\"huong-dan.txt\"", "text/plain", 30);
        portal.answer("true");
        portal.answer("true");
        byte[] bundled = portal.activity.getAssets().open("demo-files/huong-dan.txt").readAllBytes();
        assertArrayEquals(bundled, Files.readAllBytes(save(portal.activity, "huong-dan.txt").toPath()));
        portal.page.getDownloadListener().onDownloadStart(DEMO.replace("huong-dan", "khong-co"), "", null, "text/plain", 1);
        Portal.await(() -> "Tài liệu demo chưa có trong gói.".equals(ShadowToast.getTextOfLatestToast()));
        portal.page.getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", null, "application/pdf", 1);
        Portal.idle();
        assertEquals("Bản tester không tải tệp từ hệ thống bên ngoài.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void externalLinksOpenOnlyForTheCurrentContext() {
        Portal portal = Portal.start();
        assertEquals(true, portal.call("openExternal", portal.token, "https://learn.example/bai-1", Portal.CONTEXT));
        portal.answer("true");
        Intent view = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(false, portal.call("openExternal", portal.token, "http://learn.example/bai-1", Portal.CONTEXT));
        portal.call("context", portal.token, "[\"student-2\",\"\",1,1]");
        assertEquals(false, portal.call("openExternal", portal.token, "https://learn.example/bai-1", Portal.CONTEXT));
    }

    @Test public void theSavedLanguageChoosesTheMessages() {
        Portal portal = Portal.start();
        portal.call("setLanguage", portal.token, "en");
        portal.call("setLanguage", portal.token, "fr");
        portal.page.getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", null, "application/pdf", 1);
        Portal.idle();
        assertEquals("The tester build does not download files from outside systems.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theDemoAccountKeepsAValidUid() {
        Portal portal = Portal.start();
        assertEquals(true, portal.call("saveDemoAccount", portal.token, "hoc_sinh-1.a"));
        assertEquals(false, portal.call("saveDemoAccount", portal.token, "hoc sinh"));
        assertEquals("hoc_sinh-1.a", portal.call("readDemoAccount", portal.token));
    }

    @Test public void theDemoStoreOutlivesTheActivity() throws Exception {
        Portal first = Portal.start();
        assertNull(first.call("readDemoStore", first.token));
        assertEquals(true, first.call("writeDemoStore", first.token, "{\"lesson\":3}"));
        Portal next = Portal.start();
        assertEquals("{\"lesson\":3}", new JSONObject((String) next.call("readDemoStore", next.token)).getString("value"));
    }

    @Test public void aPendingSaveSurvivesRecreation() throws Exception {
        Portal portal = Portal.start();
        byte[] bytes = {1, 2, 3};
        portal.send("de-thi.bin", "application/octet-stream", "save", bytes);
        portal.answer("true");
        portal.answer("true");
        Portal.await(() -> shadowOf(portal.activity).peekNextStartedActivityForResult() != null);
        int request = shadowOf(portal.activity).getNextStartedActivityForResult().requestCode;
        Activity recreated = portal.controller.recreate().get();
        File target = new File(recreated.getFilesDir(), "de-thi.bin");
        shadowOf(recreated).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Portal.await(() -> "Đã lưu tài liệu.".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        assertFalse(portal.activity == recreated);
    }
}
