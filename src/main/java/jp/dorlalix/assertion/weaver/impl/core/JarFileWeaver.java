/*
 * Rewrites a zip archive entry by entry, sending each .class entry's bytes through one shared
 * Weaver and copying all other entries unchanged. Two file-based overloads open the streams and
 * delegate to the stream overload, which does the copying and closes both streams when it ends. A
 * class the weaver reports as needing no weaving keeps its original bytes and time; a woven class
 * gets the current time.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;

import org.apache.commons.io.IOUtils;

public class JarFileWeaver {

    private final Weaver weaver;

    public JarFileWeaver(@NotNull String... classpaths) {
        weaver = new WeaverImpl(classpaths);
    }

    /**
     * If the output file cannot be opened, the already opened input is closed before rethrowing;
     * otherwise the stream overload takes over closing both.
     */
    public void weave(@NotNull File inFile, @NotNull File outFile) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(inFile));
        ZipOutputStream outputStream;
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(outFile));
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        weave(inputStream, outputStream);
    }

    /**
     * Weaves in place by buffering the whole new archive in memory.
     */
    public void weave(@NotNull File file) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(file));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ZipOutputStream outputStream = new ZipOutputStream(byteArrayOutputStream);
        weave(inputStream, outputStream);
        // The file is opened for writing only after the stream overload has read and closed it,
        // since opening it earlier would truncate the input; if weaving throws, the original file
        // is left unwritten.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        IOUtils.write(byteArrayOutputStream.toByteArray(), fileOutputStream);
        fileOutputStream.close();
    }

    public void weave(@NotNull ZipInputStream inputStream, @NotNull ZipOutputStream outputStream) throws IOException, NotClassFileException, IllegalUseOfConstraintAnnotationException {
        try {
            while (true) {
                ZipEntry inEntry = inputStream.getNextEntry();
                if (inEntry == null) {
                    break;
                }
                byte[] bytes = IOUtils.toByteArray(inputStream);
                inputStream.closeEntry();

                // A fresh entry carries only name, comment and time, so ZipOutputStream recomputes
                // size and CRC for bytes that weaving may have changed.
                ZipEntry outEntry = new ZipEntry(inEntry.getName());
                outEntry.setComment(inEntry.getComment());
                outEntry.setTime(inEntry.getTime());
                if (outEntry.isDirectory() || !outEntry.getName().endsWith(".class")) {
                    outputStream.putNextEntry(outEntry);
                    outputStream.write(bytes);
                    outputStream.closeEntry();
                    continue;
                }

                // クラスファイルはウィーブし、ウィーブ不要ならそのまま書き出す
                try {
                    bytes = weaver.weave(bytes);
                    // Only entries the weaver actually changed get a new timestamp, because
                    // NoWeavingNeededException skips this line.
                    outEntry.setTime(System.currentTimeMillis());
                } catch (NoWeavingNeededException e) {}


                outputStream.putNextEntry(outEntry);
                outputStream.write(bytes);
                outputStream.closeEntry();

            }
        } finally {
            // Closing the ZipOutputStream finishes the archive; both streams are closed here even
            // when the weaver throws, so callers cannot reuse them.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
