/*
 * Runs WeaverImpl over fixture classes and loads the woven bytes to check runtime behaviour. The
 * checked behaviour covers null, empty and numeric-bound checks, error messages that name the
 * parameter, and detailed reports for illegal annotation uses. It also covers a kept class-file
 * version, refusal of input that needs no weaving or is not a class, and weaving limited to the
 * processors given. In each assertChecked call, the value after the method is one the constraint
 * allows, and the values after it are ones it must refuse.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.assertChecked;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.invoke;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javassist.CtClass;
import javassist.bytecode.annotation.Annotation;

import org.junit.jupiter.api.Test;

import jp.dorlalix.assertion.weaver.api.annotationprocessor.ConstraintAnnotationProcessor;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.fixture.Constrained;
import jp.dorlalix.assertion.weaver.fixture.IllegalUses;
import jp.dorlalix.assertion.weaver.fixture.Names;
import jp.dorlalix.assertion.weaver.fixture.Plain;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.NotNullAnnotationProcessor;
import jp.dorlalix.commons.javassist.JavassistUtils;

class WeaverImplTest {

    /**
     * The no-argument constructor is used here, so every default processor takes part.
     */
    private static Class<?> weave(Class<?> fixture) throws Exception {
        return load(new WeaverImpl().weave(bytes(fixture)));
    }

    @Test
    void notNullRejectsNullParameterAndReturnValue() throws Throwable {
        Class<?> woven = weave(Constrained.class);
        Method notNull = woven.getMethod("notNull", Object.class, Object.class);
        assertChecked(notNull, "value", (Object) null);

        // The message names the parameter in quotes with its index, and the method by its class,
        // its name and its erased parameter types.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> invoke(notNull, null, "value"));
        assertTrue(e.getMessage().contains("\"in\"(index=0)"), e.getMessage());
        assertTrue(e.getMessage().contains(Constrained.class.getName() + ".notNull(java.lang.Object,java.lang.Object)"), e.getMessage());

        // When reflection creates an instance, a failure inside the constructor comes back wrapped
        // in InvocationTargetException, so the message is read from the cause.
        InvocationTargetException c = assertThrows(InvocationTargetException.class, () -> woven.getConstructor(String.class).newInstance((String) null));
        assertTrue(c.getCause().getMessage().contains("\"name\"(index=0)"), c.getCause().getMessage());
    }

    @Test
    void notEmptyRejectsEmptyAndNull() throws Throwable {
        Class<?> woven = weave(Constrained.class);
        assertChecked(woven.getMethod("notEmpty", String.class, String.class), "a", "", null);
        // The int[] and List overloads must refuse an empty array or list as well as null.
        assertChecked(woven.getMethod("notEmpty", int[].class, int[].class), new int[] {1}, new int[0], null);
        assertChecked(woven.getMethod("notEmpty", List.class, List.class), Collections.singletonList(1), Collections.emptyList(), null);
    }

    @Test
    void minAndMaxRejectValuesPastTheBoundForEveryNumberType() throws Throwable {
        // Each "number" overload is told apart by its return type, which also decides how the
        // arguments are built. 5 lies within the bounds the fixture's number methods carry, while
        // 0 and 10 lie outside them.
        int checked = 0;
        for (Method number : weave(Constrained.class).getMethods()) {
            if (!number.getName().equals("number")) continue;
            Class<?> type = number.getReturnType();
            List<Object> bads = new ArrayList<>();
            bads.add(value(type, 0));
            bads.add(value(type, 10));
            // Only boxed and object types can be null, so null is tried only for those overloads.
            if (!type.isPrimitive()) bads.add(null);
            assertChecked(number, value(type, 5), bads.toArray());
            checked++;
        }
        // The count makes the test fail if fewer overloads than the 16 expected number types were
        // found and checked.
        assertEquals(16, checked);
    }

    /**
     * The atomic types have no String constructor, so they are built from the int directly. A
     * primitive type is first mapped to its wrapper, for example int to Integer, which is then
     * built from the text "10".
     */
    private static Object value(Class<?> type, int n) throws Exception {
        if (type == AtomicInteger.class) return new AtomicInteger(n);
        if (type == AtomicLong.class) return new AtomicLong(n);
        if (type.isPrimitive()) type = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
        return type.getConstructor(String.class).newInstance(String.valueOf(n));
    }

    @Test
    void rangeRejectsValuesBelowMinAndAboveMax() throws Throwable {
        // range(int,int) accepts 1 and refuses 0, which is below its lower bound, and 10, which is
        // above its upper bound.
        assertChecked(weave(Constrained.class).getMethod("range", int.class, int.class), 1, 0, 10);
    }

    @Test
    void boundsAtTheEdgeOfTheTypeAreAccepted() throws Throwable {
        Method edge = weave(Constrained.class).getMethod("edge", byte.class, byte.class);
        // Bounds equal to Byte.MIN_VALUE and Byte.MAX_VALUE are legal for byte, so the weave
        // succeeds and both extreme values pass. By contrast, 128 in MaxOverByte is one past the
        // limit and is refused.
        assertEquals(Byte.MAX_VALUE, invoke(edge, Byte.MIN_VALUE, Byte.MAX_VALUE));
    }

    @Test
    void illegalUsesAreReportedWithDetails() throws Exception {
        assertIllegalParameter(IllegalUses.MinOnString.class, 1, "v", "Min", "@Min does not support \"String\".");
        assertIllegalParameter(IllegalUses.NotNullOnInt.class, 0, "v", "NotNull", "@NotNull does not support \"int\".");
        assertIllegalParameter(IllegalUses.MaxOverByte.class, 0, "v", "Max", "threshold for byte must not be greater than Byte.MAX_VALUE[=127]. your setting is @Max(128.0).");
        assertIllegalParameter(IllegalUses.NaNMin.class, 0, "v", "Min", "NaN is not supported by @Min as a annotation parameter.");
        assertIllegalParameter(IllegalUses.InfiniteRange.class, 0, "v", "Range", "Infinity is not supported by @Range as a annotation parameter.");
        assertIllegalReturnValue(IllegalUses.NotNullOnVoid.class, "NotNull", "@NotNull does not support \"void\".");
        assertIllegalReturnValue(IllegalUses.NotEmptyOnInt.class, "NotEmpty", "@NotEmpty does not support \"int\".");
        assertIllegalReturnValue(IllegalUses.InfiniteMax.class, "Max", "-Infinity is not supported by @Max as a annotation parameter.");
    }

    /**
     * A parameter report carries the parameter's index and name, and its detailed text places them
     * as `at parameter <index> "<name>" of`.
     */
    private static void assertIllegalParameter(Class<?> fixture, int index, String name, String annotation, String description) throws Exception {
        IllegalUseOfParameterConstraintAnnotationException e = assertThrows(IllegalUseOfParameterConstraintAnnotationException.class, () -> new WeaverImpl().weave(bytes(fixture)));
        assertEquals(index, e.getTargetParameter().getIndex());
        assertEquals(name, e.getTargetParameter().getName());
        assertIllegalUse(e, fixture, annotation, description);
        assertTrue(e.getDetailedDescription().contains(" at parameter " + index + " \"" + name + "\" of "), e.getDetailedDescription());
    }

    private static void assertIllegalReturnValue(Class<?> fixture, String annotation, String description) throws Exception {
        IllegalUseOfReturnValueConstraintAnnotationException e = assertThrows(IllegalUseOfReturnValueConstraintAnnotationException.class, () -> new WeaverImpl().weave(bytes(fixture)));
        // The names are compared because one return type is a reflection Class and the other comes
        // from the woven method.
        assertEquals(fixture.getMethod("m").getReturnType().getName(), e.getTargetMethod().getReturnType().getName());
        assertIllegalUse(e, fixture, annotation, description);
    }

    /**
     * These checks hold for both parameter and return-value reports. The method in each
     * IllegalUses fixture is named m. The detailed description starts with the short description
     * and then gives the method's long name with its source file and line. getMessage returns that
     * same detailed text.
     */
    private static void assertIllegalUse(IllegalUseOfConstraintAnnotationException e, Class<?> fixture, String annotation, String description) {
        assertEquals(description, e.getDescription());
        assertEquals(annotation, e.getTargetAnnotation().getSimpleName());
        assertTrue(e.getTargetBehavior().getLongName().startsWith(fixture.getName() + ".m("), e.getTargetBehavior().getLongName());
        assertTrue(e.getDetailedDescription().startsWith(description), e.getDetailedDescription());
        assertTrue(e.getDetailedDescription().contains(e.getTargetBehavior().getLongName() + " (IllegalUses.java:"), e.getDetailedDescription());
        assertEquals(e.getDetailedDescription(), e.getMessage());
    }

    @Test
    void aNewerClassKeepsItsClassFileVersion() throws Throwable {
        byte[] original = bytes(Names.class);
        byte[] woven = new WeaverImpl().weave(original);
        // Byte 7 of a class file is the low byte of its major version. The test requires the
        // fixture's value and expects the weaver to keep it.
        assertEquals(61, original[7]);
        assertEquals(original[7], woven[7]);
        assertEquals("2/3", invoke(load(woven).getMethod("wide", long.class, int.class), 2L, 3));
    }

    @Test
    void messagesNameTheParameterAfterALongAndAfterTheContextParameter() throws Throwable {
        Method wide = load(new WeaverImpl().weave(bytes(Names.class))).getMethod("wide", long.class, int.class);
        // A long takes two local-variable slots. The message must still name b, the parameter
        // after the long, with index 1.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> invoke(wide, 2L, 0)).getMessage().contains("\"b\"(index=1)"));

        // Card's constructor takes the enclosing Names instance as a hidden first argument. The
        // message indexes skip it, so "name" is index 0 and "n" is index 1.
        Constructor<?> card = load(new WeaverImpl().weave(bytes(Names.Card.class))).getConstructor(Names.class, String.class, int.class);
        assertTrue(assertThrows(InvocationTargetException.class, () -> card.newInstance(new Names(), null, 3)).getCause().getMessage().contains("\"name\"(index=0)"));
        assertTrue(assertThrows(InvocationTargetException.class, () -> card.newInstance(new Names(), "x", 1)).getCause().getMessage().contains("\"n\"(index=1)"));
    }

    @Test
    void classesThatNeedNoWeavingOrAreNoClassesAreRefused() throws Exception {
        byte[] woven = new WeaverImpl().weave(bytes(Constrained.class));
        // Bytes that have already been woven are refused on a second pass, in the same way as
        // Plain, which has no constraint annotations.
        assertThrows(NoWeavingNeededException.class, () -> new WeaverImpl().weave(woven));
        assertThrows(NoWeavingNeededException.class, () -> new WeaverImpl().weave(bytes(Plain.class)));
        assertThrows(NotClassFileException.class, () -> new WeaverImpl().weave("not a class".getBytes()));
    }

    @Test
    void onlyTheGivenProcessorsAreWoven() throws Throwable {
        // With only the @NotNull processor, the @Min/@Max and @NotEmpty checks are not woven, so 0
        // and "" pass through.
        WeaverImpl notNullOnly = new WeaverImpl(new ConstraintAnnotationProcessor[] {new NotNullAnnotationProcessor()});
        Class<?> woven = load(notNullOnly.weave(bytes(Constrained.class)));
        assertChecked(woven.getMethod("notNull", Object.class, Object.class), "value", (Object) null);
        assertEquals(0, invoke(woven.getMethod("number", int.class, int.class), 0, 0));
        assertEquals("", invoke(woven.getMethod("notEmpty", String.class, String.class), "", ""));

        // an annotation whose type carries no annotations of its own is no constraint annotation
        CtClass plain = JavassistUtils.createClassPool(new String[0]).get(Plain.class.getName());
        // An annotation naming Unmarked is built against Plain's constant pool, giving the
        // processor an annotation that lacks the marker.
        Annotation unmarked = new Annotation(Unmarked.class.getName(), plain.getClassFile().getConstPool());
        assertFalse(new NotNullAnnotationProcessor().processParameterConstraintAnnotation(plain.getDeclaredMethods()[0], 0, unmarked));
    }

    @interface Unmarked {
    }
}
