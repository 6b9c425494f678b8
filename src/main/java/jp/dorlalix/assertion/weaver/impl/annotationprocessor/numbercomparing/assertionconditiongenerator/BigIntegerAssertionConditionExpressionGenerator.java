/*
 * Builds the BigInteger case of a number comparison. The value is compared through its
 * doubleValue(), and thresholds are accepted only within the range of long, whose bounds also
 * supply the text for the out-of-bounds message.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * 比較制約違反の判定式を生成する (BigInteger)
 */
public class BigIntegerAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public BigIntegerAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * The threshold is unused here; for identifier v the result is v.doubleValue(), which becomes
     * an infinity when the BigInteger's magnitude exceeds the double range.
     */
    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        return valueIdentifier + ".doubleValue()";
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isBigInteger(type);
    }

    @Override
    protected String getLowerLimitDesc() {
        return "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]";
    }

    @Override
    protected String getUpperLimitDesc() {
        return "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]";
    }

    @Override
    protected boolean isSmaller(double threshold) {
        return threshold < Long.MIN_VALUE;
    }

    /**
     * Long.MAX_VALUE is widened to the double 2^63, so a threshold of 9.223372036854775807E18 is
     * not larger and is accepted.
     */
    @Override
    protected boolean isLarger(double threshold) {
        return threshold > Long.MAX_VALUE;
    }
}
