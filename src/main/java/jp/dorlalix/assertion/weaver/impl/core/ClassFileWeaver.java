/*
 * Reads a class file's bytes, hands them to a Weaver built from the given classpaths, and writes
 * the returned bytecode back over the same file. The weaver is built once in the constructor and
 * reused for every file passed to weave.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;

/**
 * クラスファイルをウィーブし、ウィーブ後のバイトコードで上書きします。
 */
public class ClassFileWeaver {

    /**
     * Shared by every weave call on this instance, so all files are woven against the same
     * classpaths.
     */
    private final Weaver weaver;

    public ClassFileWeaver(String... classpaths) {
        weaver = new WeaverImpl(classpaths);
    }

    public void weave(File classFile) throws IOException, IllegalUseOfConstraintAnnotationException, NoWeavingNeededException, NotClassFileException {
        // ウィーブ不要・クラスファイルでない場合は例外となり、ファイルはそのまま残る
        byte[] woven = weaver.weave(Files.readAllBytes(classFile.toPath()));
        Files.write(classFile.toPath(), woven);
    }
}
