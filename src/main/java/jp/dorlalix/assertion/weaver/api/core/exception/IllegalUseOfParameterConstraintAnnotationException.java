/*
 * Misuse of a constraint annotation on a parameter; adds the ParameterInfo of the offending
 * parameter.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

import jp.dorlalix.assertion.weaver.api.core.exception.info.ParameterInfo;

public abstract class IllegalUseOfParameterConstraintAnnotationException extends IllegalUseOfConstraintAnnotationException
{
    public abstract ParameterInfo getTargetParameter();
}
