/*
 * Builds the value half of a comparison condition for BigDecimal values by turning the value into
 * a primitive double, so the base class can append the operator and the threshold as a double
 * literal; no range check on the threshold is made here.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * 比較制約違反の判定式を生成する (BigDecimal)
 */
public class BigDecimalAssertionConditionExpressionGenerator extends ComparableNumberAssertionConditionExpressionGeneratorBase {

    public BigDecimalAssertionConditionExpressionGenerator(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    @Override
    protected String getAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        // With identifier v, operator < and threshold 1, the full condition becomes
        // v.doubleValue()<1.0; the behavior and threshold arguments are not used for the value
        // part.
        return valueIdentifier + ".doubleValue()";
    }

    @Override
    public boolean isSupported(CtClass type) {
        return JavassistUtils.isBigDecimal(type);
    }

}
