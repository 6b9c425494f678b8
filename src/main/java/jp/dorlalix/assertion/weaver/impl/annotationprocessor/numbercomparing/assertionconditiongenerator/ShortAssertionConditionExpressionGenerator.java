/*
 * Generates the Java source fragment that converts a short or Short value into a short for a
 * number-comparing assertion. It also supplies the short range for thresholds, where isSmaller and
 * isLarger compare a double threshold against Short.MIN_VALUE and Short.MAX_VALUE and the
 * description methods render them as text.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * <p>
 * アサーション条件式を生成する際に使用されるShort型の閾値チェックと、アサーションで使用するshort値に変換するコードの生成を担います
 * </p>
 */
public class ShortAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public ShortAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * For valueIdentifier "$1" this yields new Short(""+$1).shortValue(); the decimal text of a
     * short always lies within -32768..32767, so parsing succeeds for any non-null value.
     */
    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        return new StringBuilder()
                .append("new Short(\"\"+")
                .append(valueIdentifier)
                .append(").shortValue()")
                .toString();
    }

    @Override
    protected String getLowerLimitDesc() {
        return "Short.MIN_VALUE[=" + Short.MIN_VALUE + "]";
    }

    @Override
    protected String getUpperLimitDesc() {
        return "Short.MAX_VALUE[=" + Short.MAX_VALUE + "]";
    }

    @Override
    protected boolean isSmaller(double threshold) {
        // A threshold of -32769 is smaller and -32768 is accepted, matching the text
        // "Short.MIN_VALUE[=-32768]" from getLowerLimitDesc.
        return threshold < Short.MIN_VALUE;
    }

    @Override
    protected boolean isLarger(double threshold) {
        return threshold > Short.MAX_VALUE;
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isShort(type) || JavassistUtils.isPrimitiveShort(type);
    }
}
