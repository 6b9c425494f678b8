/*
 * Builds a class folder on disk and weaves it in place. The folder holds three fixture class files
 * in package directories and a text file at its root. Each listener notification is recorded under
 * the file's name. An illegal annotation use is both reported to the listener and thrown as the
 * very same exception object. The test expects the other files to be handled anyway: Plain is left
 * as it was, and Constrained is woven.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.assertChecked;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.fixture.Constrained;
import jp.dorlalix.assertion.weaver.fixture.IllegalUses;
import jp.dorlalix.assertion.weaver.fixture.Plain;

class ClassFolderWeaverTest {

    @Test
    void weavesEveryClassUnderTheFolderInPlace(@TempDir Path folder) throws Throwable {
        // The directories follow the package name so that the class loader used below can find
        // Constrained by its binary name.
        Path classes = Files.createDirectories(folder.resolve(Constrained.class.getPackage().getName().replace('.', '/')));
        for (Class<?> fixture : new Class<?>[] {Constrained.class, Plain.class, IllegalUses.MinOnString.class}) {
            // The text after the last '.' keeps the '$' of a nested class. For
            // IllegalUses.MinOnString this gives "IllegalUses$MinOnString.class", the file name a
            // class loader looks for.
            Files.write(classes.resolve(fixture.getName().substring(fixture.getName().lastIndexOf('.') + 1) + ".class"), bytes(fixture));
        }
        // The file sits at the folder root, outside the package directories, and is expected to be
        // reported with NotClassFileException.
        Files.write(folder.resolve("notes.txt"), "not a class".getBytes());

        // A TreeMap keeps the names sorted, so the check on key order below does not depend on the
        // order in which the weaver walks the folder. Constrained is absent because weaving it
        // sends no notification.
        Map<String, Exception> heard = new TreeMap<>();
        ClassFolderWeaver.WeavingProgressListener listener = new ClassFolderWeaver.WeavingProgressListener() {
            public void notified(File classFile, IllegalUseOfConstraintAnnotationException e) { heard.put(classFile.getName(), e); }
            public void notified(File classFile, NoWeavingNeededException e) { heard.put(classFile.getName(), e); }
            public void notified(File classFile, NotClassFileException e) { heard.put(classFile.getName(), e); }
        };
        ClassFolderWeaver weaver = new ClassFolderWeaver(folder.toString());
        IllegalUseOfConstraintAnnotationException thrown = assertThrows(IllegalUseOfConstraintAnnotationException.class,
                () -> weaver.weave(folder.toString(), listener));

        assertEquals("[IllegalUses$MinOnString.class, Plain.class, notes.txt]", heard.keySet().toString());
        assertSame(thrown, heard.get("IllegalUses$MinOnString.class"));
        assertEquals(NoWeavingNeededException.class, heard.get("Plain.class").getClass());
        assertEquals(NotClassFileException.class, heard.get("notes.txt").getClass());
        // A class that needs no weaving keeps its file unchanged, byte for byte.
        assertArrayEquals(bytes(Plain.class), Files.readAllBytes(classes.resolve("Plain.class")));
        // A null parent makes the loader read Constrained from the woven folder rather than the
        // unwoven copy on the test class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL()}, null)) {
            Class<?> woven = loader.loadClass(Constrained.class.getName());
            assertChecked(woven.getMethod("notNull", Object.class, Object.class), "value", (Object) null);
        }

        // a later run without illegal uses does not throw the earlier run's exception
        Files.delete(classes.resolve("IllegalUses$MinOnString.class"));
        // The weaver and the listener from the first run are reused here.
        weaver.weave(folder.toString(), listener);
    }
}
