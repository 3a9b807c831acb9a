/*
 * Plays one cached audio or video file with play/pause, a seek bar and an export to a user-chosen
 * document, and builds its whole UI in code. onCreate validates the intent's path and mime and
 * builds the views. It then prepares a MediaPlayer at once for audio, or when the video
 * SurfaceView's surface is first created. The ticker, the seek listener, pause and the player
 * callbacks share the position, prepared, seeking and failed fields. Most entry points first
 * recheck ensureAccess, so the screen closes when that check fails. Export copies on a background
 * thread, and the cached file is deleted when the activity finishes.
 */
package vn.prirorex.lms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class MediaPreviewActivity extends Activity {
    /**
     * Request code that onActivityResult matches to tell the create-document result apart from any
     * other result.
     */
    private static final int SAVE = 7304;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms on the main looper, so it also acts as a periodic access check:
     * once ensureAccess fails, it returns before reposting and the loop stops. While a seek is
     * pending it leaves position alone, so the bar does not jump back before the seek completes.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            if (!ensureAccess()) return;
            if (prepared && player != null && !seeking) {
                try {
                    position = player.getCurrentPosition();
                    seek.setProgress(position);
                    time.setText(clock(position) + " / " + clock(player.getDuration()));
                } catch (IllegalStateException ignored) {}
            }
            handler.postDelayed(this, 500);
        }
    };
    private String accessContext;
    private File file;
    private String mime;
    /**
     * Last known playback position in milliseconds. It is restored from saved state, used as the
     * resume target in onPrepared, and updated by the ticker, user seeks, seek completion and
     * pause.
     */
    private int position;
    private boolean prepared;
    /**
     * Set by playbackError; it stops a recreated video surface from preparing a new player after
     * an error.
     */
    private boolean failed;
    /**
     * True from a seekTo call until the seek-complete callback, so the ticker and pause do not
     * overwrite position with the player's not-yet-updated position.
     */
    private boolean seeking;
    /**
     * True while the create-document picker is open. It is saved across recreation so the save
     * button stays disabled until onActivityResult clears it.
     */
    private boolean choosingDestination;
    private MediaPlayer player;
    private SurfaceView videoSurface;
    private TextView status;
    private TextView time;
    private SeekBar seek;
    private Button toggle;
    private Button save;

    /**
     * Formats milliseconds as minutes:seconds with ROOT-locale digits. For example, 125000 gives
     * 125 s and then "2:05". Negative input clamps to "0:00", and minutes do not wrap at 60, so
     * 3725000 gives "62:05".
     */
    private String clock(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private Button button(String label, LinearLayout parent) {
        Button result = new Button(this);
        result.setText(label);
        // A 48 dp minimum height, converted to pixels with the screen density.
        result.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        parent.addView(result, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return result;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        accessContext = getIntent().getStringExtra("accessContext");
        // On failure ensureAccess has already called finish, so returning here leaves the UI
        // unbuilt and no player created.
        if (!ensureAccess()) return;
        try {
            String path = getIntent().getStringExtra("path");
            if (path == null) throw new IOException();
            // Only preview files placed directly in the cache directory are accepted.
            File candidate = new File(path).getCanonicalFile();
            // Any rule that fails throws into the catch at the end of onCreate, which shows a
            // toast and finishes. The comparison uses canonical paths on both sides, so ".." parts
            // or links are resolved before the parent is checked.
            if (!candidate.getParentFile().equals(getCacheDir().getCanonicalFile())
                    || !candidate.getName().startsWith("prirorex-media-")
                    || !candidate.getName().endsWith(".bin")
                    || !candidate.isFile()) throw new IOException();
            file = candidate;
            mime = getIntent().getStringExtra("mime");
            if (mime == null || !(mime.startsWith("audio/") || mime.startsWith("video/"))) throw new IOException();
            // A recreated activity resumes from the saved position and picker state; a fresh start
            // begins at 0.
            position = saved == null ? 0 : saved.getInt("position", 0);
            choosingDestination = saved != null && saved.getBoolean("choosingDestination");
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.rgb(245, 247, 250));
            // Pads the root by the system bar and display cutout insets so content sits clear of
            // them. API 30 and later use the typed Insets API; older releases use the
            // system-window inset getters.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                } else {
                    view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
                return insets;
            });
            ScrollView scroll = new ScrollView(this);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            content.setPadding(pad, pad, pad, pad);
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            button(LocaleStrings.text(this, "Đóng"), content).setOnClickListener(view -> finish());
            TextView title = new TextView(this);
            title.setText(getIntent().getStringExtra("name"));
            title.setTextSize(20);
            title.setTextColor(Color.rgb(30, 58, 95));
            content.addView(title);
            status = new TextView(this);
            status.setText(LocaleStrings.text(this, "Đang chuẩn bị tệp…"));
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(status);

            // For video, preparation waits for surfaceCreated, because the player needs a display
            // holder to render into.
            if (mime.startsWith("video/")) {
                videoSurface = new SurfaceView(this);
                videoSurface.setContentDescription(LocaleStrings.text(this, "Nội dung video"));
                content.addView(videoSurface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (200 * getResources().getDisplayMetrics().density)));
                videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                    // The first surface creation prepares the player with this holder. Later
                    // recreations, after surfaceDestroyed, only reattach the display, and after a
                    // failure nothing is prepared again.
                    public void surfaceCreated(SurfaceHolder holder) {
                        if (player == null && !failed) prepare(holder);
                        else if (player != null) player.setDisplay(holder);
                    }
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                    // Pauses and detaches the display before the surface is gone, so the player is
                    // left without a dead surface attached.
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        pause();
                        if (player != null) player.setDisplay(null);
                    }
                });
            }
            time = new TextView(this);
            time.setText("0:00");
            content.addView(time);
            seek = new SeekBar(this);
            seek.setContentDescription(LocaleStrings.text(this, "Tua đến vị trí phát"));
            // Stays disabled until onPrepared knows the duration to use as the maximum.
            seek.setEnabled(false);
            content.addView(seek);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act. The ticker's setProgress arrives with user false, so it
                // does not start a seek loop. seeking stays true until the seek-complete listener
                // clears it.
                public void onProgressChanged(SeekBar bar, int value, boolean user) {
                    if (user && prepared && player != null) {
                        position = value;
                        seeking = true;
                        player.seekTo(value, MediaPlayer.SEEK_CLOSEST);
                    }
                }
                public void onStartTrackingTouch(SeekBar bar) {}
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            toggle = button(LocaleStrings.text(this, "Phát"), content);
            toggle.setEnabled(false);
            // The button is enabled only in onPrepared, after player is set. Any exception from
            // isPlaying or start is treated as a playback failure.
            toggle.setOnClickListener(view -> {
                try {
                    if (player.isPlaying()) pause();
                    else {
                        player.start();
                        toggle.setText(LocaleStrings.text(this, "Tạm dừng"));
                        status.setText(LocaleStrings.text(this, "Đang phát"));
                    }
                } catch (Exception ignored) { playbackError(); }
            });
            save = button(LocaleStrings.text(this, "Lưu tệp"), content);
            // Stays disabled when the activity was recreated while the picker was still open.
            save.setEnabled(!choosingDestination);
            save.setOnClickListener(view -> chooseDestination());
            setContentView(root);
            root.requestApplyInsets();
            // Audio needs no surface, so it is prepared right away.
            if (mime.startsWith("audio/")) prepare(null);
            handler.post(ticker);
        } catch (Exception ignored) {
            Toast.makeText(this, LocaleStrings.text(this, "Không mở được tệp âm thanh/video."), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Creates the player, wires its callbacks and prepares asynchronously. It is called from
     * onCreate or surfaceCreated, both on the main thread, so MediaPlayer delivers the callbacks
     * on the main looper, where they may touch views.
     */
    private void prepare(SurfaceHolder holder) {
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            if (holder != null) player.setDisplay(holder);
            player.setOnVideoSizeChangedListener((mediaPlayer, videoWidth, videoHeight) ->
                    fitVideo(videoWidth, videoHeight));
            player.setOnSeekCompleteListener(mediaPlayer -> {
                seeking = false;
                position = mediaPlayer.getCurrentPosition();
            });
            player.setOnPreparedListener(mediaPlayer -> {
                prepared = true;
                // getDuration can be negative when the length is unknown, so the maximum is
                // clamped to 0.
                seek.setMax(Math.max(0, mediaPlayer.getDuration()));
                seek.setEnabled(true);
                toggle.setEnabled(true);
                // seeking is raised before the seek so the ticker keeps the restored position. The
                // target is clamped to the duration: a saved 90000 in a 60000 ms file seeks to
                // 60000.
                seeking = true;
                mediaPlayer.seekTo(Math.min(position, Math.max(0, mediaPlayer.getDuration())), MediaPlayer.SEEK_CLOSEST);
                fitVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                status.setText(LocaleStrings.text(this, "Sẵn sàng · bấm Phát"));
            });
            player.setOnCompletionListener(mediaPlayer -> {
                toggle.setText(LocaleStrings.text(this, "Phát lại"));
                status.setText(LocaleStrings.text(this, "Đã phát xong"));
            });
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mediaPlayer, what, extra) -> { playbackError(); return true; });
            player.prepareAsync();
        } catch (Exception ignored) { playbackError(); }
    }

    /**
     * Scales the surface to the video's aspect ratio inside the content width and a 200 dp height,
     * after a post so the parent has been laid out. Example: 1920×1080 with 1000 px available and
     * density 2 (400 px high): scale = min(0.521, 0.370) = 0.370, giving about 711×400.
     */
    private void fitVideo(int videoWidth, int videoHeight) {
        if (videoSurface == null || videoWidth <= 0 || videoHeight <= 0) return;
        videoSurface.post(() -> {
            // The activity may have closed before this posted task runs.
            if (isFinishing() || isDestroyed()) return;
            View parent = (View) videoSurface.getParent();
            int available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // An unmeasured parent leaves the current surface size in place.
            if (available <= 0) return;
            int maximumHeight = (int) (200 * getResources().getDisplayMetrics().density);
            double scale = Math.min(available / (double) videoWidth, maximumHeight / (double) videoHeight);
            LinearLayout.LayoutParams surfaceLayout = new LinearLayout.LayoutParams(
                    Math.max(1, (int) Math.round(videoWidth * scale)),
                    Math.max(1, (int) Math.round(videoHeight * scale)));
            surfaceLayout.gravity = Gravity.CENTER_HORIZONTAL;
            videoSurface.setLayoutParams(surfaceLayout);
        });
    }

    /**
     * The save button is left enabled so the original file can still be exported after a playback
     * failure.
     */
    private void playbackError() {
        failed = true;
        prepared = false;
        if (toggle != null) toggle.setEnabled(false);
        if (seek != null) seek.setEnabled(false);
        if (status != null) status.setText(LocaleStrings.text(this,
                "Không phát được định dạng này hoặc tệp bị lỗi. Bạn có thể lưu tệp gốc."));
    }

    /**
     * Does nothing until the player is prepared. The player's position is stored unless a seek is
     * pending, in which case the seek target already held in position is kept. The button and
     * status reset even when the player was not playing.
     */
    private void pause() {
        if (!prepared || player == null) return;
        try {
            if (!seeking) position = player.getCurrentPosition();
            if (player.isPlaying()) player.pause();
            toggle.setText(LocaleStrings.text(this, "Phát"));
            status.setText(LocaleStrings.text(this, "Đã tạm dừng"));
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Asks PreviewAccess.current about accessContext. On a false answer it shows a toast, finishes
     * and returns false, so every caller stops.
     */
    private boolean ensureAccess() {
        if (PreviewAccess.current(this, accessContext)) return true;
        Toast.makeText(this, LocaleStrings.text(this, "Quyền hoặc phiên đã thay đổi. Mở lại học liệu."),
                Toast.LENGTH_LONG).show();
        finish();
        return false;
    }

    /**
     * Pauses, then opens the create-document picker with the file's mime and display name as the
     * suggested title.
     */
    private void chooseDestination() {
        if (!ensureAccess()) return;
        pause();
        try {
            Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, getIntent().getStringExtra("name"));
            // The flag and button are set before launch and undone in the catch if no activity
            // handles the intent.
            choosingDestination = true;
            save.setEnabled(false);
            startActivityForResult(export, SAVE);
        } catch (Exception ignored) {
            choosingDestination = false;
            save.setEnabled(true);
            Toast.makeText(this, LocaleStrings.text(this, "Thiết bị không có trình lưu tài liệu."), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored. A failed access check returns before save
        // is re-enabled, because the activity is already finishing.
        if (requestCode != SAVE || !ensureAccess()) return;
        choosingDestination = false;
        save.setEnabled(true);
        // A cancelled picker only re-enables save.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        InputStream input;
        try {
            // The source is opened on the main thread before the worker starts, so a file that
            // cannot be opened is reported at once.
            input = new FileInputStream(file);
        } catch (IOException error) {
            Toast.makeText(this, LocaleStrings.text(this, "Không lưu được tệp."), Toast.LENGTH_LONG).show();
            return;
        }
        Uri destination = data.getData();
        Context application = getApplicationContext();
        new Thread(() -> {
            String message;
            try (InputStream source = input) {
                // Access is checked again on the worker just before writing; a false answer
                // becomes the failed-save message.
                if (!PreviewAccess.current(application, accessContext)) throw new IOException("stale");
                // "wt" opens the document for writing with truncation, so a longer existing
                // document keeps no trailing bytes.
                try (OutputStream target = application.getContentResolver().openOutputStream(destination, "wt")) {
                    if (target == null) throw new IOException();
                    byte[] buffer = new byte[16384];
                    // Copies in 16 KiB chunks until read returns -1.
                    for (int read; (read = source.read(buffer)) != -1;) target.write(buffer, 0, read);
                }
                message = LocaleStrings.text(MediaPreviewActivity.this, "Đã lưu tệp.");
            } catch (Exception ignored) {
                message = LocaleStrings.text(MediaPreviewActivity.this, "Không lưu được tệp.");
            }
            String result = message;
            // The worker thread has no looper, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(application, result, Toast.LENGTH_LONG).show());
        }, "prirorex-media-save").start();
    }

    @Override protected void onResume() { super.onResume(); ensureAccess(); }
    @Override protected void onPause() {
        pause();
        super.onPause();
    }

    /**
     * Pauses first so position holds the current playback point when it is saved.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        pause();
        state.putInt("position", position);
        state.putBoolean("choosingDestination", choosingDestination);
        super.onSaveInstanceState(state);
    }

    /**
     * The cached file is deleted only when the activity is finishing, so a recreation for a
     * configuration change can reopen the same path.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
        if (file != null && isFinishing()) file.delete();
        super.onDestroy();
    }
}
