/*
 * Writes a jar holding a text entry and two class entries, then weaves it into a second jar. The
 * test checks the output's entry order, that the text and the Plain class are copied unchanged,
 * and that Constrained now enforces @NotNull when loaded from the output. It then weaves the input
 * jar in place and expects the same Constrained bytes.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.assertChecked;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.dorlalix.assertion.weaver.fixture.Constrained;
import jp.dorlalix.assertion.weaver.fixture.Plain;

class JarFileWeaverTest {

    /**
     * Class entries in a jar are named by their slash-separated binary name plus ".class".
     */
    private static final String CONSTRAINED = Constrained.class.getName().replace('.', '/') + ".class";
    private static final String PLAIN = Plain.class.getName().replace('.', '/') + ".class";

    @Test
    void weavesTheClassesAndCopiesTheRest(@TempDir Path folder) throws Throwable {
        File in = folder.resolve("in.jar").toFile();
        File out = folder.resolve("out.jar").toFile();
        // Closing the stream ends the last entry and writes the jar's central directory, which
        // must happen before the weaver reads the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
            put(zip, "notes.txt", "not a class".getBytes());
            put(zip, CONSTRAINED, bytes(Constrained.class));
            put(zip, PLAIN, bytes(Plain.class));
        }

        new JarFileWeaver().weave(in, out);
        Map<String, byte[]> woven = read(out);
        // read() keeps entries in jar order, so this checks that output entries keep the input's
        // order, with the text entry first.
        assertEquals(Arrays.asList("notes.txt", CONSTRAINED, PLAIN), Arrays.asList(woven.keySet().toArray()));
        assertArrayEquals("not a class".getBytes(), woven.get("notes.txt"));
        assertArrayEquals(bytes(Plain.class), woven.get(PLAIN));
        // This only shows that the bytes changed; the load below checks that the change enforces
        // the constraint.
        assertFalse(Arrays.equals(bytes(Constrained.class), woven.get(CONSTRAINED)));
        // With a null parent, Constrained is loaded from out.jar instead of from the test class
        // path.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()}, null)) {
            assertChecked(loader.loadClass(Constrained.class.getName()).getMethod("notNull", Object.class, Object.class), "value", (Object) null);
        }

        // The one-argument form writes over the input jar. The input's Constrained entry is the
        // same as before, so the woven bytes are expected to equal those in out.jar.
        new JarFileWeaver().weave(in);
        assertArrayEquals(woven.get(CONSTRAINED), read(in).get(CONSTRAINED));
    }

    /**
     * putNextEntry closes the previous entry, and the stream's close ends the last one, so no
     * closeEntry call is made.
     */
    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
    }

    private static Map<String, byte[]> read(File jar) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jar))) {
            // After getNextEntry, the stream reads only the current entry's data, so toByteArray
            // stops at the end of that entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), IOUtils.toByteArray(zip));
            }
        }
        return entries;
    }
}
