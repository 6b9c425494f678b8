package jp.dorlalix.assertion.constraints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The parameter or the return value must be neither less than {@link #min()} nor greater than {@link #max()}.
 */
@ConstraintAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Range
{
    double min();

    double max();
}
