package vn.prirorex.lms;

import android.content.Context;

import java.util.Map;

/**
 * The app's messages are written in Vietnamese; when the page saved "en" through the bridge's
 * setLanguage, their English text is shown instead.
 */
final class LocaleStrings {
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("Bản tester không tải tệp từ hệ thống bên ngoài.", "The tester build does not download files from outside systems."),
            Map.entry("Cập nhật học tập", "Learning updates"),
            Map.entry("Hãy hoàn tất lưu tài liệu đang mở trước.", "Finish saving the open document first."),
            Map.entry("Không chuẩn bị được tài liệu để lưu.", "Could not prepare the document for saving."),
            Map.entry("Không chuẩn bị được tệp âm thanh/video.", "Could not prepare the audio/video file."),
            Map.entry("Không lưu được PDF.", "Could not save the PDF."),
            Map.entry("Không lưu được tệp.", "Could not save the file."),
            Map.entry("Không mở được PDF.", "Could not open the PDF."),
            Map.entry("Không mở được liên kết tải.", "Could not open the download link."),
            Map.entry("Không mở được liên kết học liệu. Kiểm tra ứng dụng trình duyệt trên máy.", "Could not open the learning link. Check the browser app on this device."),
            Map.entry("Không mở được tệp âm thanh/video.", "Could not open the audio/video file."),
            Map.entry("Không phát được định dạng này hoặc tệp bị lỗi. Bạn có thể lưu tệp gốc.", "This format cannot be played or the file is damaged. You can save the original file."),
            Map.entry("Không tải được tài liệu. Kiểm tra kết nối và quyền truy cập.", "Could not download the document. Check the connection and access rights."),
            Map.entry("Không đọc được PDF.", "Could not read the PDF."),
            Map.entry("Không đọc được trang PDF này.", "Could not read this PDF page."),
            Map.entry("Không đọc được tài liệu. Có thể quyền truy cập đã thay đổi.", "Could not read the document. Access may have changed."),
            Map.entry("Lưu PDF", "Save PDF"),
            Map.entry("Lưu tài liệu không thành công.", "Saving the document failed."),
            Map.entry("Lưu tệp", "Save file"),
            Map.entry("Nội dung trang PDF", "PDF page content"),
            Map.entry("Nội dung video", "Video content"),
            Map.entry("Phiên hoặc phạm vi học liệu đã thay đổi. Mở lại tài liệu.", "The session or learning material scope changed. Open the document again."),
            Map.entry("Phiên hoặc phạm vi tài liệu đã thay đổi. Mở lại tài liệu.", "The session or document scope changed. Open the document again."),
            Map.entry("Phiên lưu tài liệu đã kết thúc. Hãy tải lại tài liệu.", "The save session has ended. Download the document again."),
            Map.entry("Phiên tải tài liệu chưa sẵn sàng. Mở lại tài liệu.", "The download session is not ready. Open the document again."),
            Map.entry("Phát", "Play"),
            Map.entry("Phát lại", "Play again"),
            Map.entry("Quyền hoặc phiên đã thay đổi. Mở lại học liệu.", "Access or session changed. Open the learning material again."),
            Map.entry("Sau", "Next"),
            Map.entry("Sẵn sàng · bấm Phát", "Ready · press Play"),
            Map.entry("Thiết bị không có trình lưu tài liệu.", "This device has no document saver."),
            Map.entry("Trang ", "Page "),
            Map.entry("Trước", "Previous"),
            Map.entry("Tua đến vị trí phát", "Seek to playback position"),
            Map.entry("Tài liệu demo chưa có trong gói.", "The demo document is not in the package yet."),
            Map.entry("Tài liệu vượt giới hạn 40 MB của app.", "The document exceeds the app's 40 MB limit."),
            Map.entry("Tạm dừng", "Pause"),
            Map.entry("Đang chuẩn bị tệp…", "Preparing the file…"),
            Map.entry("Đang phát", "Playing"),
            Map.entry("Đã lưu PDF.", "PDF saved."),
            Map.entry("Đã lưu tài liệu.", "Document saved."),
            Map.entry("Đã lưu tệp.", "File saved."),
            Map.entry("Đã phát xong", "Finished playing"),
            Map.entry("Đã tạm dừng", "Paused"),
            Map.entry("Đóng", "Close"),
            Map.entry("Đường dẫn tải không hợp lệ.", "Invalid download path."));

    private LocaleStrings() {}

    static String text(Context context, String vietnamese) {
        String language = context.getSharedPreferences("prirorex-language", Context.MODE_PRIVATE).getString("language", null);
        return "en".equals(language) ? ENGLISH.getOrDefault(vietnamese, vietnamese) : vietnamese;
    }
}
