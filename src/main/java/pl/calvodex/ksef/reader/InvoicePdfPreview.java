/*
 * Renders one page of a PDF file into a 1200-pixel-wide bitmap on a white background, clamping the
 * page index into range and closing the descriptor, renderer and page before it returns. Document
 * pairs a file with its title and verification URI and holds the viewer's mutable state: page
 * count, current index and zoom flag. Page returns the bitmap with the index actually drawn and
 * the total page count, so a caller can correct an index it asked for.
 */
package pl.calvodex.ksef.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/** Renders a single page of an invoice PDF into a bitmap. */
final class InvoicePdfPreview {


    static final class Document {

        final File file;

        final String title;

        final URI verification;

        int pageCount;

        int index;

        boolean zoom;

        Document(File file, String title, URI verification) {

            this.file = file;

            this.title = title;

            this.verification = verification;
        }
    }


    static final class Page {

        final Bitmap bitmap;

        final int index;

        final int pageCount;

        Page(Bitmap bitmap, int index, int pageCount) {

            this.bitmap = bitmap;

            this.index = index;

            this.pageCount = pageCount;
        }
    }

    /** Opens the requested page (or clamps it) and releases all PDF handles. */
    static Page render(File file, int requestedPage) throws IOException {

        try (ParcelFileDescriptor input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(input)) {

            int pages = renderer.getPageCount();

            if (pages < 1) throw new IOException("The PDF has no pages");

            // Clamps the request into range: with 5 pages, -2 becomes 0 and 9 becomes 4.
            int index = Math.max(0, Math.min(requestedPage, pages - 1));

            try (PdfRenderer.Page source = renderer.openPage(index)) {

                int width = 1200;

                // Keeps the page's aspect ratio at a fixed width, capped at 2800: an 842 by 595
                // point page gives round(842 × 1200 / 595) = 1698.
                int height = Math.min(2800, Math.round((float) (source.getHeight() * width) / source.getWidth()));

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                // Filled first so that areas the page does not paint stay white rather than
                // transparent.
                bitmap.eraseColor(Color.WHITE);

                source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                return new Page(bitmap, index, pages);
            }
        }
    }

    private InvoicePdfPreview() {}
}
