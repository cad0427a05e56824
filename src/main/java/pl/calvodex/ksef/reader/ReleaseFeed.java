/*
 * Downloads and validates a JSON feed of dated messages and an optional update offer. endpoint
 * vets a URL string, and read fetches it over HTTPS under size and time caps. parse turns the
 * document into a Result whose messages are sorted newest first. The update is kept only if its
 * link passes endpoint and one of three destination rules. Malformed entries are dropped one by
 * one, while transport, size and schema failures surface as IOException.
 */
package pl.calvodex.ksef.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Release-controlled messages and update instructions. */
final class ReleaseFeed {
    /**
     * LIMIT applies to both the declared and the streamed body size. MAX_MESSAGES caps how many
     * entries are examined.
     */
    private static final int LIMIT = 192_000, MAX_MESSAGES = 50;

    /**
     * messages is an unmodifiable view, and update may be null.
     */
    static final class Result {
        final List<Message> messages;
        final Update update;

        Result(List<Message> messages, Update update) {
            this.messages = Collections.unmodifiableList(messages);
            this.update = update;
        }
    }

    static final class Message {
        final LocalDate date;
        final String title, body;

        Message(LocalDate date, String title, String body) {
            this.date = date;
            this.title = title;
            this.body = body;
        }
    }

    static final class Update {
        final int versionCode;
        final String version, notes;
        final URI download;

        Update(int versionCode, String version, String notes, URI download) {
            this.versionCode = versionCode;
            this.version = version;
            this.notes = notes;
            this.download = download;
        }
    }

    static URI endpoint(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null
                && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443) && value.length() <= 600
                ? uri : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    static Result read(URI uri) throws Exception {
        if (uri == null) throw new IOException("Missing feed");
        // The HTTPS cast holds for any URI that passed endpoint.
        HttpsURLConnection http = (HttpsURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
        try {
            // Redirects are not followed, so any 3xx response fails the 200 check.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(8_000);
            http.setReadTimeout(8_000);
            http.setUseCaches(false);
            http.setRequestProperty("Accept", "application/json");
            // Asking for identity encoding makes the byte caps measure the body as received.
            http.setRequestProperty("Accept-Encoding", "identity");
            // getContentLengthLong returns -1 when the header is absent, which passes this check
            // and leaves the streaming cap to apply.
            if (http.getResponseCode() != 200 || http.getContentLengthLong() > LIMIT)
                throw new IOException("Feed unavailable");
            try (InputStream input = http.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // A 12-second overall deadline is added to the per-read timeouts and checked only
                // between reads. Either limit aborts before the offending chunk is stored.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (bytes.size() + read > LIMIT || System.nanoTime() > deadline) throw new IOException("Feed exceeds limits");
                    bytes.write(buffer, 0, read);
                }
                return parse(uri, new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * schema must be exactly 1; a missing field reads as 0 and fails.
     */
    static Result parse(URI feed, JSONObject root) throws IOException {
        if (root.optInt("schema") != 1) throw new IOException("Unknown feed format");
        List<Message> messages = new ArrayList<>();
        JSONArray source = root.optJSONArray("messages");
        // Only the first 50 slots are examined. Invalid ones are skipped without drawing in later
        // entries, so fewer than 50 messages may result.
        for (int index = 0; source != null && index < Math.min(source.length(), MAX_MESSAGES); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            // An item is kept only when its date parses to non-null and its title and body are
            // non-empty after trimming and cutting to 120 and 2,200 characters.
            LocalDate date = InvoiceDocument.date(item.optString("date"));
            String title = bounded(item.optString("title"), 120);
            String body = bounded(item.optString("body"), 2_200);
            if (date != null && !title.isEmpty() && !body.isEmpty()) messages.add(new Message(date, title, body));
        }
        // Sorts by date, newest first. List.sort is stable, so messages with the same date keep
        // their feed order.
        messages.sort(Comparator.comparing((Message value) -> value.date).reversed());
        return new Result(messages, update(feed, root.optJSONObject("update")));
    }

    /**
     * Every failed check returns null rather than throwing, so a bad update block does not discard
     * the messages.
     */
    private static Update update(URI feed, JSONObject source) {
        if (source == null) return null;
        int version = source.optInt("versionCode");
        String label = bounded(source.optString("version"), 30);
        URI download = endpoint(source.optString("url"));
        if (version <= 0 || !label.matches("[0-9]+(?:\\.[0-9]+){1,3}") || download == null) return null;
        String host = download.getHost(), path = download.getPath() == null ? "" : download.getPath();
        // Only an APK on the feed's host, a Google Drive file or the Play Store listing is accepted.
        boolean sameHostApk = host.equalsIgnoreCase(feed.getHost()) && path.endsWith(".apk");
        // The Drive path must be exactly /file/d/<id>/view. The Play link must match both the path
        // and the whole raw query, with no extra parameters.
        boolean googleDrive = "drive.google.com".equalsIgnoreCase(host) && path.matches("/file/d/[A-Za-z0-9_-]+/view");
        boolean googlePlay = "play.google.com".equalsIgnoreCase(host)
            && "/store/apps/details".equals(path)
            && "id=pl.calvodex.ksef.reader".equals(download.getRawQuery());
        if (!sameHostApk && !googleDrive && !googlePlay) return null;
        return new Update(version, label, bounded(source.optString("notes"), 1_200), download);
    }

    /**
     * Trims, then keeps the first max characters; a 130-character title becomes its first 120.
     */
    private static String bounded(String source, int max) {
        String value = source.trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    private ReleaseFeed() {}
}
