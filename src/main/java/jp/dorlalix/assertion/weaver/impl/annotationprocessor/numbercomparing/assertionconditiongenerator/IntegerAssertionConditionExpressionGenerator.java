/*
 * Generates the Java source fragment that converts an int, Integer or AtomicInteger value into an
 * int for a number-comparing assertion. It also supplies the int range for thresholds, where
 * isSmaller and isLarger compare a double threshold with Integer.MIN_VALUE and Integer.MAX_VALUE
 * and the description methods render those same limits.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * <p>
 * アサーション条件式を生成する際に使用されるInteger型またはAtomicInteger型の閾値チェックと、アサーションで使用するint値に変換するコードの生成を担います
 * </p>
 */
public class IntegerAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public IntegerAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * For valueIdentifier "$1" this yields new Integer(""+$1).intValue(); concatenating with an
     * empty string boxes a primitive or calls toString on a wrapper or AtomicInteger, so the
     * decimal text is parsed back to an int, and a null reference becomes "null", which new
     * Integer rejects with NumberFormatException.
     */
    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        return new StringBuilder()
                .append("new Integer(\"\"+")
                .append(valueIdentifier)
                .append(").intValue()")
                .toString();
    }

    @Override
    protected String getLowerLimitDesc() {
        return "Integer.MIN_VALUE[=" + Integer.MIN_VALUE + "]";
    }

    @Override
    protected String getUpperLimitDesc() {
        return "Integer.MAX_VALUE[=" + Integer.MAX_VALUE + "]";
    }

    @Override
    protected boolean isSmaller(double threshold) {
        // Integer.MIN_VALUE widens to double exactly, so -2147483649.0 is smaller while
        // -2147483648.0 is accepted.
        return threshold < Integer.MIN_VALUE;
    }

    @Override
    protected boolean isLarger(double threshold) {
        return threshold > Integer.MAX_VALUE;
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isPrimitiveInt(type) || JavassistUtils.isInteger(type) || JavassistUtils.isAtomicInteger(type);
    }
}
