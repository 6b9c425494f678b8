/*
 * Abstract checked exception for a misused constraint annotation, giving a short and a detailed
 * description plus info objects for the behavior and the annotation; the parameter and
 * return-value subclasses each add their own target.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

import jp.dorlalix.assertion.weaver.api.core.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.BehaviorInfo;

public abstract class IllegalUseOfConstraintAnnotationException extends Exception
{
    public abstract String getDescription();

    public abstract String getDetailedDescription();

    public abstract BehaviorInfo getTargetBehavior();

    public abstract AnnotationInfo getTargetAnnotation();
}
