package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator;

import javassist.CtBehavior;
import javassist.CtClass;

import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;

/**
 * 比較制約違反の判定式を生成する
 */
interface ComparableNumberAssertionConditionExpressionGenerator {

    /**
     * 比較制約違反の判定式を生成する
     * 
     * @param ctBehavior 対象のメソッド・コンストラクタ
     * @param type 比較対象の値の型
     * @param valueIdentifier 比較対象の値の識別子
     * @param threshold 閾値
     * @return 比較制約違反の判定式
     * @exception AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException 閾値が不正な場合(対象の型に応じた上限・下限を超える場合)
     * @exception NotSupportedException 比較対象とする型が、このクラスで対応している型ではない場合
     */
    String getAssertionErrorConditionExpression(CtBehavior ctBehavior, CtClass type, String valueIdentifier, double threshold) throws AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException, NotSupportedException;

    class NotSupportedException extends Exception {
        // nop
    }

    boolean isSupported(CtClass type);

}
