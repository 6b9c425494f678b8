/*
 * Holds the operator shared by all number-type generators and assembles the full violation
 * condition: it first asks the subclass whether the type is handled, then joins the subclass's
 * value expression, the operator and the threshold. A type that isn't handled raises
 * NotSupportedException, which the collection of generators catches to move on to the next one.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

/**
 * 比較制約違反の判定式を生成するためのベースとなる実装
 */
public abstract class ComparableNumberAssertionConditionExpressionGeneratorBase implements ComparableNumberAssertionConditionExpressionGenerator {

    /** 比較演算子 */
    protected final String comparativeOperator;
    protected final Class<? extends Annotation> targetConstraintAnnotation;

    public ComparableNumberAssertionConditionExpressionGeneratorBase(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        this.comparativeOperator = comparativeOperator;
        this.targetConstraintAnnotation = targetConstraintAnnotation;
    }

    /**
     * Final, so the type check always runs before the subclass builds its expression; the
     * threshold is appended as a double, so 5 appears as 5.0, giving x.doubleValue()<5.0 for
     * operator < and a BigDecimal x.
     */
    @Override
    public final String getAssertionErrorConditionExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException, NotSupportedException {
        if (isSupported(type)) {
            return getAssertionTargetValueExpression(ctBehavior, type, valueIdentifier, threshold) + comparativeOperator + threshold;
        }
        throw new NotSupportedException();
    }

    /**
     * 比較対象の値を返す式を返す
     * @param ctBehavior 対象のメソッド・コンストラクタ
     * @param type 比較対象の値の型
     * @param valueIdentifier 比較対象の値の識別子
     * @param threshold 閾値
     * @return 比較対象の値を返す式
     * @exception AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException 閾値が不正な場合(対象の型に応じた上限・下限を超える場合)
     */
    protected abstract String getAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException;

}
