/*
 * Injects "must not be empty" assertions into annotated parameters and return values of Javassist
 * behaviors. It handles CharSequence, array and Collection types. For each target it builds a
 * Javassist source condition that is true when the value is empty. It then builds a message with
 * MessageFormat and passes both to the superclass weaving methods. A not-null assertion for the
 * same target is also woven by a delegated NotNullAnnotationProcessor, after the emptiness
 * assertion for parameters and before it for return values.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class NotEmptyWeaverImpl extends AbstractConstraintAnnotationProcessor {
    
    /**
     * {0} is filled with the parameter description from createParamInfoStrForJavassist and {1}
     * with the behavior's long name.
     */
    private static final String PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN =
            "a parameter {0} of {1} must not be empty.";
    
    private static final String RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN =
            "{0} is not supposed to return empty value.";
    
    /**
     * Used only to add the not-null assertion for the same parameter or return value that the
     * emptiness check covers.
     */
    private final NotNullAnnotationProcessor notNullAssertionWeaver = new NotNullAnnotationProcessor();
    
    public NotEmptyWeaverImpl() {
        super(NotEmpty.class);
    }
    
    /**
     * Must accept exactly the types that createAssertionErrorCondition has a branch for; any other
     * type would reach its IllegalStateException.
     */
    @Override
    protected boolean isSupportedType(@NotNull final CtClass ctClass) {
        return JavassistUtils.isAssignableToCharSequence(ctClass)
               || ctClass.isArray()
               || JavassistUtils.isAssignableToCollection(ctClass);
    }
    
    @Override
    protected void doWeaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final Annotation annotation) throws IllegalUseOfConstraintAnnotationException {
        weaveNotEmptyParameterConstraintAssertion(ctBehavior, paramIndex);
    }
    
    /**
     * Resolves the parameter's identifier and declared type, then weaves the emptiness assertion,
     * then the not-null assertion for the same index.
     */
    public void weaveNotEmptyParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex) throws IllegalUseOfConstraintAnnotationException {
        final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(ctBehavior, paramIndex);
        final CtClass paramType = JavassistUtils.getParameterType(ctBehavior, paramIndex);
        final String assertionErrorCondition = createAssertionErrorCondition(paramType, paramValueIdentifier);
        final String assertionErrorMessage = createParameterConstraintAssertionErrorMessage(ctBehavior, paramIndex);
        weaveParameterConstraintAssertion(ctBehavior, assertionErrorCondition, assertionErrorMessage);
        weavePrerequisiteParameterConstraintAssertion(ctBehavior, paramIndex, paramValueIdentifier);
    }
    
    private String createParameterConstraintAssertionErrorMessage(final CtBehavior ctBehavior, final int paramIndex) {
        final String paramInfoStr = createParamInfoStrForJavassist(ctBehavior, paramIndex);
        return MessageFormat.format(PARAMETER_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN,
                                         paramInfoStr, ctBehavior.getLongName());
    }
    
    private void weavePrerequisiteParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final String paramValueIdentifier) throws IllegalUseOfConstraintAnnotationException {
        notNullAssertionWeaver.weaveNotNullParameterConstraintAssertion(ctBehavior, paramIndex);
    }
    
    @Override
    protected void doWeaveReturnValueConstraintAssertion(final CtMethod ctMethod, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        weaveNotEmptReturnValueConstraintAssertion(ctMethod);
    }
    
    /**
     * Unlike the parameter path, the not-null assertion is woven here before the emptiness
     * assertion.
     */
    public void weaveNotEmptReturnValueConstraintAssertion(final CtMethod ctMethod) throws IllegalUseOfReturnValueConstraintAnnotationException {
        weavePrerequisiteReturnValueConstraintAssertion(ctMethod);
        final String assertionErrorCondition = createAssertionErrorCondition(JavassistUtils.getReturnType(ctMethod), RETURN_VALUE_IDENTIFIER);
        final String assertionErrorMessage = createReturnValueConstraintAssertionErrorMessage(ctMethod);
        weaveReturnValueConstraintAssertion(ctMethod, assertionErrorCondition, assertionErrorMessage);
    }
    
    private void weavePrerequisiteReturnValueConstraintAssertion(final CtMethod ctMethod) throws IllegalUseOfReturnValueConstraintAnnotationException {
        notNullAssertionWeaver.weaveNotNullReturnValueConstraintAssertion(ctMethod);
    }
    
    private String createReturnValueConstraintAssertionErrorMessage(final CtMethod ctMethod) {
        return MessageFormat.format(RETURN_VALUE_CONSTRAINT_ASSERTION_ERROR_MESSAGE_PATTERN, ctMethod.getLongName());
    }
    
    /**
     * Branches are tested in order, so a type that is a CharSequence uses length() even if it also
     * matched a later branch. For example, a String parameter with identifier X yields "X.length()
     * <= 0", an array yields "X.length <= 0" and a List yields "X.size() <= 0".
     */
    private String createAssertionErrorCondition(final CtClass paramType, final String paramValueIdentifier) {
        final String assertionErrorCondition;
        if (JavassistUtils.isAssignableToCharSequence(paramType)) {
            assertionErrorCondition = paramValueIdentifier + ".length() <= 0";
        } else if (paramType.isArray()) {
            assertionErrorCondition = paramValueIdentifier + ".length <= 0";
        } else if (JavassistUtils.isAssignableToCollection(paramType)) {
            assertionErrorCondition = paramValueIdentifier + ".size() <= 0";
        } else {
            // Reached only for a type that isSupportedType rejects.
            throw new IllegalStateException("Unexpected type : " + paramType.getName());
        }
        return assertionErrorCondition;
    }
}
