package jp.dorlalix.assertion.weaver.api.annotationprocessor;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;

/**
 * This interface is a contract of each constraint annotation's processor.
 * This processor process its 1 target constraint annotation type.
 * If you want to process a new annotation, then implements this interface.
 *
 */
public interface ConstraintAnnotationProcessor
{
    /**
     * @return Its processor's target constraint annotation type.
     */
    Class<? extends Annotation> getTargetConstraintAnnotation();

    /**
     * Processes this constraint annotation if it's a target annotation type.
     * @param ctBehavior      Whose behavior has this annotated parameter
     * @param paramIndex      This parameter's index
     * @param annotation      Target processing parameter constraint annotation candidate.
     * @throws IllegalUseOfConstraintAnnotationException
     */
    boolean processParameterConstraintAnnotation(final CtBehavior ctBehavior, final int paramIndex, final javassist.bytecode.annotation.Annotation annotation) throws IllegalUseOfConstraintAnnotationException;

    /**
     * Processes this constraint annotation if it's a target annotation type.
     * @param ctMethod        Whose method has this annotated return value
     * @param annotation      Target processing return value constraint annotation candidate.
     * @throws IllegalUseOfReturnValueConstraintAnnotationException
     */
    boolean processReturnValueConstraintAnnotation(final CtMethod ctMethod, final javassist.bytecode.annotation.Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException;
}
