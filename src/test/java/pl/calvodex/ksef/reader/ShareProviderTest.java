/*
 * Tests under Robolectric that a file made by InvoiceShareProvider.newFile and turned into a
 * content URI by InvoiceShareProvider.uri reads back through the app's ContentResolver with a
 * display name, size, MIME type and bytes. They also test that writing, unknown or nested paths, a
 * file last modified 25 hours ago, and delete are all refused. The helper shared writes the bytes
 * before either test asks for a URI, so each query and stream sees real content.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps read a shared file through the provider the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Gets a fresh file with the given extension and fills it with the text as UTF-8. It returns
     * the File rather than its URI, so a test can also change or check it on disk.
     */
    private File shared(String extension, String text) throws Exception {
        File file = InvoiceShareProvider.newFile(context, extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test public void sharedFileIsReadWithNameSizeAndType() throws Exception {
        Uri uri = InvoiceShareProvider.uri(context, shared("txt", "Kwota: 12,50 PLN"));
        assertEquals("pl.calvodex.ksef.reader.files", uri.getAuthority());
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // Column 0 is the display name and column 1 the size.
            assertEquals("Dane-do-przelewu-KSeF.txt", cursor.getString(0));
            // 16 is the UTF-8 length of "Kwota: 12,50 PLN": all 16 characters are ASCII, so one
            // byte each.
            assertEquals(16, cursor.getLong(1));
        }
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("Kwota: 12,50 PLN", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void unknownExpiredOrWritableAccessIsRefused() throws Exception {
        File file = shared("pdf", "%PDF");
        Uri uri = InvoiceShareProvider.uri(context, file);
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // Same authority and a well-formed name, but no such file was ever made, so it must not
        // open.
        Uri unknown = uri.buildUpon().path("ksef-00000000-0000-0000-0000-000000000000.pdf").build();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(unknown));
        // An extra segment below a real file name must give no MIME type at all.
        Uri nested = uri.buildUpon().appendPath("x").build();
        assertNull(resolver.getType(nested));
        // Backdating by 25 hours makes the file expired: it must no longer open, and the query
        // gives an empty cursor rather than null.
        file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
        // After another newFile call, the expired file is expected to be gone from disk.
        InvoiceShareProvider.newFile(context, "png");
        assertFalse(file.exists());
        // Delete must throw rather than return a count of zero.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
