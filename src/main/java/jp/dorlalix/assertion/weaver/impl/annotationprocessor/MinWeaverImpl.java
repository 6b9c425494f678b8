/*
 * Binds the Min annotation type to the shared number-comparing weaver: the constructor passes the
 * base class Min.class with the "<" operator and its "less" wording, and both public methods
 * forward their arguments unchanged to the base class's parameter or return-value weaving method.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import javassist.CtBehavior;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.Min;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

public class MinWeaverImpl extends AbstractNumberComparingAssertionWeaver
{
    /**
     * Operator and wording are fixed here and handed to the base constructor, so each assertion
     * woven through this class uses them.
     */
    private static final String COMPARATIVE_OPERATOR = "<";
    private static final String COMPARATIVE_OPERATOR_DESCRIPTION = "less";

    public MinWeaverImpl()
    {
        super(Min.class, COMPARATIVE_OPERATOR, COMPARATIVE_OPERATOR_DESCRIPTION);
    }

    public void weaveMinParameterConstraintAssertion(final CtBehavior ctBehavior,
            final int paramIndex, final double min, final Annotation annotation)
            throws IllegalUseOfConstraintAnnotationException
    {
        // Delegates with ctBehavior, paramIndex, min and annotation passed as given.
        this.weaveNumberComparingParameterConstraintAssertion(ctBehavior, paramIndex, min, annotation);
    }

    public void weaveMinReturnValueConstraintAssertion(final CtMethod ctMethod,
            final double min, final Annotation annotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException
    {
        // Delegates with ctMethod, min and annotation passed as given.
        this.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, min, annotation);
    }
}
