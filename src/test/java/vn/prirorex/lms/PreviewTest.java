/*
 * Checks the preview path end to end. A file is streamed through Portal in preview mode, and the
 * two scripts the flow waits on are each answered "true". The activity MainActivity then starts is
 * checked by class and built from that intent. PDF tests page through a two-page document, confirm
 * the first page draws, and save a copy. They also cover unreadable bytes and a change of context.
 * Media tests play, seek and save audio, and refuse a path placed outside the media cache.
 */
package vn.prirorex.lms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /** Streams a preview as the page does and returns the preview activity the app started. */
    private static <T extends Activity> T preview(Portal portal, Class<T> type, String mime, byte[] bytes, Consumer<Intent> host) {
        // Sends the bytes as file "bai-giang" with the given type in "preview" mode.
        portal.send("bai-giang", mime, "preview", bytes);
        portal.answer("true");
        // Two scripts wait for a reply before the preview activity is started, and each gets
        // "true".
        portal.answer("true");
        Intent intent = shadowOf(portal.activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Runs before the activity is built, so a test can prepare for the path the intent
        // carries.
        host.accept(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicks the labelled button, answers the activity it starts for a result with RESULT_OK and a
     * file in the files directory, then waits for the toast. It returns the written bytes. A
     * missing label fails with a NullPointerException.
     */
    private static byte[] saveCopy(Activity activity, String label, String toast) throws Exception {
        ((Button) Portal.find(activity.getWindow().getDecorView(), label)).performClick();
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        File target = new File(activity.getFilesDir(), "copy");
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The copy may finish off the main thread, so this polls until the expected toast text
        // appears.
        Portal.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return Files.readAllBytes(target.toPath());
    }

    /**
     * Only the first page is inked: a 400 by 600 rectangle at (100, 100) filled in the default
     * black, leaving the second page blank.
     */
    private static byte[] twoPagePdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage first = new PDPage();
            document.addPage(first);
            document.addPage(new PDPage());
            try (PDPageContentStream ink = new PDPageContentStream(document, first)) {
                ink.addRect(100, 100, 400, 600);
                ink.fill();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    @Test public void aPdfPreviewPagesDrawsAndSaves() throws Exception {
        Portal portal = Portal.start();
        byte[] pdf = twoPagePdf();
        Activity viewer = preview(portal, PdfPreviewActivity.class, "application/pdf", pdf, intent -> {});
        View root = viewer.getWindow().getDecorView();
        // The page counter starts at the first of two pages.
        TextView count = Portal.find(root, "Trang 1 / 2");
        Bitmap shown = ((BitmapDrawable) ReflectionHelpers.<ImageView>getField(viewer, "image").getDrawable()).getBitmap();
        int dark = 0;
        // Samples every eighth pixel in both directions and counts those with red below 64; more
        // than 10 shows the rectangle was drawn rather than a white page.
        for (int y = 0; y < shown.getHeight(); y += 8)
            for (int x = 0; x < shown.getWidth(); x += 8)
                if (Color.red(shown.getPixel(x, y)) < 64) dark++;
        assertTrue("dark pixels: " + dark, dark > 10);
        ((Button) Portal.find(root, "Sau")).performClick();
        // The same counter view is updated in place after moving forward.
        assertEquals("Trang 2 / 2", count.getText().toString());
        // The saved copy must equal the streamed PDF byte for byte.
        assertArrayEquals(pdf, saveCopy(viewer, "Lưu PDF", "Đã lưu PDF."));
    }

    @Test public void aPdfThatCannotBeReadOrIsNoLongerCurrentCloses() throws Exception {
        Portal portal = Portal.start();
        Activity broken = preview(portal, PdfPreviewActivity.class, "application/pdf", "not a pdf".getBytes(), intent -> {});
        // Bytes that fail to parse give this toast and finish the viewer at once.
        assertEquals("Không đọc được PDF.", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
        Activity viewer = preview(portal, PdfPreviewActivity.class, "application/pdf", twoPagePdf(), intent -> {});
        // Publishing a context with a different first entry while a viewer is open.
        portal.call("context", portal.token, "[\"student-2\",\"\",1,1]");
        // Advances the paused main looper by one second so delayed work runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(viewer.isFinishing());
    }

    @Test public void audioPlaysSeeksAndSaves() throws Exception {
        Portal portal = Portal.start();
        // Arbitrary five bytes; only their round trip through the save is checked.
        byte[] audio = {73, 68, 51, 4, 0};
        MediaPreviewActivity player = preview(portal, MediaPreviewActivity.class, "audio/mpeg", audio, intent ->
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("path")), new ShadowMediaPlayer.MediaInfo(60_000, 0)));
        // Lets the player's preparation finish before the toggle is pressed.
        Portal.idle();
        View root = player.getWindow().getDecorView();
        Button toggle = Portal.find(root, "Phát");
        toggle.performClick();
        assertEquals("Tạm dừng", toggle.getText().toString());
        MediaPlayer media = ReflectionHelpers.getField(player, "player");
        assertTrue(media.isPlaying());
        SeekBar seek = ReflectionHelpers.getField(player, "seek");
        // Calls the listener directly as a user drag to 30 000 ms, since the shadow does not
        // simulate touch.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30_000, true);
        Portal.idle();
        assertTrue(media.getCurrentPosition() >= 30_000);
        assertArrayEquals(audio, saveCopy(player, "Lưu tệp", "Đã lưu tệp."));
    }

    @Test public void aMediaPathOutsideTheCacheIsRefused() throws Exception {
        Portal portal = Portal.start();
        // A file named like a media file but placed in the files directory, handed to the activity
        // in a hand-built intent.
        File outside = new File(portal.activity.getFilesDir(), "prirorex-media-1.bin");
        Files.write(outside.toPath(), new byte[] {1});
        Intent intent = new Intent(portal.activity, MediaPreviewActivity.class)
                .putExtra("path", outside.getAbsolutePath())
                .putExtra("mime", "audio/mpeg").putExtra("accessContext", Portal.CONTEXT);
        Activity player = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        assertEquals("Không mở được tệp âm thanh/video.", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
