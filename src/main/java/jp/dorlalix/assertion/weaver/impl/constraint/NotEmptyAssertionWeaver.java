/*
 * Weaves emptiness checks for CharSequence, array and Collection values. Each path validates the
 * type, then builds an if-throw from length(), length or size() and inserts it at the start of the
 * body for parameters or the end for return values. It also weaves a null guard through
 * NotNullAssertionWeaver, so a null value is reported as null and does not fail inside the
 * emptiness test. Compile failures of the injected code become IllegalStateException.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotEmpty;
import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverUtils;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class NotEmptyAssertionWeaver extends AbstractAssertionWeaver {

    /**
     * Supplies the null guard and is passed the NotEmpty annotation for its descriptions.
     */
    private NotNullAssertionWeaver notNullAssertionWeaver = new NotNullAssertionWeaver();

    public NotEmptyAssertionWeaver() {
        super(NotEmpty.class);
    }

    @Override
    public void weaveParameterConstraintAssertion(CtBehavior target, int paramIndex, Annotation annotation) throws IllegalUseOfParameterConstraintAnnotationException {
        // Validation runs first, so nothing is inserted for a rejected type.
        validateParameterConstraint(target, paramIndex, annotation);
        doWeaveParameterConstraintAssertion(target, paramIndex, annotation);
    }

    private void validateParameterConstraint(CtBehavior target, int paramIndex, Annotation annotation) throws IllegalUseOfParameterConstraintAnnotationException {
        final CtClass paramType = JavassistUtils.getParameterType(target, paramIndex);

        if (!isValidType(paramType)) {
            final String description = WeaverUtils.createSimpleDescription(target, paramType, annotation);
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(description, paramIndex, target, annotation);
        }
    }

    /**
     * The type is looked up again here rather than passed in from the validation step.
     */
    private void doWeaveParameterConstraintAssertion(CtBehavior target, int paramIndex, Annotation annotation) throws IllegalUseOfParameterConstraintAnnotationException {
        final CtClass paramType = JavassistUtils.getParameterType(target, paramIndex);
        final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(target, paramIndex);

        try {
            final String valueName = "parameter " + paramIndex + "(zero base)";
            final String assertionStatement = createAssertionStatement(target, paramType, paramValueIdentifier, annotation, valueName, true);

            // Abstract targets have no body; the null-guard call below still runs and makes its
            // own abstract check.
            if (!JavassistUtils.isAbstract(target)) {
                target.insertBefore(assertionStatement);
            }

            // CtBehavior.insertBefore puts code at the very start of the body, so this later
            // insertion ends up ahead of the emptiness guard. A null argument therefore fails as
            // "is null" rather than with a NullPointerException from length() or size().
            notNullAssertionWeaver.weaveParameterConstraintAssertion(target, paramIndex, annotation);
        }
        catch (CannotCompileException cause) {
            // The Javassist compile error is kept as the cause.
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    @Override
    public void weaveReturnValueConstraintAssertion(CtMethod ctMethod, Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);
        validateReturnTypeConstraint(ctMethod, returnType, annotation);
        doWeaveReturnTypeConstraintAssertion(ctMethod, annotation);
    }

    private void validateReturnTypeConstraint(CtMethod ctMethod, CtClass returnType, Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        if (!isValidType(returnType)) {
            final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
        }
    }

    private void doWeaveReturnTypeConstraintAssertion(CtMethod ctMethod, Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);

        try {
            // insertAfter appends, so the null guard added here runs before the emptiness guard
            // appended next.
            notNullAssertionWeaver.weaveReturnValueConstraintAssertion(ctMethod, annotation);

            final String valueName = "return value";
            final String assertionStatement = createAssertionStatement(ctMethod, returnType, "$_", annotation, valueName, false);

            if (!JavassistUtils.isAbstract(ctMethod)) {
                ctMethod.insertAfter(assertionStatement);
            }
        }
        catch (CannotCompileException cause) {
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    /**
     * Produces, for example, if (v.length() <= 0) throw new IllegalArgumentException("parameter
     * 0(zero base) is empty."); where v stands for the identifier passed in.
     */
    @NotEmpty
    private String createAssertionStatement(
        @NotNull CtBehavior target,
        @NotNull CtClass type,
        @NotEmpty String valueIdentifierJavaExpression,
        @NotNull Annotation annotation,
        @NotEmpty String valueName,
        boolean isParam)
    {
        final String assertionErrorConditionJavaSource;

        // The order of tests matters only if a type matched more than one; CharSequence is tried
        // first. Arrays use the length field rather than a method.
        if (JavassistUtils.isAssignableToCharSequence(type)) {
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".length() <= 0";
        }
        else if (type.isArray()) {
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".length <= 0";
        }
        else if (JavassistUtils.isAssignableToCollection(type)) {
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".size() <= 0";
        }
        else {
            // Both callers reject other types through isValidType first, so this is reached only
            // if that method and these branches drift apart.
            throw new IllegalStateException("Unexpected type : " + type.getName());
        }

        final String message = valueName + " is empty.";

        final String assertionStatement;
        if (isParam) {
            assertionStatement
            = generateParameterAssrtionStatement(assertionErrorConditionJavaSource, message);
        }
        else {
            assertionStatement
            = generateReturnValueAssrtionStatement(assertionErrorConditionJavaSource, message);
        }
        return assertionStatement;
    }

    /**
     * Must accept exactly the types handled by the branches of createAssertionStatement.
     */
    private boolean isValidType(@NotNull CtClass paramType) {
        return JavassistUtils.isAssignableToCharSequence(paramType) ||
               paramType.isArray() ||
               JavassistUtils.isAssignableToCollection(paramType);
    }
}
