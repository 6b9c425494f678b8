/*
 * Processor for the Max constraint: it gives the number-comparing base the Max annotation, the
 * operator ">" and the word "greater". Both public methods pass the bound and annotation on
 * unchanged to the base's parameter and return-value weaving.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import javassist.CtBehavior;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.Max;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

public class MaxWeaverImpl extends AbstractNumberComparingAssertionWeaver
{
    /**
     * Operator and description go only to the base constructor; the base alone decides how they
     * are used.
     */
    private static final String COMPARATIVE_OPERATOR = ">";
    private static final String COMPARATIVE_OPERATOR_DESCRIPTION = "greater";

    public MaxWeaverImpl()
    {
        super(Max.class, COMPARATIVE_OPERATOR, COMPARATIVE_OPERATOR_DESCRIPTION);
    }

    /**
     * Adds no checks of its own, so any checking of max, the index and the annotation is left to
     * the base method.
     */
    public void weaveMaxParameterConstraintAssertion(final CtBehavior ctBehavior,
            final int paramIndex, final double max, final Annotation annotation)
            throws IllegalUseOfConstraintAnnotationException
    {
        this.weaveNumberComparingParameterConstraintAssertion(ctBehavior, paramIndex, max, annotation);
    }

    /**
     * Return-value counterpart; its throws clause is the narrower return-value exception.
     */
    public void weaveMaxReturnValueConstraintAssertion(final CtMethod ctMethod,
            final double max, final Annotation annotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException
    {
        this.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, max, annotation);
    }
}
