/*
 * Builds comparison conditions for byte and Byte values by turning the value into a primitive
 * byte, and supplies the byte range limits and their descriptions to the threshold-validating base
 * class it extends.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * 比較制約違反の判定式を生成する (Byte or byte)
 */
public class ByteAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public ByteAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        // Concatenating with an empty string turns either a byte or a Byte into text, so one
        // Byte(String) form serves both types.
        return "new Byte(\"\"+" + valueIdentifier + ").byteValue()";
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isByte(type) || JavassistUtils.isPrimitiveByte(type);
    }

    @Override
    protected String getLowerLimitDesc() {
        return "Byte.MIN_VALUE[=" + Byte.MIN_VALUE + "]";
    }

    @Override
    protected String getUpperLimitDesc() {
        return "Byte.MAX_VALUE[=" + Byte.MAX_VALUE + "]";
    }

    @Override
    protected boolean isSmaller(double threshold) {
        // A threshold of -128.5 counts as too small, while -128 itself is allowed.
        return threshold < Byte.MIN_VALUE;
    }

    @Override
    protected boolean isLarger(double threshold) {
        // A threshold of 128 is too large, while 127.0 passes.
        return threshold > Byte.MAX_VALUE;
    }

}
