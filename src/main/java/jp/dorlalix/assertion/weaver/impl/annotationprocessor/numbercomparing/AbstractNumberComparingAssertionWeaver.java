/*
 * Turns a number-comparing constraint annotation on a parameter or return value into woven
 * assertion code. Each target goes through the same steps. The weaver reads the annotation's
 * double threshold and rejects NaN and infinities. It then asks the per-type generators for a
 * violation condition over the value's identifier and formats a message. Both are handed to the
 * inherited weaving methods. Values of reference type also get a not-null assertion from one
 * shared NotNullAnnotationProcessor. Threshold problems are raised as two checked exceptions and
 * rethrown as the parameter or return-value illegal-use exceptions, carrying their descriptions.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.DoubleMemberValue;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.AbstractConstraintAnnotationProcessor;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.NotNullAnnotationProcessor;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.assertionconditiongenerator.ComparableNumberAssertionConditionExpressionGenerators;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * 数値比較系のAssertionコードを生成する基底クラス。
 */
public abstract class AbstractNumberComparingAssertionWeaver extends AbstractConstraintAnnotationProcessor {

    /**
     * assertion時のエラーメッセージパターン
     * <pre>
     * {0} : 値が存在するメソッドの引数名あるいは、戻り値
     * {1} : 値（の文字列表現）
     * {2} : 長いメソッド名
     * {3} : 比較の方法（より大きい、以上、より小さい、以下）
     * {4} : 閾値
     * </pre>
     */
    private static final String ASSERTION_ERROR_MESSAGE_PATTERN = "{0}[=\"+{1}+\"] of {2} must not be {3} than {4}.";

    /**
     * 不正な無限値・非数値が引数に指定された場合のエラーメッセージパターン
     * <pre>
     * {0} : 数値
     * {1} : 対象の制約アノテーションの単純名
     * </pre>
     */
    private static final String WEAVING_ERROR_NON_FINITE_THRESHOLD_MESSAGE_PATTERN = "{0} is not supported by @{1} as a annotation parameter.";

    /**
     * 不正な閾値が引数に指定された場合のエラーメッセージパターン
     * <pre>
     * {0} : 型名
     * {1} : 「greater」(上限) もしくは「less」(下限)
     * {2} : 上限あるいは下限に指定すべき値(※)の文字列表現
     * {3} : 対象の制約アノテーションの単純名
     * {4} : 指定された値(※)の文字列表現
     * 
     * (※)これらの値はBigInteger扱いの時にLong.MAX/MIN_VALUEとして扱われるので、
     * {4}はthresholdだが、{2}はLong.MAX/MIN_VALUEである。
     * </pre>
     */
    private static final String WEAVING_ERROR_THRESHOLD_OUT_OF_BOUNDS_MESSAGE_PATTERN = "threshold for {0} must not be {1} than {2}. your setting is @{3}({4}).";

    /**
     * notNull制約のアサーション生成プロセッサ
     */
    private NotNullAnnotationProcessor notNullAssertionWeaver = new NotNullAnnotationProcessor();

    /**
     * 比較演算子の説明(英語表記)
     */
    private final String comparativeOperatorDescription;

    /**
     * 数値比較系制約に対応する、型ごとの比較制約式generator
     */
    private ComparableNumberAssertionConditionExpressionGenerators comparableNumberAssertionConditionExpressionGenerators;

    /**
     * Creates an assertion weaver wich weaves a assertion code if a parameter or a return value violates a specific value object constraint.
     * 
     * @param targetConstraintAnnotation A value object constraint annotation
     * @param comparativeOperator A comparative operator to represent a violating condition
     * @param comparativeOperatorDescription A description of the comparative operator
     */
    public AbstractNumberComparingAssertionWeaver(Class<? extends Annotation> targetConstraintAnnotation, String comparativeOperator, String comparativeOperatorDescription) {
        super(targetConstraintAnnotation);
        this.comparativeOperatorDescription = comparativeOperatorDescription;
        // The comparative operator goes only to the generators, which build the condition; the
        // description is kept here only to fill the {3} slot of assertion messages.
        this.comparableNumberAssertionConditionExpressionGenerators = new ComparableNumberAssertionConditionExpressionGenerators(comparativeOperator, targetConstraintAnnotation);
    }

