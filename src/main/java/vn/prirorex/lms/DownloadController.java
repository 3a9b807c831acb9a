/*
 * Moves documents from the WebView page into native previews or a user-chosen file. Blob links are
 * read by script injected in onPageFinished and streamed back through the PrirorexFileTransfer
 * interface as begin, chunk and finish calls, while bundled demo documents are read on the single
 * worker thread; both paths end in complete, which writes a cache file and opens a PDF or media
 * preview or the system save picker. Every bridge call must carry the per-instance secret, and
 * each stage rechecks that the page's file context string is unchanged before acting. The ready
 * and pendingSave fields allow one save in flight at a time; saveState and restoreState carry a
 * pending save across recreation, onActivityResult copies it to the chosen document, and onDestroy
 * tears the bridge down.
 */
package vn.prirorex.lms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadController {
    /**
     * Size limit of 41,943,040 bytes, applied in the injected script to the blob size, to the
     * accumulated base64 chunks, and to asset and HTTP reads.
     */
    private static final int MAX = 40 * 1024 * 1024;

    /**
     * Request code passed to startActivityForResult; onActivityResult only handles results
     * carrying this code.
     */
    private static final int SAVE = 7302;
    private final Activity activity;
    private final WebView web;
    private final DemoStore demoStore;
    /**
     * One background thread, so file staging, asset reads and document writes run one at a time in
     * submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Random token generated per controller and embedded in every injected script; each Transfer
     * method compares its token argument with it before doing anything.
     */
    private final String secret = UUID.randomUUID().toString();
    /**
     * Volatile because it is read on the worker thread and the JavaScript bridge thread as well as
     * the UI thread.
     */
    private volatile boolean destroyed;
    /**
     * Holds the bytes while a save is being staged to the cache; while non-null, complete refuses
     * any new document.
     */
    private byte[] ready;
    /**
     * The filename and mime fields are overwritten by complete and restoreState and are what
     * saveState writes out.
     */
    private String filename = "tai-lieu", mime = "application/octet-stream", mode = "save";
    /**
     * Cache file waiting for the save picker result, and the context string it was captured under;
     * both are cleared at the start of onActivityResult.
     */
    private File pendingSave;
    private String pendingSaveContext;
    /**
     * Id of the current JavaScript transfer; chunk and finish calls with any other id are ignored,
     * so a new begin abandons the previous transfer.
     */
    private String activeId = "";
    /**
     * Buffer for the current transfer; null when none is running or after an overflow or decode
     * failure, which makes later chunk and finish calls no-ops.
     */
    private ByteArrayOutputStream incoming;
    private String incomingName, incomingMime, incomingMode, incomingContext;

    /**
     * Current WebView URL is internal according to UrlPolicy; checked before running script that
     * relies on the injected bridge functions.
     */
    private boolean trusted() { return UrlPolicy.isInternal(web.getUrl()); }

    public DownloadController(Activity activity, WebView web) {
        this.activity = activity; this.web = web;
        demoStore = new DemoStore(activity.getApplicationContext());
    }

    /**
     * The interface name registered here is the one every injected script calls, so the two must
     * match.
     */
    public void install() {
        web.addJavascriptInterface(new Transfer(), "PrirorexFileTransfer");
        web.setDownloadListener((url, userAgent, header, mimeType, length) -> {
            // Blob URLs exist only inside the page, so they are routed through the page's
            // fetch-based transfer; everything else goes to downloadHttp.
            String name = URLUtil.guessFileName(url, header, mimeType);
            if (url.startsWith("blob:")) transfer(url, name, mimeType, "save");
            else downloadHttp(url, name, mimeType);
        });
    }

    /**
     * Returns script defining two frozen objects whose methods close over the token; the store's
     * read parses the returned JSON text and passes a null result through as null.
     */
    public String demoAccountScript() {
        return "window.PrirorexDemoAccount=(()=>{const token=" + JSONObject.quote(secret) + ";"
                + "return Object.freeze({read:()=>PrirorexFileTransfer.readDemoAccount(token),"
                + "save:uid=>PrirorexFileTransfer.saveDemoAccount(token,uid)});})();\n"
                + "window.PrirorexDemoStore=(()=>{const token=" + JSONObject.quote(secret) + ";"
                + "return Object.freeze({read:()=>{const raw=PrirorexFileTransfer.readDemoStore(token);"
                + "return raw==null?null:JSON.parse(raw);},"
                + "save:value=>PrirorexFileTransfer.writeDemoStore(token,value)});})();\n";
    }

    /**
     * The script publishes the file context as a JSON array of uid, selected student uid, context
     * epoch and data revision, for example ["u1","",3,7], on load and on each fe-auth or
     * prirorex-file-scope event. Clicks on blob anchors are caught in the capture phase: an anchor
     * with a download attribute is saved, any other is previewed. A MutationObserver adds one
     * preview button above each blob iframe, using a dataset marker so an iframe is handled once.
     */
    public void onPageFinished(String url) {
        if (!UrlPolicy.isInternal(url)) return;
        // The injected script guards itself with window.__prirorexFiles so repeated onPageFinished
        // calls on the same document never add a second click listener or observer. Every bridge
        // call carries the per-instance secret, which is why the script is injected only into
        // internal pages.
        String js = "(function(){if(window.__prirorexFiles)return;window.__prirorexFiles=true;const token="
                + JSONObject.quote(secret) + ";"
                + "window.__prirorexSetLanguage=language=>PrirorexFileTransfer.setLanguage(token,language);"
                + "if(window.PrirorexI18n)window.__prirorexSetLanguage(window.PrirorexI18n.getLanguage());"
                + "window.__prirorexFileContext=function(){const a=window.FEAuth,u=a&&a.state&&a.state.user;"
                + "return JSON.stringify([u&&u.uid||'',u&&u.selectedStudentUid||'',"
                + "a&&a.fileContextEpoch?a.fileContextEpoch():0,"
                + "a&&a.fileDataRevision?a.fileDataRevision():0]);};"
                + "window.__prirorexOpenExternal=function(url){return PrirorexFileTransfer.openExternal(token,String(url),"
                + "window.__prirorexFileContext());};"
                + "function publishContext(){PrirorexFileTransfer.context(token,window.__prirorexFileContext());}"
                + "window.addEventListener('fe-auth',publishContext);window.addEventListener('prirorex-file-scope',publishContext);publishContext();"
                + "window.__prirorexTransfer=async function(url,name,mime,mode){const id=String(Date.now())+Math.random();const context=window.__prirorexFileContext();"
                + "const check=()=>{if(window.__prirorexFileContext()!==context)throw new Error('session');};"
                + "try{const r=await fetch(url);if(!r.ok)throw new Error('fetch');const b=await r.blob();"
                + "if(b.size>" + MAX + ")throw new Error('size');const a=new Uint8Array(await b.arrayBuffer());check();"
                + "PrirorexFileTransfer.begin(token,id,name||'tai-lieu',b.type||mime||'application/octet-stream',mode||'save',context);"
                + "for(let i=0;i<a.length;i+=49152){let s='';const c=a.subarray(i,i+49152);"
                + "for(let j=0;j<c.length;j++)s+=String.fromCharCode(c[j]);"
                + "check();PrirorexFileTransfer.chunk(token,id,btoa(s));}check();PrirorexFileTransfer.finish(token,id);"
                + "}catch(e){PrirorexFileTransfer.fail(token,id);}};"
                + "document.addEventListener('click',function(e){const a=e.target.closest&&e.target.closest('a');"
                + "if(a&&a.href&&a.href.startsWith('blob:')){e.preventDefault();"
                + "window.__prirorexTransfer(a.href,a.download||'tai-lieu',a.type||'',a.download?'save':'preview');}},true);"
                + "function scan(){document.querySelectorAll('iframe').forEach(f=>{if(f.src&&f.src.startsWith('blob:')&&!f.dataset.prirorexPdf){"
                + "f.dataset.prirorexPdf='yes';const b=document.createElement('button');b.textContent='Mở tài liệu / PDF';"
                + "b.style.cssText='padding:12px 18px;background:#1e3a5f;color:white;border:0;border-radius:8px;margin:8px;';"
                + "b.onclick=()=>window.__prirorexTransfer(f.src,'tai-lieu.pdf','application/pdf','preview');f.parentNode.insertBefore(b,f);}});}"
                + "new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['src']});scan();})();";
        // The transfer sends 49152-byte slices; since 49152 is a multiple of 3, each slice encodes
        // to 65536 base64 characters without padding, so the slices decode independently. The
        // context is compared before begin, before each chunk and before finish, and any mismatch
        // or error reaches fail.
        web.evaluateJavascript(js, null);
    }

    /**
     * A blob navigation is treated as a PDF preview and consumed by returning true, so the WebView
     * does not load it.
     */
    public boolean handleNavigation(String url) {
        if (url != null && url.startsWith("blob:")) { transfer(url, "tai-lieu.pdf", "application/pdf", "preview"); return true; }
        return false;
    }

    private void transfer(String url, String name, String mime, String mode) {
        // JSONObject.quote turns each argument into a JavaScript string literal, and the && guard
        // makes the call a no-op if the script has not been injected yet.
        if (!trusted()) return;
        web.evaluateJavascript("window.__prirorexTransfer&&window.__prirorexTransfer(" + JSONObject.quote(url)
                + "," + JSONObject.quote(name) + "," + JSONObject.quote(mime == null ? "" : mime)
                + "," + JSONObject.quote(mode) + ")", null);
    }

    private void downloadHttp(String url, String name, String mime) {
        // Context captured before any work starts; it is compared with the page again once the
        // bytes are ready.
        String context = PreviewAccess.snapshot(activity);
        if (context == null) { toast(LocaleStrings.text(activity, "Phiên tải tài liệu chưa sẵn sàng. Mở lại tài liệu."));
            return; }
        // Downloads from any host other than the portal host are refused here.
        if (!"portal.school.example".equals(Uri.parse(url).getHost())) {
            toast(LocaleStrings.text(activity, "Bản tester không tải tệp từ hệ thống bên ngoài."));
            return;
        }
        // A portal-host URL that UrlPolicy does not count as internal is handed to an external
        // viewer instead of being read.
        if (!UrlPolicy.isInternal(url)) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) { toast(LocaleStrings.text(activity, "Không mở được liên kết tải.")); }
            return;
        }
        if ("portal.school.example".equals(Uri.parse(url).getHost())) {
            // The URL path is mapped to a bundled asset; the mapping rejects traversal and
            // backslashes.
            String asset = assetName(Uri.parse(url).getPath());
            if (asset == null) {
                toast(LocaleStrings.text(activity, "Đường dẫn tải không hợp lệ.")); return;
            }
            worker.execute(() -> {
                try (InputStream in = activity.getAssets().open(asset)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked before writing so the buffer never passes MAX; with 41,943,000
                        // bytes buffered, a further 16384-byte read throws.
                        if (out.size() + read > MAX) throw new IOException();
                        out.write(buffer, 0, read);
                    }
                    byte[] bytes = out.toByteArray();
                    // Posted to the UI thread because whenContextCurrent runs script on the
                    // WebView.
                    activity.runOnUiThread(() -> whenContextCurrent(context,
                            () -> complete(bytes, name, mime, "save", context),
                            () -> toast(LocaleStrings.text(activity,
                                    "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."))));
                } catch (Exception e) {
                    // Any failure here, including an overflow or a missing asset, shows the same
                    // message; toast posts itself to the UI thread.
                    toast(LocaleStrings.text(activity, "Tài liệu demo chưa có trong gói."));
                }
            });
            return;
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        worker.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx response fails the 2xx status check.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                // The cookie is read on the calling thread before the worker runs.
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384]; int read;
                try (InputStream in = c.getInputStream()) {
                    while ((read = in.read(buffer)) != -1) {
                        if (out.size() + read > MAX) throw new IOException("size");
                        out.write(buffer, 0, read);
                    }
                }
                byte[] bytes = out.toByteArray();
                activity.runOnUiThread(() -> whenContextCurrent(context,
                        () -> complete(bytes, name, mime, "save", context),
                        () -> toast(LocaleStrings.text(activity,
                                "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."))));
            } catch (Exception e) {
                toast(LocaleStrings.text(activity, "Không tải được tài liệu. Kiểm tra kết nối và quyền truy cập."));
            } finally { if (c != null) c.disconnect(); }
        });
    }

    /**
     * For example, /demo-files/a.txt maps to demo-files/a.txt and /course/x.pdf to
     * lms/course/x.pdf, while a null path or one containing .. or a backslash returns null.
     */
    static String assetName(String path) {
        if (path == null || path.contains("..") || path.contains("\\")) return null;
        // /demo-files/x.txt is read from the bundled demo-files/x.txt; other paths from under lms/.
        return path.startsWith("/demo-files/") ? path.substring(1) : "lms" + path;
    }

    /**
     * Runs exactly one of current or stale. A null context skips the page check; otherwise the
     * page compares its live context, and evaluateJavascript returns the result as JSON text, so
     * only the string true counts. The callback checks destroyed and trusted() again because the
     * page may have navigated while the script ran.
     */
    private void whenContextCurrent(String context, Runnable current, Runnable stale) {
        if (destroyed || !trusted()) { stale.run(); return; }
        if (context == null) { current.run(); return; }
        web.evaluateJavascript("window.__prirorexFileContext&&window.__prirorexFileContext()===" + JSONObject.quote(context),
                value -> {
                    if (!destroyed && trusted() && "true".equals(value)) current.run(); else stale.run();
                });
    }

    private void complete(byte[] bytes, String name, String mime, String mode) {
        complete(bytes, name, mime, mode, null);
    }

    /**
     * Synchronized and refuses while a save is staged or awaiting the picker. PDF previews and
     * audio or video previews write a temporary cache file and start their activity; every other
     * case, including previews of other types, goes to the save picker. The preview routes leave
     * ready and pendingSave untouched.
     */
    private synchronized void complete(byte[] bytes, String name, String mime, String mode, String context) {
        if (destroyed) return;
        if (ready != null || pendingSave != null) {
            toast(LocaleStrings.text(activity, "Hãy hoàn tất lưu tài liệu đang mở trước.")); return;
        }
        String safe = safeName(name);
        this.filename = safe;
        this.mime = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
        if ("preview".equals(mode) && "application/pdf".equals(this.mime)) {
            worker.execute(() -> {
                File pdf = null;
                try {
                    // The cache path and the context go to the preview activity as extras, so it
                    // can read the file and run its own context check.
                    pdf = File.createTempFile("prirorex-pdf-", ".pdf", activity.getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(pdf)) { out.write(bytes); }
                    File cached = pdf;
                    activity.runOnUiThread(() -> {
                        // Once the controller is destroyed the temporary file is deleted, since
                        // nothing will open it.
                        if (destroyed) { cached.delete(); return; }
                        whenContextCurrent(context, () -> {
                            try {
                                activity.startActivity(new Intent(activity, PdfPreviewActivity.class)
                                        .putExtra("path", cached.getAbsolutePath())
                                        .putExtra("name", safe)
                                        .putExtra("accessContext", context));
                            } catch (Exception e) {
                                // The file is deleted whenever the preview activity cannot be
                                // started, so no copy is left in the cache.
                                cached.delete();
                                toast(LocaleStrings.text(activity, "Không mở được PDF."));
                            }
                        }, () -> {
                            cached.delete();
                            toast(LocaleStrings.text(activity,
                                    "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."));
                        });
                    });
                } catch (Exception e) {
                    // Cleanup for failures while writing on the worker thread.
                    if (pdf != null) pdf.delete();
                    toast(LocaleStrings.text(activity, "Không mở được PDF."));
                }
            });
            return;
        }
        if ("preview".equals(mode) && (this.mime.startsWith("audio/") || this.mime.startsWith("video/"))) {
            // Copied for the worker lambda because the mime field can be reassigned before it
            // runs.
            String safeMime = this.mime;
            worker.execute(() -> {
                File media = null;
                try {
                    media = File.createTempFile("prirorex-media-", ".bin", activity.getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(media)) { out.write(bytes); }
                    File cached = media;
                    activity.runOnUiThread(() -> {
                        if (destroyed) { cached.delete(); return; }
                        whenContextCurrent(context, () -> {
                            try {
                                activity.startActivity(new Intent(activity, MediaPreviewActivity.class)
                                        .putExtra("path", cached.getAbsolutePath())
                                        .putExtra("name", safe)
                                        .putExtra("mime", safeMime)
                                        .putExtra("accessContext", context));
                            } catch (Exception e) {
                                cached.delete();
                                toast(LocaleStrings.text(activity, "Không mở được tệp âm thanh/video."));
                            }
                        }, () -> {
                            cached.delete();
                            toast(LocaleStrings.text(activity,
                                    "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."));
                        });
                    });
                } catch (Exception e) {
                    if (media != null) media.delete();
                    toast(LocaleStrings.text(activity, "Không chuẩn bị được tệp âm thanh/video."));
                }
            });
            return;
        }
        // Set immediately so a second complete arriving while the file is staged is refused at the
        // check above.
        ready = bytes;
        String fileName = this.filename, fileMime = this.mime;
        worker.execute(() -> {
            File staged = null;
            try {
                staged = File.createTempFile("prirorex-save-", ".tmp", activity.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(staged)) { out.write(bytes); }
                File cached = staged;
                activity.runOnUiThread(() -> {
                    // If the controller was destroyed during staging, the gate is released and the
                    // staged file removed.
                    if (destroyed) { this.ready = null; cached.delete(); return; }
                    whenContextCurrent(context, () -> {
                        this.ready = null;
                        // Recorded before the picker starts so saveState can persist the pending
                        // save if the activity is recreated while the picker is open.
                        pendingSave = cached;
                        pendingSaveContext = context;
                        // Restores the name and mime that saveState writes out alongside
                        // pendingSave.
                        this.filename = fileName; this.mime = fileMime;
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType(fileMime)
                                .putExtra(Intent.EXTRA_TITLE, fileName);
                        try { activity.startActivityForResult(intent, SAVE); }
                        catch (Exception e) {
                            // Without a picker the pending state is dropped and the staged file
                            // removed.
                            pendingSave = null; cached.delete();
                            toast(LocaleStrings.text(activity, "Thiết bị không có trình lưu tài liệu."));
                        }
                    }, () -> {
                        this.ready = null; cached.delete();
                        toast(LocaleStrings.text(activity,
                                "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."));
                    });
                });
            } catch (Exception e) {
                if (staged != null) staged.delete();
                // ready is cleared on the UI thread, where the staging callbacks also change it.
                activity.runOnUiThread(() -> this.ready = null);
                toast(LocaleStrings.text(activity, "Không chuẩn bị được tài liệu để lưu."));
            }
        });
    }

    /**
     * Writes nothing unless a save is waiting for the picker; the keys are the ones restoreState
     * reads.
     */
    public void saveState(Bundle out) {
        if (pendingSave == null) return;
        out.putString("prirorex.save.path", pendingSave.getAbsolutePath());
        out.putString("prirorex.save.name", filename);
        out.putString("prirorex.save.mime", mime);
        out.putString("prirorex.save.context", pendingSaveContext);
    }

    public void restoreState(Bundle in) {
        if (in == null) return;
        String path = in.getString("prirorex.save.path");
        if (path == null) return;
        try {
            // getCanonicalFile can throw IOException, which leaves the controller without a
            // pending save.
            File file = new File(path).getCanonicalFile();
            File parent = activity.getCacheDir().getCanonicalFile();
            // The path comes from a Bundle, so it is accepted only if it names a regular
            // prirorex-save-*.tmp file directly inside the canonical cache directory; canonical paths
            // make "..", symlinks and other directories fail the parent check.
            if (!file.getParentFile().equals(parent) || !file.getName().startsWith("prirorex-save-")
                    || !file.getName().endsWith(".tmp") || !file.isFile()) return;
            pendingSave = file;
            pendingSaveContext = in.getString("prirorex.save.context");
            // The name is sanitized again because it comes from the Bundle.
            filename = safeName(in.getString("prirorex.save.name"));
            mime = in.getString("prirorex.save.mime", "application/octet-stream");
        } catch (IOException ignored) { }
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere. Pending state
     * is cleared first, so every result for SAVE releases the one-save gate and a repeated result
     * finds nothing to do.
     */
    public boolean onActivityResult(int request, int result, Intent intent) {
        if (request != SAVE) return false;
        File staged = pendingSave;
        String context = pendingSaveContext;
        pendingSave = null; pendingSaveContext = null;
        // A cancelled picker deletes the staged file silently; a message appears only when the
        // result was OK but the target or staged file is missing.
        if (result != Activity.RESULT_OK || intent == null || intent.getData() == null || staged == null) {
            if (staged != null) staged.delete();
            if (result == Activity.RESULT_OK) toast(LocaleStrings.text(activity,
                    "Phiên lưu tài liệu đã kết thúc. Hãy tải lại tài liệu."));
            return true;
        }
        // Context is checked on the UI thread here and again on the worker just before writing,
        // since it may change in between.
        if (context != null && !PreviewAccess.current(activity, context)) {
            staged.delete();
            toast(LocaleStrings.text(activity, "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."));
            return true;
        }
        InputStream input;
        // Opening on the UI thread means a staged file removed since staging is reported
        // immediately.
        try { input = new FileInputStream(staged); }
        catch (IOException e) {
            staged.delete();
            toast(LocaleStrings.text(activity, "Phiên lưu tài liệu đã kết thúc. Hãy tải lại tài liệu."));
            return true;
        }
        Uri target = intent.getData();
        worker.execute(() -> {
            try {
                try (InputStream in = input) {
                    if (context != null && !PreviewAccess.current(activity, context)) throw new IOException("stale");
                    // Mode wt writes and truncates, so an existing document chosen in the picker
                    // is replaced rather than partly overwritten.
                    try (OutputStream out = activity.getContentResolver().openOutputStream(target, "wt")) {
                        if (out == null) throw new IOException();
                        byte[] buffer = new byte[16384]; int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    }
                }
                toast(LocaleStrings.text(activity, "Đã lưu tài liệu."));
            } catch (Exception e) {
                toast(LocaleStrings.text(activity, "Lưu tài liệu không thành công."));
            } finally {
                // The staged file is removed after success, failure or a stale context alike.
                staged.delete();
            }
        });
        return true;
    }

    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, pipe and
     * control characters with underscores, so a/b:c.pdf becomes a_b_c.pdf. A null, blank, . or ..
     * name becomes tai-lieu, and anything longer is cut to 100 characters.
     */
    static String safeName(String value) {
        String name = value == null ? "tai-lieu" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) name = "tai-lieu";
        return name.length() > 100 ? name.substring(0, 100) : name;
    }

    /**
     * Callable from any thread; the message is dropped once the controller is destroyed.
     */
    private void toast(String message) {
        activity.runOnUiThread(() -> {
            if (!destroyed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A staged save survives when the activity is only being recreated, so restoreState can pick
     * it up; it is deleted only when the activity is finishing. shutdown lets queued tasks finish,
     * and their UI callbacks check destroyed.
     */
    public void onDestroy() {
        destroyed = true; ready = null; incoming = null;
        if (pendingSave != null && activity.isFinishing()) { pendingSave.delete(); pendingSave = null; }
        worker.shutdown(); web.removeJavascriptInterface("PrirorexFileTransfer");
    }

    /**
     * Methods called by page script through the bridge, off the UI thread; each one begins with
     * the token check.
     */
    private class Transfer {
        @JavascriptInterface
        public void setLanguage(String token, String language) {
            // Only en and vi are stored; any other value is ignored.
            if (!secret.equals(token) || destroyed) return;
            if ("en".equals(language) || "vi".equals(language)) {
                activity.getSharedPreferences("prirorex-language", Context.MODE_PRIVATE).edit().putString("language", language).apply();
            }
        }

        @JavascriptInterface
        public boolean openExternal(String token, String url, String context) {
            // Requires the token, an URL allowed by ExternalUrlPolicy, a current context and a
            // non-empty uid as the first array element. True means the open was queued; the page
            // context is still checked on the UI thread before the browser starts.
            if (destroyed || !secret.equals(token) || !ExternalUrlPolicy.allows(url)
                    || context == null || !PreviewAccess.current(activity, context)) return false;
            try { if (new JSONArray(context).optString(0, "").isEmpty()) return false; }
            catch (JSONException e) { return false; }
            activity.runOnUiThread(() -> whenContextCurrent(context, () -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception e) {
                    toast(LocaleStrings.text(activity,
                            "Không mở được liên kết học liệu. Kiểm tra ứng dụng trình duyệt trên máy."));
                }
            }, () -> toast(LocaleStrings.text(activity,
                    "Phiên hoặc phạm vi học liệu đã thay đổi. Mở lại tài liệu."))));
            return true;
        }

        @JavascriptInterface
        public String readDemoAccount(String token) {
            // Returns the stored uid, or null when none is stored or the token does not match.
            if (destroyed || !secret.equals(token)) return null;
            return activity.getSharedPreferences("prirorex-mobile-account", Context.MODE_PRIVATE)
                    .getString("uid", null);
        }

        @JavascriptInterface
        public boolean saveDemoAccount(String token, String uid) {
            // A uid of up to 128 letters, digits, underscores, dots and hyphens is accepted, and
            // an empty one too. commit writes synchronously, so the return value reports whether
            // the write succeeded.
            if (destroyed || !secret.equals(token) || uid == null || uid.length() > 128
                    || (!uid.isEmpty() && !uid.matches("[A-Za-z0-9_.-]+"))) return false;
            return activity.getSharedPreferences("prirorex-mobile-account", Context.MODE_PRIVATE).edit()
                    .putString("uid", uid).commit();
        }

        @JavascriptInterface
        public String readDemoStore(String token) {
            if (destroyed || !secret.equals(token)) return null;
            try {
                return demoStore.readEnvelope();
            } catch (IOException e) {
                // A read failure reaches the calling script as an exception rather than as null,
                // which already means the token check failed.
                throw new IllegalStateException("Could not read the durable demo store.", e);
            }
        }

        @JavascriptInterface
        public boolean writeDemoStore(String token, String value) {
            if (destroyed || !secret.equals(token)) return false;
            return demoStore.writeValue(value);
        }

        @JavascriptInterface
        public void context(String token, String value) {
            // Stores the page's latest context string, which the PreviewAccess snapshot and
            // current checks compare against.
            if (secret.equals(token) && !destroyed && value != null)
                PreviewAccess.update(activity, value);
        }

        @JavascriptInterface
        public synchronized void begin(String token, String id, String name, String type,
                                       String transferMode, String context) {
            // Replaces any transfer in progress; its remaining chunks then carry a stale id and
            // are ignored.
            if (!secret.equals(token) || destroyed) return;
            activeId = id; incoming = new ByteArrayOutputStream(); incomingName = safeName(name);
            incomingMime = type; incomingMode = transferMode; incomingContext = context;
        }

        @JavascriptInterface
        public synchronized void chunk(String token, String id, String data) {
            // Each chunk is decoded and size-checked before writing; a decode error or overflow
            // nulls the buffer, ending the transfer without completing it.
            if (!secret.equals(token) || !id.equals(activeId) || incoming == null) return;
            try {
                byte[] part = Base64.decode(data, Base64.DEFAULT);
                if (incoming.size() + part.length > MAX) {
                    incoming = null; toast(LocaleStrings.text(activity, "Tài liệu vượt giới hạn 40 MB của app."));
                    return;
                }
                incoming.write(part);
            } catch (Exception e) { incoming = null; }
        }

        @JavascriptInterface
        public synchronized void finish(String token, String id) {
            if (!secret.equals(token) || !id.equals(activeId) || incoming == null) return;
            // The buffer is released before posting, and the transfer's fields are copied because
            // a new begin may overwrite them.
            byte[] bytes = incoming.toByteArray(); incoming = null;
            String fileName = incomingName, fileMime = incomingMime, fileMode = incomingMode;
            String fileContext = incomingContext;
            // The page context is checked again on the UI thread before the bytes reach complete.
            activity.runOnUiThread(() -> whenContextCurrent(fileContext,
                    () -> complete(bytes, fileName, fileMime, fileMode, fileContext),
                    () -> toast(LocaleStrings.text(activity,
                            "Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu."))));
        }

        @JavascriptInterface
        public synchronized void fail(String token, String id) {
            if (!secret.equals(token)) return;
            // A failure reported for an older id leaves the current buffer alone but still shows
            // the message.
            if (id.equals(activeId)) incoming = null;
            toast(LocaleStrings.text(activity, "Không đọc được tài liệu. Có thể quyền truy cập đã thay đổi."));
        }
    }
}
