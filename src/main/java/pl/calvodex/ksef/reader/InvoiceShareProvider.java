/*
 * Hands out invoice exports (PDF, XML, PNG or text) to other apps through content URIs backed by a
 * cache subdirectory. newFile prepares a randomly named file for the caller to write, uri turns
 * that file into a content URI, and the provider callbacks map the URI back to the file through
 * resolve. Every lookup demands a single path segment matching FILE_NAME and a file younger than
 * LIFETIME_MS. clean deletes matching files past that age each time a new file is made, and all
 * write operations throw.
 */
package pl.calvodex.ksef.reader;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class InvoiceShareProvider extends ContentProvider {
    /**
     * Only names made by newFile match: the prefix, a 36-character UUID and one of four
     * extensions. The pattern also stops clean from deleting any other files in the directory.
     */
    private static final String FILE_NAME = "ksef-[a-f0-9-]{36}\\.(pdf|xml|png|txt)";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long LIFETIME_MS = 24L * 60 * 60 * 1000;

    static File newFile(Context context, String extension) throws IOException {
        File dir = directory(context);
        // The second isDirectory check covers mkdirs failing because the directory appeared
        // concurrently.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Share directory unavailable");
        }
        // Expired files are swept only here, so the directory is pruned only when a new share is
        // created.
        clean(context);
        return new File(dir, "ksef-" + UUID.randomUUID() + "." + extension);
    }

    static void clean(Context context) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        for (File file : files)
            if (file.getName().matches(FILE_NAME) && expired(file)) file.delete();
    }

    static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".files").appendPath(file.getName()).build();
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "invoice-share");
    }

    private static boolean expired(File file) {
        return System.currentTimeMillis() - file.lastModified() > LIFETIME_MS;
    }

    private File resolve(Uri uri) {
        // A single segment holding a pattern-matched name cannot contain a separator, so only
        // files directly inside the share directory are reachable.
        if (uri.getPathSegments().size() != 1) return null;
        String segment = uri.getLastPathSegment();
        if (segment == null || !segment.matches(FILE_NAME)) return null;
        File file = new File(directory(getContext()), segment);
        // Expired files count as absent even before clean has deleted them.
        return file.isFile() && !expired(file) ? file : null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = resolve(uri);
        // Any mode other than exactly "r", such as "w" or "rw", is refused in the same way as an
        // unknown file.
        if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        File file = resolve(uri);
        if (file == null) return null;
        // Anything not ending in .pdf, .txt or .xml falls through to PNG, the only other extension
        // the pattern allows.
        return file.getName().endsWith(".pdf") ? "application/pdf"
                : file.getName().endsWith(".txt") ? "text/plain"
                : file.getName().endsWith(".xml") ? "application/xml" : "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sort) {
        // Without a projection both columns are returned; requested columns other than these two
        // stay null in the row.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        File file = resolve(uri);
        // An unknown or expired URI yields an empty cursor rather than null.
        if (file == null) return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = file.getName().endsWith(".pdf") ? "Faktura-KSeF-podglad.pdf"
                        : file.getName().endsWith(".xml") ? "Faktura-KSeF-oryginal.xml"
                        : file.getName().endsWith(".txt") ? "Dane-do-przelewu-KSeF.txt" : "Przelew-KSeF-QR.png";
            if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
