/*
 * Weaves numeric threshold checks for a constraint annotation whose double "value" member is
 * compared with a parameter or return value. A subclass supplies the operator, which forms the
 * failure condition, and the word used in the message. Each weave path checks the declared type,
 * reads the threshold and range-checks it for that type, and builds an if-throw through the base
 * class. It then injects that at the start or end of the body, and reference-typed values also get
 * a null guard from a NotNullAssertionWeaver. Threshold problems are raised internally as
 * InvalidAnnotationValueException and rethrown as the public illegal-use exceptions.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import java.lang.annotation.Annotation;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.DoubleMemberValue;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.impl.core.WeaverUtils;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfParameterConstraintAnnotationExceptionImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public abstract class AbstractNumberComparingAssertionWeaver extends AbstractAssertionWeaver {

    /**
     * Adds the null guard for boxed, BigInteger, BigDecimal and atomic values. It is handed the
     * numeric annotation, not a NotNull one.
     */
    private NotNullAssertionWeaver notNullAssertionWeaver = new NotNullAssertionWeaver();

    /**
     * Operator placed between value and threshold in the generated condition. The guard throws
     * when the condition is true, so the operator must describe the violating side.
     */
    private final String
    comparator;

    /**
     * Word used in the failure message, as in "... is <word> than <threshold>.".
     */
    private final String
    comparativeWordForNumberOutOfBounds;

    public AbstractNumberComparingAssertionWeaver(
        Class<? extends Annotation> targetConstraintAnnotation,
        String comparator,
        String comparativeWordForNumberOutOfBounds)
    {
        super(targetConstraintAnnotation);
        this.comparator = comparator;
        this.comparativeWordForNumberOutOfBounds = comparativeWordForNumberOutOfBounds;
    }

    /**
     * Text shown after "@" in error descriptions; subclasses may override it.
     */
    protected String getAnnotationPresentationString() {
        return targetConstraintAnnotation.getSimpleName();
    }

    @Override
    public void weaveParameterConstraintAssertion(CtBehavior ctBehavior, int paramIndex, javassist.bytecode.annotation.Annotation annotation) throws IllegalUseOfParameterConstraintAnnotationException {
        final CtClass paramType = JavassistUtils.getParameterType(ctBehavior, paramIndex);

        // Rejecting the type up front means createAssertionStatement only ever sees types that
        // isValidType accepts.
        if (!isValidType(paramType)) {
            final String description = WeaverUtils.createSimpleDescription(ctBehavior, paramType, annotation);
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(description, paramIndex, ctBehavior, annotation);
        }

        try {
            final String
            valueName = "parameter " + paramIndex + "(zero base)";

            final String
            paramValueIdentifier = JavassistUtils.toParamValueIdentifier(ctBehavior, paramIndex);

            // The statement is built even for abstract targets, so a bad threshold is reported for
            // an abstract declaration before the early return.
            final String
            assertionStatement = createAssertionStatement(ctBehavior, paramType, paramValueIdentifier, annotation, valueName, true);

            // Abstract behaviors have no body to change; returning here also skips the null guard.
            if (JavassistUtils.isAbstract(ctBehavior)) {
                return;
            }

            JavassistUtils.insertBefore(ctBehavior, assertionStatement);

            // Primitives cannot be null, so only reference types get the extra guard. It is woven
            // after the range guard here but before it on the return path, matching insertBefore
            // prepending and insertAfter appending.
            if (!JavassistUtils.isPrimitive(paramType)) {
                notNullAssertionWeaver.weaveParameterConstraintAssertion(ctBehavior, paramIndex, annotation);
            }
        }
        catch (InvalidAnnotationValueException cause) {
            // Only the description is carried into the public exception.
            throw new IllegalUseOfParameterConstraintAnnotationExceptionImpl(cause.getDescription(), paramIndex, ctBehavior, annotation);
        }
    }

    @Override
    public void weaveReturnValueConstraintAssertion(CtMethod ctMethod, javassist.bytecode.annotation.Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
        final CtClass returnType = JavassistUtils.getReturnType(ctMethod);

        if (!isValidType(returnType)) {
            final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
        }

        try {
            // The null guard is appended first, so at runtime it runs before the range guard
            // appended below.
            if (!JavassistUtils.isPrimitive(returnType)) {
                notNullAssertionWeaver.weaveReturnValueConstraintAssertion(ctMethod, annotation);
            }

            final String valueName = "return value";
            // "$_" is the Javassist identifier for the return value in insertAfter code.
            final String assertionStatement = createAssertionStatement(ctMethod, returnType, "$_", annotation, valueName, false);

            if (!JavassistUtils.isAbstract(ctMethod)) {
                JavassistUtils.insertAfter(ctMethod, assertionStatement);
            }
        }
        catch (InvalidAnnotationValueException cause) {
            throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(cause.getDescription(), ctMethod, annotation);
        }
    }

    /**
     * Builds the full if-throw source for one value. It reads the threshold, checks it against the
     * range of the value's type, and picks an expression that yields the number: the value itself
     * for primitives, or an xxxValue() call for wrappers, atomics and big numbers. It then formats
     * a message that embeds the runtime value.
     */
    private String createAssertionStatement(
        CtBehavior target,
        CtClass type,
        String valueIdentifierJavaExpression,
        javassist.bytecode.annotation.Annotation annotation,
        String valueName,
        boolean isParam) throws InvalidAnnotationValueException
    {
        final double threshold;
        {
            final DoubleMemberValue member = DoubleMemberValue.class.cast(annotation.getMemberValue("value"));
            threshold = member.getValue();

            // The threshold is concatenated into Java source. NaN or infinity would print as "NaN"
            // or "Infinity", which are not numeric literals.
            if (Double.isNaN(threshold) || Double.isInfinite(threshold)) {
                throw new InvalidAnnotationValueException("" + threshold + " is not supported by @" + getAnnotationPresentationString() + " at " + target.getLongName());
            }
        }

        // The threshold prints in Double.toString form, so 5 becomes "5.0" and the comparison
        // happens in double. For example, a primitive int v with operator "<" and threshold 5
        // yields "v < 5.0".
        String assertionErrorConditionJavaSource;

        if (JavassistUtils.isPrimitiveByte(type)) {
            // Thresholds outside -128..127 are rejected here, before any source is produced.
            assertByte(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isByte(type)) {
            assertByte(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".byteValue() " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isPrimitiveShort(type)) {
            assertShort(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isShort(type)) {
            assertShort(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".shortValue() " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isPrimitiveInt(type)) {
            assertInt(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isInteger(type) || JavassistUtils.isAtomicInteger(type)) {
            assertInt(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".intValue() " + comparator + " " + threshold;
        }
        else if (JavassistUtils.isPrimitiveLong(type)) {
            assertLong(target, valueName, threshold);
            // From long onward a "(double)" prefix is put before the literal. Threshold 3 gives "v
            // > (double)3.0".
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isLong(type) || JavassistUtils.isAtomicLong(type)) {
            assertLong(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".longValue() " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isPrimitiveFloat(type)) {
            assertFloat(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isFloat(type)) {
            assertFloat(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".floatValue() " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isPrimitiveDouble(type)) {
            // There is no range check for double: NaN and infinity were rejected above, and any
            // finite threshold is a valid double.
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + " " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isDouble(type)) {
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".doubleValue() " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isBigInteger(type)) {
            // BigInteger is compared through doubleValue(), while its threshold is held to the
            // long range.
            assertBigInteger(target, valueName, threshold);
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".doubleValue() " + comparator + " (double)" + threshold;
        }
        else if (JavassistUtils.isBigDecimal(type)) {
            // BigDecimal is compared through doubleValue() with no range check on the threshold.
            assertionErrorConditionJavaSource = valueIdentifierJavaExpression + ".doubleValue() " + comparator + " (double)" + threshold;
        }
        else {
            // Both callers filter with isValidType first. This is reached only for a type
            // isValidType accepts that no branch above matches.
            throw new IllegalStateException("Unexpected type : " + type.getName());
        }

        // The \"+ and +\" pieces close and reopen the literal the base builder wraps around the
        // message. With valueName "return value", identifier "$_", word "less" and threshold 0,
        // the runtime text is "return value[=" + $_ + "] is less than 0.0."
        final String message = valueName + "[=\"+" + valueIdentifierJavaExpression + "+\"] is " + comparativeWordForNumberOutOfBounds + " than " + threshold + ".";

        final String assertionStatement;
        // isParam selects IllegalArgumentException for parameters and IllegalStateException for
        // return values.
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
     * The bounds are inclusive and fractions are allowed: 127.0 and 1.5 pass, 128.0 throws.
     */
    protected void assertByte(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Byte.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Byte.MAX_VALUE[=" + Byte.MAX_VALUE + "]");
        }
        if (threshold < Byte.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "Byte.MIN_VALUE[=" + Byte.MIN_VALUE + "]");
        }
    }

    /**
     * Inclusive bounds -32768..32767, checked the same way as bytes.
     */
    protected void assertShort(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Short.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Short.MAX_VALUE[=" + Short.MAX_VALUE + "]");
        }
        if (threshold < Short.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "Short.MIN_VALUE[=" + Short.MIN_VALUE + "]");
        }
    }

    /**
     * Integer bounds are compared as doubles, so both are exact.
     */
    protected void assertInt(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Integer.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Integer.MAX_VALUE[=" + Integer.MAX_VALUE + "]");
        }
        if (threshold < Integer.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "Integer.MIN_VALUE[=" + Integer.MIN_VALUE + "]");
        }
    }

    /**
     * Long.MAX_VALUE widens to 2^63 in this comparison, so a threshold equal to 2^63 is not
     * rejected.
     */
    protected void assertLong(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Long.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
        }
        if (threshold < Long.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
        }
    }

    /**
     * The lower bound is -Float.MAX_VALUE; Float.MIN_VALUE is the smallest positive float, not the
     * most negative one.
     */
    protected void assertFloat(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Float.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Float.MAX_VALUE[=" + Float.MAX_VALUE + "]");
        }
        if (threshold < -Float.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "-Float.MAX_VALUE[=" + -Float.MAX_VALUE + "]");
        }
    }

    /**
     * BigInteger thresholds are held to the same long bounds as assertLong.
     */
    protected void assertBigInteger(CtBehavior target, String valueName, double threshold) throws InvalidAnnotationValueException {
        if (threshold > Long.MAX_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, true, "Long.MAX_VALUE[=" + Long.MAX_VALUE + "]");
        }
        if (threshold < Long.MIN_VALUE) {
            throwExceptionForThresholdOutOfBounds(target, valueName, threshold, false, "Long.MIN_VALUE[=" + Long.MIN_VALUE + "]");
        }
    }

    /**
     * Always throws. The flag picks "greater" or "less", and the message names the value, the
     * bound, the annotation with its threshold, and the target.
     */
    private void throwExceptionForThresholdOutOfBounds(CtBehavior target, String valueName, double threshold, boolean greater, String boundsName) throws InvalidAnnotationValueException {
        final String greaterOrLessExpression = greater ? "greater" : "less";
        throw new InvalidAnnotationValueException("Specified value for " + valueName + " is " + greaterOrLessExpression + " than " + boundsName + " : @" + getAnnotationPresentationString() + "(" + threshold + ") : " + target.getLongName());
    }

    /**
     * Public static so the set of accepted types can be checked outside an instance. It must stay
     * in step with the branches of createAssertionStatement.
     */
    public static boolean isValidType(CtClass type) {
        return JavassistUtils.isPrimitiveNumber(type) ||
               JavassistUtils.isByte(type             ) ||
               JavassistUtils.isShort(type            ) ||
               JavassistUtils.isInteger(type          ) ||
               JavassistUtils.isLong(type             ) ||
               JavassistUtils.isFloat(type            ) ||
               JavassistUtils.isDouble(type           ) ||
               JavassistUtils.isBigInteger(type       ) ||
               JavassistUtils.isBigDecimal(type       ) ||
               JavassistUtils.isAtomicInteger(type    ) ||
               JavassistUtils.isAtomicLong(type       );
    }

    /**
     * Checked exception internal to this weaver. Its description becomes the text of the public
     * illegal-use exception.
     */
    class InvalidAnnotationValueException extends Exception {

        private final String
        description;

        public InvalidAnnotationValueException(String description) {
            super(description);
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
