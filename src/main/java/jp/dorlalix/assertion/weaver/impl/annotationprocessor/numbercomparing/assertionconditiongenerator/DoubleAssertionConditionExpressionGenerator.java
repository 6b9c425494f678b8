/*
 * Builds the value half of a comparison condition for double and Double values, reducing either to
 * a primitive double before the base class appends the operator and threshold; no threshold range
 * check applies, since the threshold is itself a double.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * 比較制約違反の判定式を生成する (Double or double)
 */
public class DoubleAssertionConditionExpressionGenerator extends ComparableNumberAssertionConditionExpressionGeneratorBase {

    public DoubleAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    @Override
    protected String getAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        // The empty-string prefix makes text from both double and Double, so one Double(String)
        // form covers them.
        return "new Double(\"\"+" + valueIdentifier + ").doubleValue()";
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isDouble(type) || JavassistUtils.isPrimitiveDouble(type);
    }

}
