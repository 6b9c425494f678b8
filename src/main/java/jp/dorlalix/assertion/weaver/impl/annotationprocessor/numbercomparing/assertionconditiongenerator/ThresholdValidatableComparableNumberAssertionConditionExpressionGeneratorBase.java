/*
 * Produces the value expression for a woven numeric comparison assertion in two fixed steps.
 * First, getAssertionTargetValueExpression runs validateThreshold, which asks the subclass hooks
 * isLarger and isSmaller whether the threshold lies outside the operand type's range. Only when
 * both hooks return false does it pass the same arguments on to
 * doGetAssertionTargetValueExpression. Because the entry method is final, subclasses cannot skip
 * the range check before their conversion code is generated. A rejected threshold raises
 * ThresholdOutOfBoundsException carrying the subclass's limit description.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

/**
 * <p>
 * アサーション条件式を生成する際に使用される閾値チェックと、アサーションで使用する数値に変換するコードの生成を担う実装の基底クラスです。
 * </p>
 */
public abstract class ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase extends ComparableNumberAssertionConditionExpressionGeneratorBase {

    /**
     * Passes the comparison operator and the constraint annotation type straight to the parent;
     * this class adds no state of its own.
     */
    public ThresholdValidatableComparableNumberAssertionConditionExpressionGeneratorBase(String comparativeOperator, Class<? extends Annotation> targetConstraintAnnotation) {
        super(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * {@inheritDoc}
     * @throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {@inheritDoc}
     * @see ComparableNumberAssertionConditionExpressionGeneratorBase#getAssertionTargetValueExpression(javassist.CtBehavior, javassist.CtClass, java.lang.String, double)
     */
    @Override
    protected final String getAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        // 閾値のチェックを行い、
        validateThreshold(ctBehavior, threshold, type);

        // 問題なければアサーションで使用する数値に変換するコードの生成を依頼する
        return doGetAssertionTargetValueExpression(ctBehavior, type, valueIdentifier, threshold);
    }

    /**
     * アサーションで使用する数値に変換するコードの生成を具象クラスで実装します。<br/>
     * 引数の値は{@link #validateThreshold(javassist.CtBehavior, double, javassist.CtClass)}メソッドで妥当性を確認済みです
     *
     * @param ctBehavior オペランドの値を取得するコードが出現する振る舞い
     * @param type オペランドの型
     * @param valueIdentifier オペランドの値が代入された変数の識別子
     * @param threshold  比較対象となる閾値
     * @return アサーションで使用する数値に変換するコード
     * @throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException 閾値が型の上限/下限を超えている場合にスローされます
     */
    protected abstract String doGetAssertionTargetValueExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException;

    /**
     * Checks the upper bound before the lower bound, so at most one exception is thrown, and its
     * boolean flag shows which side failed: true with getUpperLimitDesc, false with
     * getLowerLimitDesc. For example, if a subclass's isLarger compares against 2147483647, a
     * threshold of 3.0E9 throws with true, while a threshold within both bounds returns without
     * effect.
     */
    protected final void validateThreshold(CtBehavior ctBehavior, double threshold, CtClass type) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException {
        if (isLarger(threshold)) {
            // Along with the offending behavior, threshold and operand type, the exception also
            // receives the inherited targetConstraintAnnotation.
            throw new AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException(ctBehavior, threshold, true, getUpperLimitDesc(), type, targetConstraintAnnotation);
        } else if(isSmaller(threshold)) {
            throw new AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException(ctBehavior, threshold, false, getLowerLimitDesc(), type, targetConstraintAnnotation);
        }
    }

    /**
     * 閾値が対象型の上限を超えていないかの判定を具象クラスで実装します。<br/>
     * @param threshold セットされようとしている閾値
     * @return 対象型の上限値より大きければtrue
     */
    protected abstract boolean isLarger(double threshold);

    /**
     * 閾値が対象型の下限を下回っていないかの判定を具象クラスで実装します。<br/>
     * @param threshold セットされようとしている閾値
     * @return 対象型の下限値より小さければtrue
     */
    protected abstract boolean isSmaller(double threshold);

    /**
     * 例外メッセージに出力する上限値の表記を具象クラスで実装します。<br/>
     * 表記は「Xxx.MAX_VALUE[=2147483647]」の形式に準じて記述してください。<br/>
     * @return 上限値を表記した文字列
     */
    protected abstract String getUpperLimitDesc();

    /**
     * 例外メッセージに出力する下限値の表記を具象クラスで実装します。<br/>
     * 表記は「Xxx.MIN_VALUE[=-2147483648]」の形式に準じて記述してください。<br/>
     * @return 下限値を表記した文字列
     */
    protected abstract String getLowerLimitDesc();
}
