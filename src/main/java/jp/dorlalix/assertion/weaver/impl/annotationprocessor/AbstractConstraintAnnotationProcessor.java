/*
 * Base for processors that turn a constraint annotation on a parameter or return value into a
 * generated Javassist source statement. Each process method first runs
 * WeaverUtils.isAnnotatedByConstraintAnnotation and returns false if that check fails. It then
 * asks the subclass's isSupportedType whether the parameter or return type fits, throwing an
 * illegal-use exception if not, and only then calls the subclass's doWeave hook. Subclasses build
 * a condition and a message and pass them to the protected weave helpers, which wrap them in an
 * if-throw statement: IllegalArgumentException for parameters, IllegalStateException for return
 * values.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import java.lang.annotation.Annotation;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.annotationprocessor.ConstraintAnnotationProcessor;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverUtils;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public abstract class AbstractConstraintAnnotationProcessor implements ConstraintAnnotationProcessor
{
    /**
     * Javassist's name for the result value in inserted source code; it is available to subclasses
     * for return-value conditions.
     */
    public static final String RETURN_VALUE_IDENTIFIER = "$_";

    /**
     * Annotation class this processor handles, fixed at construction and returned by
     * getTargetConstraintAnnotation.
     */
    protected final Class<? extends Annotation> targetConstraintAnnotation;

    public AbstractConstraintAnnotationProcessor(Class<? extends Annotation> targetConstraintAnnotation)
    {
        this.targetConstraintAnnotation = targetConstraintAnnotation;
    }

    public final Class<? extends Annotation> getTargetConstraintAnnotation()
    {
        return this.targetConstraintAnnotation;
    }

    /**
     * Returns false and inserts nothing when the annotation fails the WeaverUtils check; the type
     * check runs before weaving, so an unsupported parameter type throws before any code is added.
     */
    @Override
    public final boolean processParameterConstraintAnnotation(final CtBehavior ctBehavior, final int paramIndex, final javassist.bytecode.annotation.Annotation annotation)
            throws IllegalUseOfConstraintAnnotationException
    {
        final ClassPool classPool = JavassistUtils.getClassPool(ctBehavior);
        if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, annotation))
            return false;

        final CtClass parameterType = JavassistUtils.getParameterType(ctBehavior, paramIndex);
        // Throws for an unsupported type, so doWeaveParameterConstraintAssertion only ever runs
        // for types that isSupportedType accepts.
        this.assertParameterType(ctBehavior, paramIndex, annotation, parameterType);

        this.doWeaveParameterConstraintAssertion(ctBehavior, paramIndex, annotation);

        return true;
    }

    /**
     * Returns silently for supported types; otherwise it builds a short description from the
     * behavior, type and annotation and throws an exception that also carries the index, so a
     * report can name the parameter.
     */
    private void assertParameterType(final CtBehavior ctBehavior,
            final int paramIndex,
            final javassist.bytecode.annotation.Annotation annotation,
            final CtClass parameterType)
    throws IllegalUseOfParameterConstraintAnnotationExceptionImpl
    {
        if (this.isSupportedType(parameterType))
            return;

        final String description = WeaverUtils.createSimpleDescription(ctBehavior, parameterType, annotation);
        throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(description, paramIndex, ctBehavior, annotation);
    }

    /**
     * Subclass hook, called only after both checks pass, with the same behavior, index and
     * annotation.
     */
    protected abstract void doWeaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final javassist.bytecode.annotation.Annotation annotation)
            throws IllegalUseOfConstraintAnnotationException;

    /**
     * Same sequence as the parameter variant, applied to the method's return type; its throws
     * clause is narrowed to the return-value exception.
     */
    public final boolean processReturnValueConstraintAnnotation(final CtMethod ctMethod, final javassist.bytecode.annotation.Annotation annotation)
            throws IllegalUseOfReturnValueConstraintAnnotationException
    {
        final ClassPool classPool = JavassistUtils.getClassPool(ctMethod);
        if (!WeaverUtils.isAnnotatedByConstraintAnnotation(classPool, annotation))
            return false;

        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);
        this.assertReturnType(ctMethod, annotation, returnType);

        this.doWeaveReturnValueConstraintAssertion(ctMethod, annotation);

        return true;
    }

    /**
     * Mirror of assertParameterType; the exception it throws carries the method instead of a
     * parameter index.
     */
    private void assertReturnType(final CtMethod ctMethod,
            final javassist.bytecode.annotation.Annotation annotation,
            final CtClass returnType)
    throws IllegalUseOfReturnValueConstraintAnnotationExceptionImpl
    {
        if (this.isSupportedType(returnType))
            return;

        final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
        throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
    }

    /**
     * Subclass hook, called only after the annotation check and the return-type check both pass.
     */
    protected abstract void doWeaveReturnValueConstraintAssertion(final CtMethod ctMethod, final javassist.bytecode.annotation.Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException;

    /**
     * Shared by the parameter and return-value paths, so one rule decides which types either kind
     * of annotation may be placed on.
     */
    protected abstract boolean isSupportedType(final CtClass target);

    protected final String generateParameterAssrtionStatement(final String assertionErrorCondition, final String message)
    {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalArgumentException.class.getSimpleName());
    }

    protected final String generateReturnValueAssrtionStatement(final String assertionErrorCondition, final String message)
    {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalStateException.class.getSimpleName());
    }

    /**
     * Builds one source statement; for example, condition $1 == null, message m and
     * IllegalArgumentException give if ($1 == null) throw new IllegalArgumentException("m");. The
     * message goes between quotes as is, so any quote inside it must already be escaped, which
     * createParamInfoStrForJavassist supplies.
     */
    private String generateAssrtionStatement(final String assertionErrorCondition, final String message, final String exceptionName)
    {
        return "if (" + assertionErrorCondition + ") " +
                "throw new " + exceptionName + "(\"" + message + "\");";
    }

    /**
     * Generates the if-throw statement and passes it to WeaverUtils.insertParameterAssertion; the
     * condition must be valid Javassist source for this behavior.
     */
    protected final void weaveParameterConstraintAssertion(
            final CtBehavior ctBehavior, final String assertionErrorCondition, final String message)
    {
        final String assertionStatement = this.generateParameterAssrtionStatement(assertionErrorCondition, message);
        WeaverUtils.insertParameterAssertion(ctBehavior, assertionStatement);
    }

    /**
     * Return-value counterpart: it throws IllegalStateException and goes through
     * WeaverUtils.insertReturnValueAssertion instead.
     */
    protected final void weaveReturnValueConstraintAssertion(
            final CtMethod ctMethod, final String assertionErrorCondition, final String message)
    {
        final String assertionStatement = this.generateReturnValueAssrtionStatement(assertionErrorCondition, message);
        WeaverUtils.insertReturnValueAssertion(ctMethod, assertionStatement);
    }

    /**
     * Label meant for inside the generated message literal; for index 2 named count it yields
     * \"count\"(index=2), which the generated code then shows as "count"(index=2).
     */
    protected final String createParamInfoStrForJavassist(final CtBehavior ctBehavior, final int paramIndex)
    {
        String paramInfoStr;
        try
        {
            paramInfoStr = "\\\"" + JavassistUtils.getParameterName(ctBehavior, paramIndex) + "\\\"(index=" + paramIndex + ")"; // quotes escaped for embedding in generated Javassist source
        }
        catch (JavassistUtils.NoAvailableParameterNameInfoException e)
        {
            // Only a missing name is caught; the bare index, such as 2, still identifies the
            // parameter.
            paramInfoStr = "" + paramIndex;
        }
        return paramInfoStr;
    }

    /**
     * Same label with plain quotes, for example "count"(index=2), for text that is not placed
     * inside a generated string literal; without name info it falls back to the bare index.
     */
    protected final String createParamInfoStr(final CtBehavior ctBehavior, final int paramIndex)
    {
        String paramInfoStr;
        try
        {
            paramInfoStr = "\"" + JavassistUtils.getParameterName(ctBehavior, paramIndex) + "\"(index=" + paramIndex + ")";
        }
        catch (JavassistUtils.NoAvailableParameterNameInfoException e)
        {
            paramInfoStr = "" + paramIndex;
        }
        return paramInfoStr;
    }
}
