/*
 * Supplies the app's shared look: colour constants, factories for rounded solid, gradient and
 * ripple backgrounds, two custom Drawables that paint layered gradient art, a stroked icon View
 * and a logo View. Every painter follows the same pattern: save the canvas, translate to the
 * drawing origin, scale from a fixed design grid (360x145, 360x640, 24x24 or the mark's source
 * size), draw in those grid units, then restore. Paints and Paths are fields reused and
 * reconfigured on every draw rather than allocated per frame. Mark delegates to MarkArtwork, which
 * builds a transparent wordmark bitmap once and shares it across all instances through a
 * synchronized static cache.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
final class AppLook {
    /**
     * Packed ARGB ints with full alpha, ready for Paint.setColor or solid() without conversion.
     */
    static final int PAPER = 0xffffffff;
    static final int BACKGROUND = 0xffeafafb;
    static final int PALE = 0xffe0f7ef;
    static final int MUTED = 0xff465863;
    static final int INK = 0xff0c202a;
    static final int RULE = 0xffdbe9ec;
    static final int TEAL = 0xff00766b;
    static final int LIME = 0xffc7fa65;

    private AppLook() {
    }

    /**
     * Returns a new drawable on every call, so a caller can change its colour or bounds without
     * affecting other views.
     */
    static GradientDrawable solid(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Colours are spread evenly along the top-left to bottom-right diagonal, in the order passed.
     */
    static GradientDrawable gradient(float radius, int ... colors) {
        GradientDrawable drawable =
                new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * With a null mask the ripple is masked by the content drawable itself, so it keeps the
     * content's rounded shape; the colour's low alpha byte keeps the ripple translucent.
     */
    static RippleDrawable ripple(Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(0x24008678), content, null);
    }

    /**
     * Returns a fresh instance each time so each view owns its own bounds.
     */
    static Drawable loginBackground() {
        return new LoginWaves();
    }

    /**
     * Paints in a 360-unit-wide design space; hero mode draws a rounded, clipped banner with three
     * overlaid wave shapes, otherwise a soft background with two oval glows.
     */
    static final class Waves extends Drawable {
        private final boolean hero;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * The 360x145 design rectangle, used both as the clip outline and as the base fill in hero
         * mode.
         */
        private final RectF area = new RectF(0f, 0f, 360f, 145f);

        Waves(boolean hero) {
            this.hero = hero;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Returning before save() keeps save and restore balanced when there is nothing to
            // draw.
            if (bounds.isEmpty()) return;
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            if (hero) {
                // Hero mode stretches each axis independently, so 720x290 bounds give scale 2 on
                // both axes while 720x145 gives 2 and 1, squashing the curves vertically.
                canvas.scale(bounds.width() / 360f, bounds.height() / 145f);
                path.reset();
                // The 22-unit corner radius is scaled with the canvas, so unequal axis scales turn
                // the corners elliptical.
                path.addRoundRect(area, 22f, 22f, Path.Direction.CW);
                canvas.clipPath(path);
                // Shader coordinates are in design units and follow the scaled canvas; the base
                // rectangle is painted first and each later path covers part of it.
                paint.setShader(new LinearGradient(13f, 145f, 320f, -10f, new int[] {
                        0xff064951, 0xff007784, 0xff00a99f, 0xffb7fb32
                }, new float[] { 0f, 0.52f, 0.78f, 1f }, Shader.TileMode.CLAMP));
                canvas.drawRect(area, paint);
                paint.setShader(new LinearGradient(135f, 125f, 349f, 47f,
                        0xff08c7ed, 0xff008c5d, Shader.TileMode.CLAMP));
                path.reset();
                path.moveTo(82f, 145f);
                path.cubicTo(244f, 133f, 252f, 40f, 319f, 0f);
                path.lineTo(360f, 0f);
                path.lineTo(360f, 145f);
                path.close();
                canvas.drawPath(path, paint);
                paint.setShader(new LinearGradient(225f, 15f, 356f, 69f,
                        0xa82cf2db, 0xffbdff53, Shader.TileMode.CLAMP));
                path.reset();
                path.moveTo(228f, 0f);
                path.cubicTo(211f, 64f, 264f, 48f, 320f, 73f);
                path.quadTo(349f, 87f, 360f, 100f);
                path.lineTo(360f, 0f);
                path.close();
                canvas.drawPath(path, paint);
                // The first stop's zero alpha makes this last wave fade out toward its lower-left
                // end.
                paint.setShader(new LinearGradient(80f, 138f, 281f, 44f,
                        0x0010363d, 0x7738e9fe, Shader.TileMode.CLAMP));
                path.reset();
                path.moveTo(154f, 145f);
                path.cubicTo(285f, 26f, 271f, 59f, 360f, 112f);
                path.lineTo(360f, 145f);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                // Scales uniformly by width so the ovals keep their shape; full is the bounds
                // height in design units, e.g. 1080x600 gives scale 3 and full 200, so the base
                // rectangle still fills the whole height.
                float scale = bounds.width() / 360f;
                canvas.scale(scale, scale);
                float full = bounds.height() / scale;
                paint.setShader(new LinearGradient(0f, 16f, 354f, 185f,
                        0xfff0fcfe, 0xffddf8f6, Shader.TileMode.CLAMP));
                canvas.drawRect(0f, 0f, 360f, full, paint);
                paint.setShader(new LinearGradient(244f, 0f, 343f, 153f,
                        0x6a2ccac3, 0x00b8f5ee, Shader.TileMode.CLAMP));
                canvas.drawOval(220f, -27f, 445f, 174f, paint);
                canvas.drawOval(141f, 38f, 394f, 206f, paint);
            }
            // Drops the last gradient; the next draw installs new shaders, while alpha and colour
            // filter set through the overrides stay on the paint.
            paint.setShader(null);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Paint alpha also scales the shader output, so this fades every layer together.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Hero corners are clipped away and parts of the art are translucent, so pixels
            // beneath may show through.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void getOutline(Outline outline) {
            // Only hero mode gets an outline; its radius is 15% of the height, e.g. a 145px high
            // banner gives 21.75, close to the 22-unit clip radius at scale 1.
            if (hero) outline.setRoundRect(getBounds(), getBounds().height() * 0.15f);
        }
    }

    /**
     * Stretches a 360x640 design independently on both axes to fill its bounds: a full gradient
     * base, a radial glow over the top part, then three wave shapes layered on top.
     */
    private static final class LoginWaves extends Drawable {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path wave = new Path();

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            float scaleX = bounds.width() / 360f;
            float scaleY = bounds.height() / 640f;
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(scaleX, scaleY);
            // Every colour in this base gradient has full alpha and the rectangle covers the whole
            // design space, which later layers only blend over.
            ink.setShader(new LinearGradient(42f, 0f, 266f, 600f, new int[] {
                    0xff7be5df, 0xff62ddd4, 0xffc7fbf8, 0xfff0fbfa
            }, new float[] { 0f, 0.34f, 0.52f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, 360f, 640f, ink);
            // The glow is centred at 161,167 with radius 146; its last stop has zero alpha, so
            // CLAMP makes everything beyond the radius inside the 365-unit rectangle transparent.
            ink.setShader(new RadialGradient(161f, 167f, 146f, new int[] {
                    0xfff3fffd, 0xaaedfffc, 0x0038e0de
            }, new float[] { 0f, 0.44f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, 360f, 365f, ink);
            wave.reset();
            // Top-right wave: a curve from the top edge to the right edge, closed along the
            // corner.
            wave.moveTo(222f, 0f);
            wave.cubicTo(176f, 67f, 315f, 80f, 360f, 129f);
            wave.lineTo(360f, 0f);
            wave.close();
            ink.setShader(new LinearGradient(204f, 10f, 371f, 134f,
                    0x7680ffe4, 0xffc2fc57, Shader.TileMode.CLAMP));
            canvas.drawPath(wave, ink);
            wave.reset();
            // Middle band: a double curve across the full width, closed along a straight edge at y
            // 395.
            wave.moveTo(0f, 242f);
            wave.cubicTo(76f, 222f, 178f, 285f, 254f, 298f);
            wave.cubicTo(308f, 308f, 341f, 285f, 360f, 246f);
            wave.lineTo(360f, 395f);
            wave.lineTo(0f, 395f);
            wave.close();
            ink.setShader(new LinearGradient(36f, 233f, 165f, 365f,
                    0xaa11bfb6, 0x0039e5e0, Shader.TileMode.CLAMP));
            canvas.drawPath(wave, ink);
            wave.reset();
            // Bottom wave: rises from the left edge to the right and is closed down to the bottom
            // edge at 640, covering the lower part of the screen.
            wave.moveTo(0f, 343f);
            wave.cubicTo(85f, 263f, 257f, 296f, 360f, 203f);
            wave.lineTo(360f, 640f);
            wave.lineTo(0f, 640f);
            wave.close();
            ink.setShader(new LinearGradient(190f, 245f, 204f, 476f,
                    0x4af3ffff, 0xffeefbf9, Shader.TileMode.CLAMP));
            canvas.drawPath(wave, ink);
            ink.setShader(null);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            ink.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ink.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported opaque because the base layer paints every pixel of the bounds with fully
            // opaque colours.
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Each constant is one case in Icon.onDraw; a constant without a case there would draw an
     * empty view.
     */
    enum Glyph {
        HOME, DOCUMENT, CALENDAR, BELL, MENU, WALLET, RIGHT, LEFT, COPY, FINGERPRINT,
        DELETE, PIN_GRID, SORT, RECEIVE, SEND, REFRESH, DOWN, CHECK
    }

    /**
     * Draws one Glyph as round-capped strokes on a 24x24 grid, fitted and centred inside the view.
     */
    static final class Icon extends View {
        private final Glyph type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Icon(Context context, Glyph type, int color) {
            super(context);
            this.type = type;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // Width is in grid units and scales with the canvas, so a 48px icon (scale 2) gets a
            // 3.4px stroke.
            paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The icon is decorative; any label belongs to the surrounding control.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the square grid to the shorter side and centres it, e.g. 48x32 gives scale
            // 1.333, a 32x32 drawing area and an x offset of 8.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            switch (type) {
                case HOME:
                    line(canvas, 3, 10, 12, 3, 21, 10, 21, 20, 15, 20,
                            15, 14, 9, 14, 9, 20, 3, 20, 3, 10);
                    break;
                case DOCUMENT:
                    canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                    line(canvas, 8, 8, 16, 8);
                    line(canvas, 8, 12, 16, 12);
                    line(canvas, 8, 16, 14, 16);
                    break;
                case CALENDAR:
                    canvas.drawRoundRect(3, 5, 21, 21, 2, 2, paint);
                    line(canvas, 3, 10, 21, 10);
                    line(canvas, 8, 3, 8, 7);
                    line(canvas, 16, 3, 16, 7);
                    // Draws six one-unit dashes at y 13 and 16 and x 7, 12 and 17; round caps make
                    // them read as dots.
                    for (int y = 13; y < 19; y += 3) {
                        for (int x = 7; x < 20; x += 5) {
                            line(canvas, x, y, x + 1, y);
                        }
                    }
                    break;
                case BELL:
                    path.reset();
                    path.moveTo(4, 17);
                    path.cubicTo(7, 14, 6, 11, 7, 8);
                    path.cubicTo(8, 2, 16, 2, 17, 8);
                    path.cubicTo(18, 11, 17, 14, 20, 17);
                    path.lineTo(4, 17);
                    canvas.drawPath(path, paint);
                    // A 144-degree arc starting at 18 degrees, below the bell's base line at y 17.
                    canvas.drawArc(9, 17, 15, 22, 18, 144, false, paint);
                    break;
                case MENU:
                    line(canvas, 4, 6, 20, 6);
                    line(canvas, 4, 12, 20, 12);
                    line(canvas, 4, 18, 20, 18);
                    break;
                case WALLET:
                    canvas.drawRoundRect(3, 6, 21, 19, 2, 2, paint);
                    line(canvas, 4, 7, 4, 4, 18, 4);
                    canvas.drawRoundRect(14, 10, 22, 15, 1, 1, paint);
                    // A 0.4-unit segment with round caps shows as a dot.
                    line(canvas, 16, 12.5f, 16.4f, 12.5f);
                    break;
                case RIGHT:
                    line(canvas, 9, 6, 15, 12, 9, 18);
                    break;
                case LEFT:
                    line(canvas, 15, 6, 9, 12, 15, 18);
                    break;
                case COPY:
                    canvas.drawRoundRect(8, 8, 20, 21, 2, 2, paint);
                    line(canvas, 16, 5, 5, 5, 5, 17);
                    break;
                case FINGERPRINT:
                    path.reset();
                    path.moveTo(3.2f, 9.7f);
                    path.cubicTo(4.3f, 2.8f, 12.6f, 0.8f, 17.4f, 4.5f);
                    path.cubicTo(20.5f, 6.9f, 21.3f, 10.1f, 20.7f, 14.5f);
                    path.moveTo(5.1f, 15.1f);
                    path.cubicTo(6.7f, 12.4f, 5.2f, 9.1f, 8.2f, 7.3f);
                    path.cubicTo(11.9f, 4.9f, 17.4f, 6.9f, 17.7f, 11.6f);
                    path.cubicTo(18.1f, 14.2f, 17.6f, 17.2f, 16.4f, 19.8f);
                    path.moveTo(7.7f, 18.3f);
                    path.cubicTo(9.3f, 15.9f, 8.5f, 13.6f, 9.4f, 11.7f);
                    path.cubicTo(10.3f, 9.4f, 14.3f, 9.1f, 14.7f, 12.7f);
                    path.cubicTo(15.1f, 15.8f, 13.9f, 19.4f, 12.5f, 21.8f);
                    path.moveTo(11.8f, 13.2f);
                    path.cubicTo(12.1f, 16.1f, 10.8f, 19.2f, 9.4f, 21.2f);
                    canvas.drawPath(path, paint);
                    break;
                case DELETE:
                    line(canvas, 3, 12, 8, 6, 21, 6, 21, 18, 8, 18, 3, 12);
                    line(canvas, 11, 10, 15, 14);
                    line(canvas, 15, 10, 11, 14);
                    break;
                case PIN_GRID:
                    // Dots are filled, and the style is set back to STROKE afterwards so the paint
                    // stays as the constructor configured it for the next draw.
                    paint.setStyle(Paint.Style.FILL);
                    // A 3x3 grid of small rounded squares centred at 5, 12 and 19 on each axis.
                    for (int y = 5; y <= 19; y += 7) {
                        for (int x = 5; x <= 19; x += 7) {
                            canvas.drawRoundRect(x - 1.6f, y - 1.6f, x + 1.6f, y + 1.6f, 0.6f, 0.6f, paint);
                        }
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case SORT:
                    line(canvas, 5, 6, 13, 6);
                    line(canvas, 5, 12, 11, 12);
                    line(canvas, 5, 18, 8, 18);
                    line(canvas, 17, 5, 17, 19, 14, 16);
                    line(canvas, 17, 19, 20, 16);
                    break;
                case RECEIVE:
                case SEND:
                    // Both glyphs share the tray and the vertical shaft; only the arrowhead
                    // differs, pointing down to the tray or up from it.
                    line(canvas, 4, 12, 4, 20, 20, 20, 20, 12);
                    line(canvas, 12, 3, 12, 15);
                    if (type == Glyph.RECEIVE) {
                        line(canvas, 8, 11, 12, 15, 16, 11);
                    } else {
                        line(canvas, 8, 7, 12, 3, 16, 7);
                    }
                    break;
                case REFRESH:
                    // Two arcs of the same circle leave two gaps, and each gap gets a hook that
                    // serves as an arrowhead.
                    canvas.drawArc(3, 3, 21, 21, 208, 142, false, paint);
                    canvas.drawArc(3, 3, 21, 21, 27, 145, false, paint);
                    line(canvas, 17.4f, 10.1f, 21.3f, 10.2f, 21.4f, 6.5f);
                    line(canvas, 6.5f, 14.2f, 2.8f, 13.6f, 2.2f, 17.5f);
                    break;
                case DOWN:
                    line(canvas, 6, 9, 12, 15, 18, 9);
                    break;
                case CHECK:
                    canvas.drawCircle(12, 12, 9, paint);
                    line(canvas, 8, 12, 11, 15, 16, 9);
                    break;
            }
            canvas.restore();
        }

        /**
         * Values are x,y pairs forming one open polyline; an odd count or fewer than two values
         * throws ArrayIndexOutOfBoundsException, and shapes such as HOME close by repeating their
         * first point.
         */
        private void line(Canvas canvas, float ... values) {
            path.reset();
            path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2) {
                path.lineTo(values[i], values[i + 1]);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws the logo, either in one row or stacked, scaled to fit while keeping its proportions.
     */
    static final class Mark extends View {
        private final boolean centered;
        private final MarkArtwork artwork;
        private final boolean stacked;

        /**
         * Left-aligned, single-row mark.
         */
        Mark(Context context) {
            this(context, false, false);
        }

        Mark(Context context, boolean centered, boolean stacked) {
            super(context);
            this.centered = centered;
            this.stacked = stacked;
            artwork = new MarkArtwork(context);
            setContentDescription(getResources().getString(R.string.app_name));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Source sizes match the coordinates that MarkArtwork uses: the row layout reaches x
            // 213 and y 30, the stacked one x 146 and y 149.
            float sourceWidth = stacked ? 146 : 214;
            float sourceHeight = stacked ? 150 : 40;
            // Takes the smaller axis ratio so the whole mark fits, e.g. a 428x120 row view gives
            // min(2, 3) = 2 and a drawing 428x80 in size.
            float scale = Math.min(getWidth() / sourceWidth, getHeight() / sourceHeight);
            canvas.save();
            float dx = centered ? (getWidth() - sourceWidth * scale) / 2f : 0f;
            // Vertical slack is always split evenly (20px top and bottom in that example);
            // horizontal slack is split only when centered, otherwise the mark sits at the left
            // edge.
            float dy = (getHeight() - sourceHeight * scale) / 2f;
            canvas.translate(dx, dy);
            canvas.scale(scale, scale);
            if (stacked) artwork.drawStacked(canvas);
            else artwork.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Holds the paints and paths for the logo and draws it in two layouts: an emblem painted as
     * vector paths, plus two regions cropped out of the shared wordmark bitmap.
     */
    static final class MarkArtwork {
        /**
         * Set by the first wordmark() call and then shared by every instance for the life of the
         * process.
         */
        private static Bitmap transparentWordmark;
        private final Bitmap wordmark;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint symbolInk = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path emblem = new Path();
        private final RectF target = new RectF();
        /**
         * Both crops are pixel rectangles in the wordmark bitmap; drawBitmap scales each one into
         * the target rectangle given in mark units.
         */
        private final Rect ksefCrop = new Rect(5, 4, 490, 153);
        private final Rect paymentCrop = new Rect(5, 160, 493, 249);

        MarkArtwork(Context context) {
            wordmark = wordmark(context);
        }

        // Turns the light background of the wordmark image into transparency, once per process.
        private static synchronized Bitmap wordmark(Context context) {
            // Being synchronized, concurrent first calls build the bitmap only once.
            if (transparentWordmark != null) return transparentWordmark;
            Bitmap opaque = BitmapFactory.decodeResource(context.getResources(), R.drawable.ksef_wordmark);
            int width = opaque.getWidth();
            int height = opaque.getHeight();
            int[] pixels = new int[width * height];
            opaque.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // The smallest channel is treated as white mixed into the colour, so alpha is 255
                // minus it; e.g. pixel 40,120,60 gives alpha 215, while pure white gives alpha 0.
                int minimum = Math.min(red, Math.min(green, blue));
                int alpha = 255 - minimum;
                // Near-white pixels become fully transparent, which also avoids dividing by zero
                // or a tiny alpha below.
                if (alpha < 20) {
                    pixels[i] = 0;
                    continue;
                }
                // Removes the white and rescales the rest by alpha; channel minus minimum never
                // exceeds alpha, so results stay within 0..255, e.g. 40,120,60 becomes 0,94,23.
                red = (red - minimum) * 255 / alpha;
                green = (green - minimum) * 255 / alpha;
                blue = (blue - minimum) * 255 / alpha;
                // Scaling by the source alpha keeps any transparency the decoded image already
                // had.
                pixels[i] = Color.argb(Color.alpha(pixel) * alpha / 255, red, green, blue);
            }
            transparentWordmark = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return transparentWordmark;
        }

        /**
         * Row layout in 214x40 units: emblem on the left, then the two wordmark crops side by
         * side.
         */
        void draw(Canvas canvas) {
            symbol(canvas, 0, 5, 32, 29);
            text(canvas, ksefCrop, 39, 10, 106, 30);
            text(canvas, paymentCrop, 110, 11, 213, 30);
        }

        /**
         * Stacked layout in 146x150 units: emblem centred on top, with the two crops on separate
         * lines below it.
         */
        void drawStacked(Canvas canvas) {
            symbol(canvas, 37, 1, 72, 65);
            text(canvas, ksefCrop, 17, 81, 129, 115);
            text(canvas, paymentCrop, 0, 122, 146, 149);
        }

        /**
         * Reuses the target rectangle field instead of allocating one per draw.
         */
        private void text(Canvas canvas, Rect crop, float left, float top, float right, float bottom) {
            target.set(left, top, right, bottom);
            canvas.drawBitmap(wordmark, crop, target, paint);
        }

        /**
         * The emblem is defined on a 64x56 grid and scaled into the requested box, e.g. 32x29
         * gives scale 0.5 by about 0.518.
         */
        private void symbol(Canvas canvas, float left, float top, float width, float height) {
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(width / 64f, height / 56f);
            // Style and colour are reset first because the previous call leaves this paint in
            // white stroke mode.
            symbolInk.setStyle(Paint.Style.FILL);
            symbolInk.setColor(0xff079532);
            emblem.reset();
            emblem.moveTo(2, 45);
            emblem.lineTo(2, 20);
            emblem.quadTo(2, 10, 12, 7);
            emblem.lineTo(48, 1);
            emblem.quadTo(56, 1, 57, 8);
            emblem.lineTo(15, 15);
            emblem.quadTo(5, 17, 5, 27);
            emblem.lineTo(5, 48);
            emblem.close();
            // Back shape in a flat colour, then a gradient card drawn over it, then a white check
            // mark on top.
            canvas.drawPath(emblem, symbolInk);
            symbolInk.setShader(new LinearGradient(14, 14, 60, 53,
                    0xff0fcd16, 0xff034934, Shader.TileMode.CLAMP));
            emblem.reset();
            emblem.moveTo(8, 28);
            emblem.quadTo(8, 20, 16, 18);
            emblem.lineTo(52, 12);
            emblem.quadTo(64, 10, 64, 21);
            emblem.lineTo(64, 46);
            emblem.quadTo(64, 56, 54, 56);
            emblem.lineTo(18, 56);
            emblem.quadTo(8, 56, 8, 46);
            emblem.close();
            canvas.drawPath(emblem, symbolInk);
            // The shader must be cleared before the white stroke, otherwise the gradient would
            // paint the check instead of the colour.
            symbolInk.setShader(null);
            symbolInk.setColor(Color.WHITE);
            symbolInk.setStyle(Paint.Style.STROKE);
            symbolInk.setStrokeWidth(5.5f);
            symbolInk.setStrokeCap(Paint.Cap.ROUND);
            symbolInk.setStrokeJoin(Paint.Join.ROUND);
            emblem.reset();
            emblem.moveTo(26, 36);
            emblem.lineTo(33, 43);
            emblem.lineTo(49, 26);
            canvas.drawPath(emblem, symbolInk);
            canvas.restore();
        }
    }
}
