/*
 * Gathers one generator per number type and dispatches to them in a fixed order: the first whose
 * type check accepts the value type produces the condition. The same operator and constraint
 * annotation go to every generator, so one instance serves one kind of comparison. Calling
 * isSupported beforehand avoids the IllegalStateException thrown when no generator matches.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

/**
 * 比較制約違反の判定式を生成するもろもろの集合
 */
public class ComparableNumberAssertionConditionExpressionGenerators {
    private final ComparableNumberAssertionConditionExpressionGenerator[] conditionExpressionGenerators;

    public ComparableNumberAssertionConditionExpressionGenerators(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        // Order matters when several generators accept the same type, since the first match wins.
        conditionExpressionGenerators = new ComparableNumberAssertionConditionExpressionGenerator[] {
                new ByteAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new ShortAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new IntegerAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new LongAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new FloatAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new BigIntegerAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new DoubleAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation),
                new BigDecimalAssertionConditionExpressionGenerator(comparativeOperator, targetConstraintAnnotation)
                };
    }
    
    /**
     * True as soon as one generator accepts the type, which is the case in which
     * getAssertionErrorCondition returns instead of throwing.
     */
    public boolean isSupported(CtClass type) {
        for (ComparableNumberAssertionConditionExpressionGenerator conditionExpressionGenerator : conditionExpressionGenerators) {
            if (conditionExpressionGenerator.isSupported(type)) {
                return true;
            }
        }
        return false;
    }

    public String getAssertionErrorCondition(final CtBehavior ctBehavior, final CtClass type, final String valueIdentifier, final double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        for (ComparableNumberAssertionConditionExpressionGenerator conditionExpressionGenerator : conditionExpressionGenerators) {
            // A NotSupportedException moves on to the next generator, but a
            // ThresholdOutOfBoundsException is not caught and ends the search at once, so an
            // out-of-range threshold is reported rather than retried by a later generator.
            try {
                return conditionExpressionGenerator.getAssertionErrorConditionExpression(ctBehavior, type, valueIdentifier, threshold);
            } catch (ComparableNumberAssertionConditionExpressionGenerator.NotSupportedException e) {
                // ignored; try the next generator
            }
        }
        throw new IllegalStateException("Unexpected type : " + type.getName());
    }

}
