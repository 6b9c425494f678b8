/*
 * Misuse of a constraint annotation on a return value; adds the MethodInfo of the annotated
 * method.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

import jp.dorlalix.assertion.weaver.api.core.exception.info.MethodInfo;

public abstract class IllegalUseOfReturnValueConstraintAnnotationException extends IllegalUseOfConstraintAnnotationException
{
    public abstract MethodInfo getTargetMethod();
}
