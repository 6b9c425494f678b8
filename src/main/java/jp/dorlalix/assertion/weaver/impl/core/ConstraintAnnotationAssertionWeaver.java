/*
 * Contract for weaving constraint checks with Javassist: each implementation names the annotation
 * it handles and applies it to a method's return value or to one parameter.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;

public interface ConstraintAnnotationAssertionWeaver {

    Class<? extends Annotation> getTargetConstraintAnnotation();

    /**
     * Takes CtMethod rather than CtBehavior because only methods have return values.
     */
    void weaveReturnValueConstraintAssertion(final CtMethod targetMethod, final javassist.bytecode.annotation.Annotation constraintAnnotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException;

    /**
     * CtBehavior admits constructors too, and parameterIndex selects the constrained parameter.
     */
    void weaveParameterConstraintAssertion(final CtBehavior targetBehavior,
                                           final int parameterIndex,
                                           final javassist.bytecode.annotation.Annotation constraintAnnotation)
            throws IllegalUseOfParameterConstraintAnnotationException;
}
