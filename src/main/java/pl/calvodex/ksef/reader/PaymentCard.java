/*
 * Draws a fixed 1008×1344 image: a gradient background, a white rounded card with a shifted
 * translucent shadow, a stack of centered text lines, the QR bitmap scaled into a square, a
 * caption, and the MarkArtwork drawing at the bottom. The payment flag only changes the heading
 * and the caption. Each text line goes through centered(), which lays the text into a fixed-width
 * column and cuts it with an ellipsis once it exceeds its line limit.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

final class PaymentCard {
    static Bitmap create(Context context, Bitmap qr, String vendor, String invoice, String ksefNumber, String title, boolean payment) {
        Bitmap bitmap = Bitmap.createBitmap(1008, 1344, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 1008, 1344,
                new int[] { 0xffa4ef5b, 0xffc7fae6, 0xff8adcd7 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 1008, 1344, paint);
        paint.setShader(null);
        // The shadow is drawn first and extends further down than the white card painted over it,
        // so only its lower edge shows.
        paint.setColor(0x2900766b);
        canvas.drawRoundRect(new RectF(44, 66, 964, 1309), 56, 56, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(44, 54, 964, 1290), 56, 56, paint);

        // Each y is the top of a text block; the fixed positions assume every block stays within
        // its maximum line count.
        centered(canvas, payment ? "Przelew za fakturę" : "Dane faktury", 48, AppLook.INK, true, 109, 1);
        centered(canvas, vendor, 36, AppLook.TEAL, true, 185, 2);
        centered(canvas, invoice, 35, AppLook.INK, true, 287, 2);
        centered(canvas, "Numer KSeF", 23, AppLook.MUTED, false, 383, 1);
        centered(canvas, ksefNumber, 24, AppLook.INK, false, 419, 2);
        centered(canvas, title, 40, AppLook.TEAL, true, 486, 1);

        Paint qrPaint = new Paint();
        // Filtering is turned off so the QR modules keep hard edges when scaled into the 513-pixel
        // square.
        qrPaint.setFilterBitmap(false);
        canvas.drawBitmap(qr, null, new RectF(247, 548, 760, 1061), qrPaint);
        centered(canvas, payment ? "Zeskanuj w aplikacji bankowej" : "Kod informacyjny do odczytu aparatem",
                26, AppLook.MUTED, false, 1064, 1);

        canvas.save();
        // The translation is applied before the 2× scale, so the artwork's own coordinates are
        // doubled from the origin at (290, 1158).
        canvas.translate(580 / 2f, 1158f);
        canvas.scale(2f, 2f);
        new AppLook.MarkArtwork(context).draw(canvas);
        canvas.restore();
        return bitmap;
    }

    private static void centered(Canvas canvas, String text, int size, int color, boolean bold, int y, int lines) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A width of 796 at x offset 106 leaves equal 106-pixel margins on the 1008-pixel image,
        // so centered alignment is centered on the image.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, 796)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(lines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false)
                .build();
        canvas.save();
        canvas.translate(106, y);
        layout.draw(canvas);
        canvas.restore();
    }

    private PaymentCard() { }
}
