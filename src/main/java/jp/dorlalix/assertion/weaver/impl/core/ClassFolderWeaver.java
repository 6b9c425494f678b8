package jp.dorlalix.assertion.weaver.impl.core;

import java.io.File;
import java.io.IOException;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;

/**
 * Walks a folder tree and weaves every file in it. Each per-file outcome goes to the listener, and
 * processing continues after errors.
 */
public class ClassFolderWeaver {

    private final ClassFileWeaver classFileWeaver;

    public ClassFolderWeaver(String... classpaths) {
        classFileWeaver = new ClassFileWeaver(classpaths);
    }

    public void weave(String classFolderOrClassFilePath, WeavingProgressListener listener) throws IOException, IllegalUseOfConstraintAnnotationException {
        // These fields carry state through one recursive walk. They are reset on every call, so an
        // instance must not run two walks at once.
        firstIllegalUseOfConstraintAnnotationException = null;
        hasIllegalConstraintAnnotationDefinition = false;
        weave(new File(classFolderOrClassFilePath), listener);
        if (hasIllegalConstraintAnnotationDefinition) {
            // This is thrown only after the whole tree is processed, and only the first illegal
            // use is thrown. Later ones reach the listener only.
            throw firstIllegalUseOfConstraintAnnotationException;
        }
    }

    private IllegalUseOfConstraintAnnotationException firstIllegalUseOfConstraintAnnotationException = null;
    private boolean hasIllegalConstraintAnnotationDefinition = false;

    private void weave(File classFolderOrClassFile, WeavingProgressListener listener) throws IOException {
        if (classFolderOrClassFile.isFile()) {
            try {
                classFileWeaver.weave(classFolderOrClassFile);
            } catch (IllegalUseOfConstraintAnnotationException e) {
                // Keep the earliest exception, and do not overwrite it with later ones.
                if (firstIllegalUseOfConstraintAnnotationException == null) {
                    firstIllegalUseOfConstraintAnnotationException = e;
                }
                listener.notified(classFolderOrClassFile, e);
                hasIllegalConstraintAnnotationDefinition = true;
            } catch (NoWeavingNeededException e) {
                listener.notified(classFolderOrClassFile, e);
            } catch (NotClassFileException e) {
                listener.notified(classFolderOrClassFile, e);
            }
            return;
        }

        File[] files = classFolderOrClassFile.listFiles();
        // listFiles gives null for a path that is not a directory or cannot be read, so such a
        // path is silently skipped.
        if (files == null) {
            return;
        }

        for (File child : files) {
            weave(child, listener);
        }
    }

    public interface WeavingProgressListener {

        public void notified(File classFile, IllegalUseOfConstraintAnnotationException e);
        public void notified(File classFile, NoWeavingNeededException e);
        public void notified(File classFile, NotClassFileException e);
    }

}
