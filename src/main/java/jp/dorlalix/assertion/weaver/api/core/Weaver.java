/*
 * Entry point that takes a class file's bytes and returns new bytes; its checked exceptions
 * separate three cases: nothing needs weaving, the input is not a class file, or a constraint
 * annotation is misused.
 */
package jp.dorlalix.assertion.weaver.api.core;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;

public interface Weaver
{
    byte[] weave(final byte[] byteCode) throws NoWeavingNeededException, NotClassFileException, IllegalUseOfConstraintAnnotationException;
}
