/*
 * Stand-in for PdfRenderer.Page (see ShadowPdfRenderer): a page's size in points and its image
 * drawn into the caller's bitmap.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return renderer.sizes.get(index)[0];
    }

    @Implementation
    protected int getHeight() {
        return renderer.sizes.get(index)[1];
    }

    /**
     * Mode and bitmap format go unchecked here, unlike Android, which throws
     * IllegalArgumentException for a bad mode or a non-ARGB_8888 bitmap.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        Canvas canvas = new Canvas(destination);
        if (clip != null) canvas.clipRect(clip);
        if (transform != null) {
            canvas.concat(transform);
            canvas.drawBitmap(renderer.images.get(index), null, new RectF(0, 0, getWidth(), getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            canvas.drawBitmap(renderer.images.get(index), null, new Rect(0, 0, destination.getWidth(), destination.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * Does nothing here, unlike Android, which frees the page.
     */
    @Implementation
    protected void close() {
    }
}
