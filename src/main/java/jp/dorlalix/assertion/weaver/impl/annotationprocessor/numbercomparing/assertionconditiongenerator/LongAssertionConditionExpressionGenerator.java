/*
 * Generates the Java source fragment that converts a long, Long or AtomicLong value into a long
 * for a number-comparing assertion. It also supplies the long range for thresholds, with isSmaller
 * and isLarger comparing a double threshold against Long.MIN_VALUE and Long.MAX_VALUE and the
 * description methods naming those limits.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * <p>
 * アサーション条件式を生成する際に使用されるLong型またはAtomicLong型の閾値チェックと、アサーションで使用するlong値に変換するコードの生成を担います
 * </p>
 */
public class LongAssertionConditionExpressionGenerator extends ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase {

    public LongAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * For valueIdentifier "$1" this yields new Long(""+$1).longValue(): the value is stringified,
     * whether primitive, Long or AtomicLong, and the decimal text is parsed by new Long.
     */
    @Override
    protected String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        return new StringBuilder()
                .append("new Long(\"\"+")
                .append(valueIdentifier)
                .append(").longValue()")
                .toString();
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
        // Long.MIN_VALUE is -2^63, which a double holds exactly, so a threshold of -1e19 is
        // smaller while -9.0e18 is accepted.
        return threshold < Long.MIN_VALUE;
    }

    @Override
    protected boolean isLarger(double threshold) {
        return threshold > Long.MAX_VALUE;
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isPrimitiveLong(type) || JavassistUtils.isLong(type) || JavassistUtils.isAtomicLong(type);
    }
}
