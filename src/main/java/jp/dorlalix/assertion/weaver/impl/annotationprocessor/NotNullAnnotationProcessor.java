package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * NotNull 制約アノテーションに対応するアサーションを織り込むプロセッサです。
 */
public class NotNullAnnotationProcessor extends AbstractConstraintAnnotationProcessor {
    
    private static final String PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN =
            "null must not be used as a parameter {0} of {1}.";
    
    private static final String RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN =
            "{0} is not supposed to return null.";
    
    public NotNullAnnotationProcessor() {
        super(NotNull.class);
    }
    
    @Override
    protected boolean isSupportedType(final CtClass ctClass) {
        // Only primitives are rejected, since they can never hold null. Arrays and every other
        // reference type are accepted.
        return !ctClass.isPrimitive();
    }
    
    @Override
    protected void doWeaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final Annotation annotation) throws IllegalUseOfConstraintAnnotationException {
        weaveNotNullParameterConstraintAssertion(ctBehavior, paramIndex);
    }
    
    /**
     * Public and declares no checked exceptions, so NotEmptyWeaverImpl can weave this same null
     * check as its prerequisite.
     */
    public void weaveNotNullParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex) {
        final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(ctBehavior, paramIndex);
        final String assertionErrorCondition = createAssertionErrorCondition(paramValueIdentifier);
        final String assertionErrorMessage = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex);
        weaveParameterConstraintAssertion(ctBehavior, assertionErrorCondition, assertionErrorMessage);
    }

    @Override
    protected void doWeaveReturnValueConstraintAssertion(final CtMethod ctMethod, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        weaveNotNullReturnValueConstraintAssertion(ctMethod);
    }
    
    /**
     * Final: NotEmptyWeaverImpl relies on this method for its return-value null prerequisite, and
     * subclasses cannot override it.
     */
    public final void weaveNotNullReturnValueConstraintAssertion(final CtMethod ctMethod) {
        final String assertionErrorCondition = createAssertionErrorCondition(RETURN_VALUE_IDENTIFIER);
        final String assertionErrorMessage = createReturnValueConstraintAssertionErrorMessage(ctMethod);
        weaveReturnValueConstraintAssertion(ctMethod, assertionErrorCondition, assertionErrorMessage);
    }
    
    private String createParameterConstraintAssertionErrorMessage(final CtBehavior ctBehavior, final int paramIndex) {
        final String paramInfoStr = createParamInfoStrForJavassist(ctBehavior, paramIndex);
        // MessageFormat treats a single quote as an escape, so an apostrophe added to a pattern
        // would be lost. These patterns have none.
        return MessageFormat.format(PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                                         paramInfoStr, ctBehavior.getLongName());
    }
    
    private String createReturnValueConstraintAssertionErrorMessage(final CtMethod ctMethod) {
        return MessageFormat.format(RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                                         ctMethod.getLongName());
    }
    
    private String createAssertionErrorCondition(final String paramValueIdentifier) {
        // Source text compiled by Javassist. For an identifier s the condition is "s == null", and
        // the assertion fails when it holds.
        return paramValueIdentifier + " == null";
    }
}
