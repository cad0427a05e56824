/*
 * Renders an invoice as a paged PDF, or writes its XML text, into a new share file, and hands such
 * a file to other apps through a send intent. pdf passes parsed document fields and JSON summary
 * values to the private PrintLayout. PrintLayout keeps a vertical cursor y on the one open
 * PdfDocument page and starts a new page whenever a block, row or reserved section would pass
 * PAGE_END. Footers are drawn only when a page is finished, so every page break and the final
 * close go through finishPage. Both file writers delete the partly written file on any failure and
 * rethrow.
 */
package pl.calvodex.ksef.reader;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class InvoiceExport {
    /**
     * Page geometry is in PDF points. Content must stop at PAGE_END (782), which leaves room for
     * the footer rule at HEIGHT - 47 (795) and the footer text baseline at HEIGHT - 33 (809).
     */
    private static final int WIDTH = 595, HEIGHT = 842, MARGIN = 42, PAGE_END = 782;
    private static final int INK = 0xFF17282E, MUTED = 0xFF475963, PAPER_RULE = 0xFFD5E0E0;

    /**
     * Lays the sections out top to bottom through one PrintLayout and returns the written file.
     * The PDF is written while the layout is still open, and the try-with-resources then closes
     * the layout before the stream. The document's string and list fields are dereferenced without
     * null checks, so they must be non-null. value may lack keys, because optString yields an
     * empty string that later shows as a dash.
     */
    static File pdf(
            Context context,
            JSONObject value,
            String grossTotal,
            InvoiceDocument document,
            URI verificationUri
    ) throws Exception {
        // The file is created before the try so that the catch block can still delete it.
        File file = InvoiceShareProvider.newFile(context, "pdf");

        try (FileOutputStream output = new FileOutputStream(file);
             PrintLayout layout = new PrintLayout(context.getString(R.string.publisher_website))) {
            String invoiceNumber = value.optString("invoiceNumber");
            // No page is open until this call, and every drawing method needs page to be non-null.
            layout.startPage();

            layout.block("Faktura " + invoiceNumber, 23, true, INK);
            layout.block("Wizualizacja dokumentu pobranego z KSeF", 10, false, MUTED);

            // Column widths in every row call add up to 511, which is WIDTH - 2 * MARGIN (595 -
            // 84), so each row spans exactly the content width.
            layout.row(new String[] { "Numer KSeF", "Data wystawienia" },
                    new int[] { 310, 201 }, true);
            layout.row(new String[] {
                    value.optString("ksefNumber"),
                    value.optString("issueDate"),
            }, new int[] { 310, 201 }, false);
            layout.space(12);

            layout.row(new String[] { "Sprzedawca", "Nabywca" }, new int[] { 256, 255 }, true);
            // The seller address joins two lines, and trim drops the dangling newline when either
            // line is empty. For example, "ul. A" with an empty second line becomes "ul. A".
            layout.row(new String[] {
                    party(document.seller, document.sellerNip,
                            (document.sellerAddress + "\n" + document.sellerAddressLine2).trim(),
                            value.optJSONObject("seller")),
                    party(document.buyer, document.buyerNip, document.buyerAddress,
                            value.optJSONObject("buyer"))
            }, new int[] { 256, 255 }, false);
            layout.space(18);

            layout.heading("Pozycje faktury");
            if (document.lines.isEmpty()) {
                layout.block("W udostępnionych danych nie ma pozycji faktury.",
                        10, false, MUTED);
            } else {
                layout.tableHeader();
                int item = 0;
                for (InvoiceDocument.Line line : document.lines) {
                    // trim keeps a missing unit from leaving a trailing space, so "2" with an
                    // empty unit prints as "2".
                    String quantity = (line.quantity + " " + line.unit).trim();
                    // The net unit price wins when present. Otherwise the gross price is labelled
                    // " brutto", and the label is dropped when the gross value is empty too. The
                    // cell can then end up empty, and row prints it as a dash.
                    String unitPrice = line.unitNet.isEmpty()
                            ? formatNumber(line.unitGross) +
                            (line.unitGross.isEmpty() ? "" : " brutto")
                            : formatNumber(line.unitNet) + " netto";
                    layout.item(
                            String.valueOf(++item),
                            line.name,
                            quantity,
                            unitPrice,
                            line.rate,
                            formatNumber(line.net),
                            formatNumber(line.gross)
                    );
                }
            }

            // This keeps the summary heading together with its two rows: when fewer than 94 points
            // remain below y, the section starts on a fresh page.
            layout.reserve(94);
            layout.space(18);
            layout.heading("Podsumowanie" +
                    (document.currency.isEmpty() ? "" : " · " + document.currency));
            layout.row(new String[] { "Wartość netto", "Podatek VAT", "Razem brutto" },
                    new int[] { 170, 170, 171 }, true);
            // grossTotal arrives already formatted from the caller, unlike the net and VAT
            // amounts, which go through formatNumber here.
            layout.row(new String[] {
                    formatNumber(value.optString("netAmount")),
                    formatNumber(value.optString("vatAmount")),
                    grossTotal,
            }, new int[] { 170, 170, 171 }, false);

            // The payment section appears only when at least one of its lines would be printed.
            if (!document.dates.isEmpty()
                    || !document.accounts.isEmpty()
                    || document.issuerPaid()
                    || document.splitPayment
                    || document.balance() != null) {
                layout.reserve(67);
                layout.space(16);
                layout.heading("Płatność");
                for (LocalDate date : document.dates) {
                    layout.block("Termin płatności · " + date, 10, false, INK);
                }
                for (String account : document.accounts) {
                    layout.block("Rachunek bankowy · " + account, 10, false, INK);
                }
                // The paid flag takes precedence, so the outstanding balance is shown only for
                // invoices the issuer has not marked as paid.
                if (document.issuerPaid()) {
                    layout.block("Wystawca oznaczył fakturę jako opłaconą.",
                            10, false, INK);
                } else if (document.balance() != null) {
                    layout.block("Pozostało do zapłaty · " +
                                    formatNumber(document.balance().toPlainString()) + " " +
                                    document.currency,
                            10, true, INK);
                }
                if (document.splitPayment) {
                    layout.block("Mechanizm podzielonej płatności", 10, false, INK);
                }
            }

            if (!document.notes.isEmpty()) {
                layout.reserve(45);
                layout.space(12);
                layout.heading("Dodatkowe informacje");
                for (String note : document.notes) {
                    layout.block(note, 10, false, INK);
                }
            }

            // The QR code is drawn straight onto the canvas at the current y, which bypasses the
            // page-breaking in block and row. reserve(164) is therefore the only guard that it
            // fits, and y is not advanced afterwards.
            if (verificationUri != null) {
                layout.reserve(164);
                layout.space(14);
                verification(layout.page.getCanvas(), layout.y,
                        verificationUri.toASCIIString(), value.optString("ksefNumber"));
            }

            // The last page has to be finished, with its footer drawn, before writeTo, because
            // PdfDocument will not write while a page is still open.
            layout.finishPage();
            layout.document.writeTo(output);
            return file;
        } catch (Exception e) {
            // The partial file is removed and the original exception propagates unchanged.
            file.delete();
            throw e;
        }
    }

    /**
     * Returns an empty string when InvoiceDocument.decimal rejects the value. Otherwise it only
     * swaps the decimal point for a comma, so "1234.50" becomes "1234,50" with no digit grouping.
     */
    private static String formatNumber(String value) {
        return InvoiceDocument.decimal(value) == null ? "" : value.replace('.', ',');
    }

    /**
     * Draws the link as a QR code with 2-point modules at the left margin, starting at top, and
     * puts a bold caption and the invoice number to its right. For a 29-module code, size is (29 +
     * 8) * 2 = 74, so the text starts at x = 42 + 74 + 13 = 129.
     */
    private static void verification(
            Canvas canvas,
            float top,
            String link,
            String ksefNumber
    ) {
        boolean[][] modules = PaymentQr.encode(link);
        int moduleSize = 2, quiet = 4;
        // size counts the quiet zone on both sides, so the caption clears the whole code area and
        // not just the dark modules.
        int size = (modules.length + quiet * 2) * moduleSize;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // QR modules drawn with a quiet zone of four modules on every side
        for (int y = 0; y < modules.length; y++) {
            for (int x = 0; x < modules[y].length; x++) {
                if (modules[y][x]) {
                    // The first index is the row (y) and the second the column (x), each shifted
                    // by the quiet zone before scaling.
                    float left = MARGIN + (x + quiet) * moduleSize;
                    float topEdge = top + (y + quiet) * moduleSize;
                    canvas.drawRect(left, topEdge,
                            left + moduleSize, topEdge + moduleSize, paint);
                }
            }
        }

        float textLeft = MARGIN + size + 13;
        paint.setAntiAlias(true);
        paint.setTextSize(12);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The caption baselines sit at fixed offsets from top, whatever the size of the QR code.
        canvas.drawText("Weryfikacja dokumentu w KSeF", textLeft, top + 33, paint);
        paint.setTextSize(10);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(ksefNumber, textLeft, top + 53, paint);
    }

    /**
     * Builds one line describing a party. Parsed values win over the JSON fallback. The NIP falls
     * back to "nip", then to an identifier whose type equals "Nip" ignoring case. For example,
     * name "ABC", NIP "1234567890" and address "ul. A" give "ABC · NIP 1234567890 · ul. A".
     * parsedName, parsedNip and address must be non-null, while value may be null.
     */
    static String party(
            String parsedName,
            String parsedNip,
            String address,
            JSONObject value
    ) {
        String name = parsedName.isEmpty()
                ? value == null ? "" : value.optString("name")
                : parsedName;
        String nip = parsedNip;
        if (nip.isEmpty() && value != null) {
            nip = value.optString("nip");
            JSONObject identifier = value.optJSONObject("identifier");
            if (nip.isEmpty() && identifier != null &&
                    "Nip".equalsIgnoreCase(identifier.optString("type"))) {
                nip = identifier.optString("value");
            }
        }

        if (name.isEmpty()) {
            name = "Nazwa niedostępna";
        }
        if (!nip.isEmpty()) {
            name += " · NIP " + nip;
        }
        if (!address.isEmpty()) {
            name += " · " + address;
        }
        return name;
    }

    /**
     * Holds the layout state: at most one open page, the cursor y measured from the page top, and
     * a running page number. Every drawing method writes to the current page's canvas, so callers
     * must have called startPage first.
     */
    private static final class PrintLayout implements AutoCloseable {
        /**
         * These item widths also add up to the 511-point content width. row compares against this
         * exact array instance to decide on right alignment.
         */
        private static final int[] ITEM_COLUMNS = { 23, 154, 57, 78, 42, 78, 79 };
        private final PdfDocument document = new PdfDocument();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String website;
        private PdfDocument.Page page;
        private int y;
        /**
         * It is incremented before each page starts, so the first page is number 1, and the footer
         * prints it.
         */
        private int pageNumber;

        PrintLayout(String website) {
            this.website = website;
        }

        /**
         * Finishing the current page first makes sure its footer is drawn and that PdfDocument
         * never holds two open pages. y then returns to the top margin.
         */
        void startPage() {
            finishPage();
            page = document.startPage(new PdfDocument.PageInfo.Builder(
                    WIDTH, HEIGHT, ++pageNumber).create());
            y = MARGIN;
        }

        /**
         * Does nothing when no page is open, so the repeated calls from startPage, pdf and close
         * cannot finish a page twice.
         */
        void finishPage() {
            if (page == null) {
                return;
            }

            Canvas canvas = page.getCanvas();
            int width = WIDTH - MARGIN * 2;
            paint.setColor(PAPER_RULE);
            canvas.drawLine(MARGIN, HEIGHT - 47, MARGIN + width, HEIGHT - 47, paint);
            paint.setColor(MUTED);
            paint.setTextSize(8);
            String footer = "KSeF Płatności · " + website;
            canvas.drawText(footer, MARGIN, HEIGHT - 33, paint);
            String pages = "Strona " + pageNumber;
            // The page label is right-aligned by subtracting its measured width from the right
            // content edge.
            canvas.drawText(pages, MARGIN + width - paint.measureText(pages),
                    HEIGHT - 33, paint);
            document.finishPage(page);
            page = null;
        }

        /**
         * Only starts a new page and never moves y. For example, with y = 700 and height 94, 794
         * is greater than 782, so a new page begins.
         */
        void reserve(int height) {
            if (y + height > PAGE_END) {
                startPage();
            }
        }

        /**
         * This may push y past PAGE_END. The next block or row then sees negative space and breaks
         * the page.
         */
        void space(int amount) {
            y += amount;
        }

        void heading(String text) {
            block(text, 14, true, INK);
        }

        /**
         * Wraps the text across the full content width and draws as many lines as fit. The rest
         * continue on new pages, and 6 points of spacing are added after the block.
         */
        void block(String text, int size, boolean bold, int color) {
            StaticLayout layout = layout(text, WIDTH - MARGIN * 2,
                    size, bold, color, false);
            for (int line = 0; line < layout.getLineCount(); ) {
                int available = PAGE_END - y;
                int next = fittingLines(layout, line, available);
                // Not even one line fits here, so drawing continues at the top of a fresh page.
                if (next == line) {
                    startPage();
                    continue;
                }
                int height = layout.getLineTop(next) -
                        layout.getLineTop(line);
                draw(layout, MARGIN, y, line, height);
                y += height;
                line = next;
            }
            y += 6;
        }

        void tableHeader() {
            row(new String[] {
                    "Lp.",
                    "Nazwa towaru lub usługi",
                    "Ilość / j.m.",
                    "Cena jedn.",
                    "VAT",
                    "Netto",
                    "Brutto",
            }, ITEM_COLUMNS, true);
        }

        /**
         * The item rows pass tableRow = true, so any row that continues onto a new page repeats
         * the column header first.
         */
        void item(String... cells) {
            row(cells, ITEM_COLUMNS, false, true);
        }

        void row(String[] cells, int[] widths, boolean header) {
            row(cells, widths, header, false);
        }

        /**
         * Lays out every cell at its width minus 12 points, which gives 6 points of padding on
         * each side. Empty cells show a dash. On each page it draws as many lines of each cell as
         * fit and advances y by the tallest slice. It repeats on new pages until every cell has
         * drawn all its lines.
         */
        private void row(
                String[] cells,
                int[] widths,
                boolean header,
                boolean tableRow
        ) {
            StaticLayout[] layouts = new StaticLayout[cells.length];
            int[] starts = new int[cells.length];
            for (int index = 0; index < cells.length; index++) {
                layouts[index] = layout(cells[index].isEmpty() ? "—" : cells[index],
                        widths[index] - 12,
                        tableRow || header ? 9 : 11,
                        header,
                        INK,
                        widths == ITEM_COLUMNS && index >= 3);
            }

            while (true) {
                int[] next = new int[starts.length];
                int height = 0;
                // 10 points are held back for the 5-point padding above and below the cell text.
                int available = PAGE_END - 10 - y;
                for (int index = 0; index < layouts.length; index++) {
                    next[index] = fittingLines(layouts[index],
                            starts[index], available);
                    height = Math.max(height,
                            layouts[index].getLineTop(next[index]) -
                                    layouts[index].getLineTop(starts[index]));
                }

                // No cell could place even one line. tableHeader itself calls row with tableRow =
                // false, so repeating the header here cannot recurse.
                if (height == 0) {
                    startPage();
                    if (tableRow) {
                        tableHeader();
                    }
                    continue;
                }

                int width = WIDTH - MARGIN * 2;
                Canvas canvas = page.getCanvas();
                if (header) {
                    // The header band is height + 10 tall, so it covers the padding as well as the
                    // text.
                    paint.setColor(0xFFEAF3F1);
                    canvas.drawRect(MARGIN, y, MARGIN + width,
                            y + height + 10, paint);
                }
                int left = MARGIN;
                boolean remaining = false;
                for (int index = 0; index < layouts.length; index++) {
                    int rowHeight = layouts[index].getLineTop(next[index]) -
                            layouts[index].getLineTop(starts[index]);
                    if (rowHeight > 0) {
                        draw(layouts[index], left + 6,
                                y + 5, starts[index], rowHeight);
                    }
                    left += widths[index];
                    starts[index] = next[index];
                    // Any cell with undrawn lines forces one more pass on the next page.
                    remaining |= starts[index] < layouts[index].getLineCount();
                }
                // The separator is drawn at the new y, which is the bottom of the padded row.
                y += height + 10;
                paint.setColor(PAPER_RULE);
                canvas.drawLine(MARGIN, y, MARGIN + width, y, paint);
                if (!remaining) {
                    break;
                }
                startPage();
                if (tableRow) {
                    tableHeader();
                }
            }
        }

        /**
         * setIncludePad(false) makes the line tops follow the font metrics without extra padding,
         * which keeps the fitting arithmetic exact. ALIGN_OPPOSITE right-aligns the text in
         * left-to-right text.
         */
        private static StaticLayout layout(
                String text,
                int width,
                int size,
                boolean strong,
                int color,
                boolean rightAligned
        ) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(color);
            textPaint.setTextSize(size);
            textPaint.setTypeface(strong
                    ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return StaticLayout.Builder
                    .obtain(text, 0, text.length(), textPaint, width)
                    .setAlignment(rightAligned
                            ? Layout.Alignment.ALIGN_OPPOSITE
                            : Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .build();
        }

        /**
         * Returns the index of the first line, counting from start, whose bottom would exceed the
         * available height. It returns start when not even one line fits. For example, with
         * 12-point lines and 30 points available, tops 12 and 24 fit but 36 does not, so the
         * result is start + 2.
         */
        private static int fittingLines(
                StaticLayout layout,
                int start,
                int availableHeight
        ) {
            int line = start;
            while (line < layout.getLineCount() &&
                    layout.getLineTop(line + 1) -
                            layout.getLineTop(start) <= availableHeight) {
                line++;
            }
            return line;
        }

        /**
         * The whole layout is drawn, but the clip rectangle and translation leave only the slice
         * that begins at fromLine visible, placed at top.
         */
        private void draw(
                StaticLayout layout,
                int left,
                int top,
                int fromLine,
                int height
        ) {
            Canvas canvas = page.getCanvas();
            canvas.save();
            canvas.clipRect(left, top,
                    left + layout.getWidth(), top + height);
            canvas.translate(left, top - layout.getLineTop(fromLine));
            layout.draw(canvas);
            canvas.restore();
        }

        /**
         * After pdf has called finishPage, the call here does nothing, and the document is then
         * released.
         */
        @Override
        public void close() {
            finishPage();
            document.close();
        }
    }

    /**
     * Writes the text as UTF-8. On failure the partial file is deleted and the exception is
     * rethrown.
     */
    static File xml(Context context, String text) throws Exception {
        File file = InvoiceShareProvider.newFile(context, "xml");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }

    static void send(
            Context context,
            File file,
            String mimeType,
            String title,
            boolean mailOnly
    ) {
        send(context, file, mimeType, title, mailOnly, "");
    }

    /**
     * Shares the file through the content URI from InvoiceShareProvider with a read grant. When
     * mailOnly is set, the choice is limited to apps that also handle mailto links.
     */
    static void send(
            Context context,
            File file,
            String mimeType,
            String title,
            boolean mailOnly,
            String body
    ) {
        Uri uri = InvoiceShareProvider.uri(context, file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!body.isEmpty()) {
            send.putExtra(Intent.EXTRA_TEXT, body);
        }
        // ClipData carries the URI so that FLAG_GRANT_READ_URI_PERMISSION also covers it for the
        // app that receives the intent.
        send.setClipData(ClipData.newRawUri("Załącznik", uri));
        if (!mailOnly) {
            context.startActivity(Intent.createChooser(send,
                    "Udostępnij dokument"));
            return;
        }

        PackageManager packages = context.getPackageManager();
        // A LinkedHashSet collapses packages with several mailto activities and keeps the
        // resolver's order.
        Set<String> mailPackages = new LinkedHashSet<>();
        for (ResolveInfo app : packages.queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)) {
            mailPackages.add(app.activityInfo.packageName);
        }
        List<Intent> mailIntents = new ArrayList<>();
        for (String packageName : mailPackages) {
            // Each copy targets one mail package and is kept only if that package also accepts
            // this ACTION_SEND with the given MIME type.
            Intent mail = new Intent(send).setPackage(packageName);
            if (mail.resolveActivity(packages) != null) {
                mailIntents.add(mail);
            }
        }
        if (mailIntents.isEmpty()) {
            // Callers must be ready for this exception when no app qualifies.
            throw new ActivityNotFoundException("No mail app");
        }
        // The first intent becomes the chooser's target, and the others are added as extra initial
        // options.
        Intent chooser = Intent.createChooser(mailIntents.remove(0), "Wyślij e-mailem");
        if (!mailIntents.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    mailIntents.toArray(new Intent[0]));
        }
        context.startActivity(chooser);
    }

}
