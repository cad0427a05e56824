/*
 * Stand-in for PdfRenderer, whose PDF engine Robolectric lacks. It reads the PDFs that
 * ShadowPdfDocument writes, one image a page, and draws a page's image into the caller's bitmap.
 * Registered in robolectric.properties with ShadowPdfRendererPage.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Decodes every page image once, in the constructor; close neither closes the descriptor nor stops
 * later calls, where PdfRenderer closes the descriptor it owns and then refuses calls.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]");
    private static final Pattern IMAGE = Pattern.compile("/Width (\\d+) /Height (\\d+) [^>]*/Length (\\d+) >> stream\n");
    final List<int[]> sizes = new ArrayList<>();
    final List<Bitmap> images = new ArrayList<>();
    @RealObject private PdfRenderer self;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher page = PAGE.matcher(text);
        while (page.find()) sizes.add(new int[] {Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
        Matcher image = IMAGE.matcher(text);
        while (image.find()) {
            int width = Integer.parseInt(image.group(1)), height = Integer.parseInt(image.group(2));
            byte[] rgb = new byte[width * height * 3];
            Inflater inflater = new Inflater();
            inflater.setInput(bytes, image.end(), Integer.parseInt(image.group(3)));
            try {
                for (int done = 0; done < rgb.length && !inflater.finished(); ) done += inflater.inflate(rgb, done, rgb.length - done);
            } catch (java.util.zip.DataFormatException e) {
                throw new IOException("file not in PDF format or corrupted");
            } finally {
                inflater.end();
            }
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
            }
            images.add(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        }
        if (images.size() != sizes.size()) throw new IOException("unsupported PDF");
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    /**
     * Opening a page while another is open is allowed here; PdfRenderer throws
     * IllegalStateException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, self),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }
}
