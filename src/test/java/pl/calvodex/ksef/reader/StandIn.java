package pl.calvodex.ksef.reader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** What stubs/make-data.sh wrote for the stand-in server, read as a user would copy it. */
final class StandIn {
    static final String NIP = "7811111111";
    static final Path DATA = Path.of("target/stub-data");

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8).trim();
    }

    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(DATA.resolve(name));
    }
}
