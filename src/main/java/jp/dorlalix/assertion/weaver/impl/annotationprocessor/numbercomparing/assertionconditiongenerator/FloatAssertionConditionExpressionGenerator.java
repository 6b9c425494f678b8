/*
 * Generates the Java source fragment that converts a constrained value into a float for a
 * number-comparing assertion. It also supplies the float range a threshold must fall in: isSmaller
 * and isLarger test against minus and plus Float.MAX_VALUE, and the two description methods spell
 * out those same bounds for messages.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * <p>
 * アサーション条件式を生成する際に使用されるFloat型の閾値チェックと、アサーションで使用するfloat値に変換するコードの生成を担います
 * </p>
 */
public class FloatAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public FloatAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * For valueIdentifier "$1" the result is new Float(""+$1).floatValue(), so the value passes
     * through its string form and a primitive float or a Float both parse back to a float.
     */
    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        // 値を文字列化してから Float に変換する
        return new StringBuilder()
                .append("new Float(\"\"+")
                .append(valueIdentifier)
                .append(").floatValue()")
                .toString();
    }

    @Override
    protected String getLowerLimitDesc() {
        return "-Float.MAX_VALUE[=" + -Float.MAX_VALUE + "]";
    }

    @Override
    protected String getUpperLimitDesc() {
        return "Float.MAX_VALUE[=" + Float.MAX_VALUE + "]";
    }

    @Override
    protected boolean isSmaller(double threshold) {
        // The lower bound is the negated Float.MAX_VALUE, not Float.MIN_VALUE, which is the
        // smallest positive float; a threshold of -3.5e38 is therefore smaller, while -3.0e38 is
        // accepted.
        return threshold < -Float.MAX_VALUE;
    }

    @Override
    protected boolean isLarger(double threshold) {
        return threshold > Float.MAX_VALUE;
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isFloat(type) || JavassistUtils.isPrimitiveFloat(type);
    }
}