    /**
     * Parameter entry point: a NaN or infinite threshold is caught here and rethrown with the
     * parameter index, so the public weave method below never sees one from this path.
     */
    @Override
    protected void doWeaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final javassist.bytecode.annotation.Annotation targetAnnotation) throws IllegalUseOfConstraintAnnotationException {
        try {
            final double threshold = getThreshold(ctBehavior, targetAnnotation);
            weaveNumberComparingParameterConstraintAssertion(ctBehavior, paramIndex, threshold, targetAnnotation);
        } catch (final NonFiniteThresholdException e) {
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(e.getDescription(), paramIndex, ctBehavior, targetAnnotation);
        }
    }

    /**
     * Public and final so a threshold obtained elsewhere can be woven directly; this method does
     * no NaN or infinity check of its own. A threshold beyond the limits of the parameter's type
     * comes back from the generators as ThresholdOutOfBoundsException and is rethrown with the
     * index.
     */
    public final void weaveNumberComparingParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final double threshold, final javassist.bytecode.annotation.Annotation targetAnnotation) throws IllegalUseOfConstraintAnnotationException {
        try {
            final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(ctBehavior, paramIndex);
            final CtClass paramType = JavassistUtils.getParameterType(ctBehavior, paramIndex);
            final String conditionExpression = createAssertionErrorCondition(ctBehavior, paramType, paramValueIdentifier, threshold);
            final String message = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex, paramValueIdentifier, threshold);
            weaveParameterConstraintAssertion(ctBehavior, conditionExpression, message);

            // The not-null assertion is woven after the comparison here, while the return-value
            // path weaves it before. For a BigInteger the comparison dereferences the value as
            // identifier.doubleValue().
            weavePrerequisiteParameterConstraintAssertionIfNeeded(ctBehavior, paramIndex, paramType, paramValueIdentifier);

        } catch (final ThresholdOutOfBoundsException e) {
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(e.getDescription(), paramIndex, ctBehavior, targetAnnotation);
        }
    }
    
    private double getThreshold(final CtBehavior ctBehavior, final javassist.bytecode.annotation.Annotation targetAnnotation) throws NonFiniteThresholdException {
        // The annotation's value member must be held as a DoubleMemberValue; any other member kind
        // fails this cast with ClassCastException.
        final double threshold = DoubleMemberValue.class.cast(targetAnnotation.getMemberValue("value")).getValue();
        // Both NaN and either infinity are rejected; e.g. Double.POSITIVE_INFINITY yields the
        // description "Infinity is not supported by @<simple name> as a annotation parameter."
        if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
            throw new NonFiniteThresholdException(ctBehavior, threshold);
        }
        return threshold;
    }

    /**
     * Non-static so its message can read the enclosing weaver's targetConstraintAnnotation; it
     * carries only a description, which the two entry points wrap in their own exception types.
     */
    @SuppressWarnings("serial")
    private class NonFiniteThresholdException extends Exception {
        private final String description;
        public NonFiniteThresholdException(final CtBehavior ctBehavior, final double threshold) {
            this.description = createNonFiniteThresholdErrorMessage(threshold);
        }
        private String createNonFiniteThresholdErrorMessage(final double threshold) {
            // Concatenating with "" hands MessageFormat a String, so the text is Double.toString
            // output such as NaN or Infinity rather than a locale-formatted number.
            return MessageFormat.format(WEAVING_ERROR_NON_FINITE_THRESHOLD_MESSAGE_PATTERN, "" + threshold, targetConstraintAnnotation.getSimpleName());
        }
        public String getDescription() {
            return description;
        }
    }

    private String createParameterConstraintAssertionErrorMessage(final CtBehavior ctBehavior, final int paramIndex, final String paramValueIdentifier, final double threshold) {
        final String valueName = "parameter " + createParamInfoStrForJavassist(ctBehavior, paramIndex);
        return createAssertionErrorMessage(ctBehavior, paramValueIdentifier, threshold, valueName);
    }

    private String createAssertionErrorMessage(final CtBehavior ctBehavior, final String paramValueIdentifier, final double threshold, final String valueName) {
        // The identifier lands between the pattern's quote-plus markers, which splice the runtime
        // value into the text when the message sits in a quoted string of woven code. E.g.
        // identifier v, description greater and threshold 10 give "...[="+v+"] of <long name> must
        // not be greater than 10.0."
        return MessageFormat.format(ASSERTION_ERROR_MESSAGE_PATTERN, valueName, paramValueIdentifier, ctBehavior.getLongName(), comparativeOperatorDescription, "" + threshold);
    }

    private void weavePrerequisiteParameterConstraintAssertionIfNeeded(final CtBehavior ctBehavior, final int paramIndex, final CtClass paramType, final String paramValueIdentifier) throws IllegalUseOfConstraintAnnotationException {
        // Primitive values cannot be null, so only reference types such as BigInteger get the
        // extra check.
        if (!JavassistUtils.isPrimitive(paramType)) {
            notNullAssertionWeaver.weaveNotNullParameterConstraintAssertion(ctBehavior, paramIndex);
        }
    }

    /**
     * Return-value entry point, mirroring the parameter one: a non-finite threshold becomes a
     * return-value illegal-use exception.
     */
    @Override
    protected void doWeaveReturnValueConstraintAssertion(final CtMethod ctMethod, final javassist.bytecode.annotation.Annotation targetAnnotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        try {
            final double threshold = getThreshold(ctMethod, targetAnnotation);
            weaveNumberComparingReturnValueConstraintAssertion(ctMethod, threshold, targetAnnotation);
        } catch (final NonFiniteThresholdException e) {
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(e.getDescription(), ctMethod, targetAnnotation);
        }
    }

    public final void weaveNumberComparingReturnValueConstraintAssertion(final CtMethod ctMethod, final double threshold, final javassist.bytecode.annotation.Annotation targetAnnotation) throws IllegalUseOfReturnValueConstraintAnnotationException  {
        try {
            final CtClass returnType = JavassistUtils.getReturnType(ctMethod);
            // Here the not-null assertion is woven before the comparison, the reverse of the
            // parameter path.
            weavePrerequisiteReturnValueConstraintAssertionIfNeeded(ctMethod, targetAnnotation, returnType);
            final String conditionExpression = createAssertionErrorCondition(ctMethod, returnType, RETURN_VALUE_IDENTIFIER, threshold);
            final String message = createReturnValueConstraintAssertionErrorMessage(ctMethod, threshold);
            weaveReturnValueConstraintAssertion(ctMethod, conditionExpression, message);
        } catch (final ThresholdOutOfBoundsException e) {
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(e.getDescription(), ctMethod, targetAnnotation);
        }
    }

    private String createReturnValueConstraintAssertionErrorMessage(final CtMethod ctMethod, final double threshold) {
        // Uses the same pattern as for parameters, with the fixed name "return value" and the
        // inherited RETURN_VALUE_IDENTIFIER spliced in as the value.
        return MessageFormat.format(ASSERTION_ERROR_MESSAGE_PATTERN, "return value", RETURN_VALUE_IDENTIFIER, ctMethod.getLongName(), comparativeOperatorDescription, "" + threshold);
    }

    private void weavePrerequisiteReturnValueConstraintAssertionIfNeeded(final CtMethod ctMethod, final javassist.bytecode.annotation.Annotation targetAnnotation, final CtClass returnType) throws IllegalUseOfReturnValueConstraintAnnotationException {
        if (!JavassistUtils.isPrimitive(returnType)) {
            notNullAssertionWeaver.weaveNotNullReturnValueConstraintAssertion(ctMethod);
        }
    }

    /**
     * Static and public so the generators in the subpackage can throw it; because it is static,
     * the annotation class must be passed in rather than read from the weaver.
     */
    public static class ThresholdOutOfBoundsException extends Exception {
        private final String description;
        public ThresholdOutOfBoundsException(final CtBehavior ctBehavior, final double threshold, final boolean isGreater, final String limit, final CtClass type, final Class<? extends Annotation> targetConstraintAnnotation) {
            this.description = createThresholdOutOfBoundsErrorMessage(threshold, isGreater, limit, type, targetConstraintAnnotation);
        }
        private String createThresholdOutOfBoundsErrorMessage(final double threshold, final boolean isGreater, final String limit, final CtClass type, final Class<? extends Annotation> targetConstraintAnnotation) {
            // The limit arrives as ready-made text. E.g. for BigInteger with isGreater true and
            // threshold 1.0E19: "threshold for java.math.BigInteger must not be greater than
            // Long.MAX_VALUE[=9223372036854775807]. your setting is @<simple name>(1.0E19)."
            return MessageFormat.format(WEAVING_ERROR_THRESHOLD_OUT_OF_BOUNDS_MESSAGE_PATTERN, type.getName(), isGreater ? "greater" : "less", "" + limit, targetConstraintAnnotation.getSimpleName(), ""+threshold);
        }
        public String getDescription() {
            return description;
        }
    }

    private String createAssertionErrorCondition(final CtBehavior ctBehavior, final CtClass type, final String valueIdentifier, final double threshold) throws ThresholdOutOfBoundsException {
        // The generators choose an expression by the value's type and throw
        // ThresholdOutOfBoundsException when the threshold exceeds that type's limits.
        return comparableNumberAssertionConditionExpressionGenerators.getAssertionErrorCondition(ctBehavior, type, valueIdentifier, threshold);
    }

    @Override
    public boolean isSupportedType(final CtClass type) {
        // A type counts as supported exactly when the generators report support for it.
        return comparableNumberAssertionConditionExpressionGenerators.isSupported(type);
    }

}
