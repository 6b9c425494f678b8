/*
 * Weaves range assertions by reusing the Min and Max weavers rather than generating its own
 * condition code. The parameter and return-value paths read the "min" and "max" members of the
 * annotation as doubles. They reject NaN or infinite values through a private exception, then
 * weave the Min check with min and the Max check with max. The private exception and a
 * ThresholdOutOfBoundsException from the number-comparing weavers are rethrown as the library's
 * illegal-use exceptions, which carry the offending behavior and annotation. Two public methods
 * skip annotation reading and take min and max directly.
 */
package jp.dorlalix.assertion.weaver.impl.annotationprocessor;

import java.text.MessageFormat;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.DoubleMemberValue;

import jp.dorlalix.assertion.constraints.NotNull;
import jp.dorlalix.assertion.constraints.Range;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.numbercomparing.AbstractNumberComparingAssertionWeaver;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;

public class RangeWeaverImpl extends AbstractConstraintAnnotationProcessor {
    
    private final MaxWeaverImpl maxAssertionWeaver = new MaxWeaverImpl();
    
    private final MinWeaverImpl minAssertionWeaver = new MinWeaverImpl();
    
    private static final String WEAVING_ERROR_NON_FINITE_THRESHOLD_MESSAGE_PATTERN =
            "{0} is not supported by @{1} as a annotation parameter.";
    
    public RangeWeaverImpl() {
        super(Range.class);
    }
    
    @Override
    protected boolean isSupportedType(@NotNull final CtClass ctClass) {
        // A type qualifies only if both delegate weavers accept it, since each of them weaves its
        // own assertion on the same value.
        return maxAssertionWeaver.isSupportedType(ctClass) && minAssertionWeaver.isSupportedType(ctClass);
    }
    
    /**
     * Converts the internal threshold failures into
     * IllegalUseOfParameterConstraintAnnotationExceptionImpl, keeping their description text and
     * adding the parameter index, behavior and annotation.
     */
    @Override
    protected void doWeaveParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final Annotation annotation) throws IllegalUseOfConstraintAnnotationException {
        try {
            weavePrerequisiteParameterConstraintAssertion(ctBehavior, paramIndex, annotation);
        } catch (final NonFiniteThresholdException e) {
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(e.getDescription(), paramIndex, ctBehavior, annotation);
        } catch (final AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException e) {
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(e.getDescription(), paramIndex, ctBehavior, annotation);
        }
    }
    
    /**
     * Reads the "min" member as a DoubleMemberValue and returns it only if it is finite. NaN,
     * positive infinity and negative infinity all throw NonFiniteThresholdException.
     */
    private double getMinThreshold(final CtBehavior ctBehavior, final Annotation annotation) throws NonFiniteThresholdException {
        final double threshold = DoubleMemberValue.class.cast(annotation.getMemberValue("min")).getValue();
        if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
            throw new NonFiniteThresholdException(ctBehavior, threshold);
        } else {
            return threshold;
        }
    }
    
    /**
     * Same rule as getMinThreshold, applied to the "max" member.
     */
    private double getMaxThreshold(final CtBehavior ctBehavior, final Annotation annotation) throws NonFiniteThresholdException {
        final double threshold = DoubleMemberValue.class.cast(annotation.getMemberValue("max")).getValue();
        if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
            throw new NonFiniteThresholdException(ctBehavior, threshold);
        } else {
            return threshold;
        }
    }
    
    /**
     * Non-static so the message can read targetConstraintAnnotation from the enclosing processor.
     * The description is computed once in the constructor.
     */
    private class NonFiniteThresholdException extends Exception {
        
        private final String description;
        
        public NonFiniteThresholdException(final CtBehavior ctBehavior, final double threshold) {
            description = createNonFiniteThresholdErrorMessage(threshold);
        }
        
        private String createNonFiniteThresholdErrorMessage(final double threshold) {
            return MessageFormat.format(WEAVING_ERROR_NON_FINITE_THRESHOLD_MESSAGE_PATTERN,
                                        "" + threshold, targetConstraintAnnotation.getSimpleName());
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Min is read before max, so when both are non-finite only the min value appears in the error.
     */
    private void weavePrerequisiteParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final Annotation annotation) throws IllegalUseOfConstraintAnnotationException, AbstractNumberComparingAssertionWeaver.ThresholdOutOfBoundsException, NonFiniteThresholdException {
        final double min = getMinThreshold(ctBehavior, annotation);
        final double max = getMaxThreshold(ctBehavior, annotation);
        weaveRangeParameterConstraintAssertion(ctBehavior, paramIndex, min, max, annotation);
    }
    
    /**
     * With min 0 and max 10, this weaves MinWeaverImpl's check with 0 and then MaxWeaverImpl's
     * check with 10 on the same parameter.
     */
    public void weaveRangeParameterConstraintAssertion(final CtBehavior ctBehavior, final int paramIndex, final double min, final double max, final Annotation annotation) throws IllegalUseOfConstraintAnnotationException{
        minAssertionWeaver.weaveNumberComparingParameterConstraintAssertion(ctBehavior, paramIndex, min, annotation);
        maxAssertionWeaver.weaveNumberComparingParameterConstraintAssertion(ctBehavior, paramIndex, max, annotation);
    }
    
    /**
     * Only NonFiniteThresholdException is translated on this path. It becomes
     * IllegalUseOfReturnValueConstraintAnnotationExceptionImpl with the method and annotation.
     */
    @Override
    protected void doWeaveReturnValueConstraintAssertion(final CtMethod ctMethod, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        try {
            weavePrerequisiteReturnValueConstraintAssertion(ctMethod, annotation);
        } catch (final NonFiniteThresholdException e) {
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(e.getDescription(), ctMethod, annotation);
        }
    }
    
    private void weavePrerequisiteReturnValueConstraintAssertion(final CtMethod ctMethod, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException, NonFiniteThresholdException {
        final double min = getMinThreshold(ctMethod, annotation);
        final double max = getMaxThreshold(ctMethod, annotation);
        minAssertionWeaver.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, min, annotation);
        maxAssertionWeaver.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, max, annotation);
    }
    
    /**
     * Takes the thresholds as given; the finiteness check in getMinThreshold and getMaxThreshold
     * is not applied on this path.
     */
    public void weaveRangeReturnValueConstraintAssertion(final CtMethod ctMethod, final double min, final double max, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        minAssertionWeaver.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, min, annotation);
        maxAssertionWeaver.weaveNumberComparingReturnValueConstraintAssertion(ctMethod, max, annotation);
    }
}
