/*
 * Stand-in for the framework's PDF renderer, which fails in its own code under Robolectric: a
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page that hands on to PDFBox for the page
 * count, the page sizes and the page drawn into the Bitmap. Registered for every run in
 * src/test/resources/robolectric.properties. Only what the app calls is covered: a page is drawn
 * over the whole bitmap, with no clip or transform.
 */
package vn.prirorex.lms.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // PDFBox reads the whole file; the descriptor stays the caller's to close.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Closes only the PDFBox document, unlike the framework, which also closes the input
     * descriptor.
     */
    @Implementation protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;
        private PDRectangle box;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer owner = Shadow.extract(renderer);
            this.document = owner.document;
            this.index = index;
            this.box = document.getPage(index).getCropBox();
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return Math.round(box.getWidth()); }
        @Implementation protected int getHeight() { return Math.round(box.getHeight()); }

        @Implementation protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            int width = destination.getWidth(), height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(java.awt.Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.scale(width / box.getWidth(), height / box.getHeight());
            try { new PDFRenderer(document).renderPageToGraphics(index, graphics); }
            catch (IOException e) { throw new IllegalStateException("Could not render page " + index, e); }
            finally { graphics.dispose(); }
            destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        /**
         * Unlike the framework, no open page is tracked, so opening another page before closing
         * this one does not throw.
         */
        @Implementation protected void close() {}
    }
}
