/*
 * Shows a PDF from the app's cache one page at a time and lets the user copy it to a document they
 * pick. onCreate checks the intent's path, opens a PdfRenderer on it and builds the whole view
 * tree in code. render draws the current page into a bitmap and updates the page label and
 * buttons. Most entry points first call ensureAccess, which compares the intent's accessContext
 * with the stored value and closes the screen when they differ, and a repeating check runs it
 * again while the activity is resumed. onDestroy deletes the file only when the activity is
 * finishing.
 */
package vn.prirorex.lms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PdfPreviewActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's reply.
     */
    private static final int SAVE = 7303;
    private PdfRenderer renderer; private ParcelFileDescriptor descriptor; private ImageView image;
    /**
     * choosingDestination stops a second picker from opening while one is pending, and it is kept
     * in the instance state across recreation.
     */
    private TextView count; private Button previous, next, save; private File file; private int page; private boolean choosingDestination;
    /**
     * Holds the bitmap now on screen so that it can be recycled when replaced or when the activity
     * is destroyed.
     */
    private Bitmap bitmap; private String accessContext;
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 750 ms only while access still holds; once ensureAccess fails, the
     * activity finishes and the chain ends.
     */
    private final Runnable accessWatch = new Runnable() { @Override public void run() { if(ensureAccess()) accessHandler.postDelayed(this, 750); } };

    /**
     * Returns false after calling finish, so callers must stop their own work at once.
     */
    private boolean ensureAccess() {
        if(PreviewAccess.current(this, accessContext)) return true;
        Toast.makeText(this, LocaleStrings.text(this, "Quyền hoặc phiên đã thay đổi. Mở lại học liệu."), Toast.LENGTH_LONG).show(); finish(); return false;
    }
    /**
     * Removing before posting keeps repeated resumes from stacking several polling chains.
     */
    @Override protected void onResume() { super.onResume(); if(ensureAccess()) { accessHandler.removeCallbacks(accessWatch); accessHandler.post(accessWatch); } }
    /**
     * Stops the polling while the activity is not in the foreground.
     */
    @Override protected void onPause() { accessHandler.removeCallbacks(accessWatch); super.onPause(); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        accessContext = getIntent().getStringExtra("accessContext");
        // An early return leaves renderer, descriptor and views null, which the null checks in
        // onDestroy allow for.
        if(!ensureAccess()) return;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        try {
            String path = getIntent().getStringExtra("path"); if(path == null) throw new IOException("Missing PDF");
            // The path comes from the intent, so it is resolved canonically and accepted only as a
            // directly contained "prirorex-pdf-*.pdf" file of the cache directory; this also bounds
            // what onDestroy deletes.
            File exact = new File(path).getCanonicalFile(); if(!exact.getParentFile().equals(getCacheDir().getCanonicalFile()) || !exact.getName().startsWith("prirorex-pdf-") || !exact.getName().endsWith(".pdf")) throw new IOException("Invalid preview");
            // A PDF with no pages is rejected so that page index 0 is always valid for render; any
            // exception here shows a toast and finishes, and onDestroy closes whatever was already
            // opened.
            file = exact; descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); renderer = new PdfRenderer(descriptor); if(renderer.getPageCount() == 0) throw new IOException("Empty PDF");
            // Restoring the flag keeps Save disabled if a picker was open when the activity was
            // recreated.
            choosingDestination = state != null && state.getBoolean("choosingDestination");
            // Padding is 12 px on each side plus the system bar and cutout insets on API 30 and
            // later, or the legacy window insets before that; the insets are returned unconsumed.
            LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(12,0,12,0); root.setOnApplyWindowInsetsListener((v, insets) -> { if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(12 + system.left, system.top, 12 + system.right, system.bottom); } else v.setPadding(12 + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), 12 + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); root.setBackgroundColor(Color.rgb(246,248,252));
            LinearLayout top = new LinearLayout(this); Button close = new Button(this); close.setText(LocaleStrings.text(this, "Đóng")); close.setOnClickListener(v -> finish()); top.addView(close);
            save = new Button(this); save.setText(LocaleStrings.text(this, "Lưu PDF")); save.setEnabled(!choosingDestination); save.setOnClickListener(v -> chooseDestination()); top.addView(save); root.addView(top);
            // A height of 0 with weight 1 lets the scroll view fill the space between the top bar
            // and the page controls.
            ScrollView scroll = new ScrollView(this); image = new ImageView(this); image.setAdjustViewBounds(true); image.setContentDescription(LocaleStrings.text(this, "Nội dung trang PDF")); scroll.addView(image); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout controls = new LinearLayout(this); previous = new Button(this); previous.setText(LocaleStrings.text(this, "Trước")); previous.setOnClickListener(v -> { if(page > 0) { page--; render(); } }); controls.addView(previous);
            // A polite live region makes screen readers announce each new page label.
            count = new TextView(this); count.setGravity(Gravity.CENTER); count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); controls.addView(count, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            next = new Button(this); next.setText(LocaleStrings.text(this, "Sau")); next.setOnClickListener(v -> { if(page + 1 < renderer.getPageCount()) { page++; render(); } }); controls.addView(next); root.addView(controls);
            setContentView(root); root.requestApplyInsets();
            // Clamps a restored page to the range 0 to count - 1; for example, a saved 9 in a
            // 5-page PDF becomes 4.
            if(state != null) page = Math.max(0, Math.min(state.getInt("page", 0), renderer.getPageCount() - 1));
            render();
        } catch(Exception e) { Toast.makeText(this, LocaleStrings.text(this, "Không đọc được PDF."), Toast.LENGTH_LONG).show(); finish(); }
    }

    private void chooseDestination() {
        if(!ensureAccess()) return;
        // Disabling Save before the launch keeps a double tap from opening two pickers.
        if(choosingDestination) return; choosingDestination = true; save.setEnabled(false);
        // The suggested file name comes from the intent's name extra after
        // DownloadController.safeName.
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_TITLE, DownloadController.safeName(getIntent().getStringExtra("name"))), SAVE); }
        catch(ActivityNotFoundException e) { choosingDestination = false; save.setEnabled(true); Toast.makeText(this, LocaleStrings.text(this, "Thiết bị không có trình lưu tài liệu."), Toast.LENGTH_LONG).show(); }
    }

    private void render() {
        if(!ensureAccess()) return;
        // try-with-resources closes the page, because PdfRenderer allows only one open page at a
        // time.
        try (PdfRenderer.Page item = renderer.openPage(page)) {
            // The bitmap width is the screen width in pixels, kept between 1 and 1600.
            int target = Math.max(1, Math.min(1600, getResources().getDisplayMetrics().widthPixels));
            // The height keeps the page's aspect ratio but caps the bitmap at about 8,000,000
            // pixels; for example, width 1080 and a 612 x 792 page give min(7407, 1397) = 1397.
            Bitmap rendered = Bitmap.createBitmap(target, Math.max(1, (int) Math.min(8000000L / target, (long) target * item.getHeight() / Math.max(1, item.getWidth()))), Bitmap.Config.ARGB_8888);
            // The white fill gives pages without a background an opaque page, and a failed render
            // recycles the new bitmap before rethrowing.
            rendered.eraseColor(Color.WHITE); try { item.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); } catch(RuntimeException e) { rendered.recycle(); throw e; }
            // The new bitmap is shown before the old one is recycled, so the ImageView never draws
            // a recycled bitmap.
            image.setImageBitmap(rendered); if(bitmap != null) bitmap.recycle(); bitmap = rendered;
            count.setText(LocaleStrings.text(this, "Trang ") + (page + 1) + " / " + renderer.getPageCount());
            previous.setEnabled(page > 0); next.setEnabled(page + 1 < renderer.getPageCount());
        } catch(RuntimeException e) { Toast.makeText(this, LocaleStrings.text(this, "Không đọc được trang PDF này."), Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent destination) {
        super.onActivityResult(requestCode, resultCode, destination);
        // Other request codes are ignored; if access has changed, ensureAccess has already
        // finished the activity.
        if(requestCode != SAVE || !ensureAccess()) return;
        // Save is enabled again for any result, including a cancelled picker.
        choosingDestination = false; if(save != null) save.setEnabled(true);
        if(resultCode != Activity.RESULT_OK || destination == null || destination.getData() == null || file == null) return;
        // The file is opened on the main thread so that a failure can be reported before any
        // thread starts.
        final InputStream source; try { source = new FileInputStream(file); } catch(IOException e) { Toast.makeText(this, LocaleStrings.text(this, "Không lưu được PDF."), Toast.LENGTH_LONG).show(); return; }
        final Uri target = destination.getData(); final Context appContext = getApplicationContext();
        // The copy runs off the main thread and checks access again before writing. "wt" opens the
        // target for writing with truncation, any failure switches the message, and the toast is
        // posted on the main looper with the application context.
        new Thread(() -> { String result = LocaleStrings.text(this, "Đã lưu PDF."); try(InputStream input = source) { if(!PreviewAccess.current(appContext, accessContext)) throw new IOException("stale"); try(OutputStream output = appContext.getContentResolver().openOutputStream(target, "wt")) { if(output == null) throw new IOException(); byte[] buffer = new byte[16384]; int read; while((read = input.read(buffer)) != -1) output.write(buffer, 0, read); } } catch(Exception e) { result = LocaleStrings.text(this, "Không lưu được PDF."); } final String message = result; new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()); }, "prirorex-pdf-save").start();
    }

    /**
     * Saves the page and the picker flag so that onCreate can restore both.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("page", page); state.putBoolean("choosingDestination", choosingDestination); }

    /**
     * Clears the image before the bitmap is recycled, closes the renderer before its descriptor,
     * and deletes the file only when finishing, so recreation keeps it.
     */
    @Override protected void onDestroy() {
        accessHandler.removeCallbacks(accessWatch);
        if(image != null) image.setImageDrawable(null);
        try { if(renderer != null) renderer.close(); } catch(RuntimeException ignored) {}
        try { if(descriptor != null) descriptor.close(); } catch(IOException ignored) {}
        if(bitmap != null) bitmap.recycle(); if(file != null && isFinishing()) file.delete(); super.onDestroy();
    }
}
