/*
 * Base for constraint weavers. It holds the annotation type a subclass handles and builds the Java
 * source of a single if-throw guard that subclasses inject into method bodies. Parameter guards
 * throw IllegalArgumentException and return-value guards throw IllegalStateException, and both go
 * through one private builder.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import java.lang.annotation.Annotation;

import jp.dorlalix.assertion.weaver.impl.core.ConstraintAnnotationAssertionWeaver;

public abstract class AbstractAssertionWeaver implements ConstraintAnnotationAssertionWeaver {

    /**
     * The constraint annotation class this weaver is registered for. It is exposed through
     * getTargetConstraintAnnotation, and subclasses use it in messages.
     */
    protected final Class<? extends Annotation>
    targetConstraintAnnotation;

    public AbstractAssertionWeaver(Class<? extends Annotation> targetConstraintAnnotation) {
        this.targetConstraintAnnotation = targetConstraintAnnotation;
    }

    public Class<? extends Annotation> getTargetConstraintAnnotation() {
        return targetConstraintAnnotation;
    }

    protected final String generateParameterAssrtionStatement(String assertionErrorCondition, String message) {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalArgumentException.class.getSimpleName());
    }

    protected final String generateReturnValueAssrtionStatement(String assertionErrorCondition, String message) {
        return generateAssrtionStatement(assertionErrorCondition, message, IllegalStateException.class.getSimpleName());
    }

    /**
     * The condition and message are pasted in as given, and the message lands inside a string
     * literal. Callers may therefore splice runtime expressions into it by closing and reopening
     * the quotes. For example, condition "v == null" with message "x" gives: if (v == null) throw
     * new IllegalArgumentException("x");
     */
    private final String generateAssrtionStatement(String assertionErrorCondition, String message, String exceptionName) {
        return new StringBuilder()
                .append("if (")
                .append(assertionErrorCondition)
                .append(") throw new ")
                .append(exceptionName)
                .append("(\"")
                .append(message)
                .append("\");")
                .toString();
    }
}
