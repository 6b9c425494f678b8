/*
 * Weaves the class folder named by the first argument in place, passing the same path as the
 * weaver's classpath and as the folder to rewrite. The listener prints one line for each file
 * reported as an illegal annotation use, as needing no weaving, or as not a class file. Then the
 * folder path is printed.
 */
import java.io.File;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.core.ClassFolderWeaver;

/** Weaves the class folder given as the argument, in place. */
public class WeaveDemo {

    public static void main(String[] args) throws Exception {
        new ClassFolderWeaver(args[0]).weave(args[0], new ClassFolderWeaver.WeavingProgressListener() {
            public void notified(File classFile, IllegalUseOfConstraintAnnotationException e) {
                System.out.println("illegal use in " + classFile + ": " + e.getDetailedDescription());
            }
            public void notified(File classFile, NoWeavingNeededException e) {
                System.out.println("no weaving needed: " + classFile);
            }
            public void notified(File classFile, NotClassFileException e) {
                System.out.println("not a class file: " + classFile);
            }
        });
        // Printed once weave returns normally, however many files the listener reported.
        System.out.println("woven: " + args[0]);
    }
}
