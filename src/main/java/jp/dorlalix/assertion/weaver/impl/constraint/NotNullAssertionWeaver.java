/*
 * Weaves null checks for @NotNull. It puts a guard at the start of a method or constructor that
 * throws IllegalArgumentException for a null parameter, and one at the end of a method that throws
 * IllegalStateException for a null return. The number and emptiness weavers also call it, passing
 * their own annotation, which is used only in misuse descriptions. Primitive types are rejected as
 * misuse, and abstract targets pass the check but get no code.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverUtils;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class NotNullAssertionWeaver extends AbstractAssertionWeaver {

    public NotNullAssertionWeaver() {
        super(NotNull.class);
    }

    @Override
    public void weaveParameterConstraintAssertion(CtBehavior target, int paramIndex, Annotation annotation) throws IllegalUseOfParameterConstraintAnnotationException {
        final CtClass paramType = JavassistUtils.getParameterType(target, paramIndex);

        // primitives can never be null
        if (paramType.isPrimitive()) {
            final String description = WeaverUtils.createSimpleDescription(target, paramType, annotation);
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(description, paramIndex, target, annotation);
        }

        try {
            final String paramValueIdentifier = JavassistUtils.toParamValueIdentifier(target, paramIndex);
            // For parameter index 2 this yields a guard with condition "<identifier> == null" and
            // message "parameter 2(zero base) is null.".
            final String assertionErrorCondition = paramValueIdentifier + " == null";
            final String message = "parameter " + paramIndex + "(zero base) is null.";

            final String assertionStatement = generateParameterAssrtionStatement(assertionErrorCondition, message);

            // An abstract behavior has no body, so it is only checked, never modified.
            if (!JavassistUtils.isAbstract(target)) {
                target.insertBefore(assertionStatement);
            }
        }
        catch (CannotCompileException cause) {
            // A compile error in the generated guard is rethrown unchecked, with the Javassist
            // exception as its cause.
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }

    @Override
    public void weaveReturnValueConstraintAssertion(CtMethod ctMethod, Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);

        // primitives can never be null
        if (returnType.isPrimitive()) {
            final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
        }

        try {
            // Compares the value being returned, which insertAfter code sees as $_.
            final String assertionErrorCondition = "$_ == null";
            final String message = "return value is null.";

            final String assertionStatement = generateReturnValueAssrtionStatement(assertionErrorCondition, message);

            if (!JavassistUtils.isAbstract(ctMethod)) {
                // Code added with insertAfter runs on normal returns, not when the method exits by
                // throwing.
                ctMethod.insertAfter(assertionStatement);
            }
        }
        catch (CannotCompileException cause) {
            throw new IllegalStateException(cause.getMessage(), cause);
        }
    }
}
