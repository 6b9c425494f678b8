/*
 * Checks that the number-comparing weaver, set up for @Max, compares a BigInteger exactly even
 * when the value does not fit in a long. The weaver is called directly with a single annotation,
 * so only that annotation's check is woven into the fixture.
 */
package jp.dorlalix.assertion.weaver.impl.constraint;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.bytes;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.invoke;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.math.BigInteger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.junit.jupiter.api.Test;

import jp.dorlalix.assertion.constraints.Max;
import jp.dorlalix.assertion.weaver.fixture.Constrained;
import jp.dorlalix.commons.javassist.JavassistUtils;

class AbstractNumberComparingAssertionWeaverTest {

    @Test
    void bigIntegersPastTheLongRangeAreCompared() throws Throwable {
        // A pool built with no class path entries, filled from the fixture's class-file bytes,
        // gives a CtClass that is separate from the one the test class loader already uses.
        ClassPool pool = JavassistUtils.createClassPool(new String[0]);
        CtClass constrained = JavassistUtils.getCtClass(pool, bytes(Constrained.class));
        CtClass bigInteger = pool.get(BigInteger.class.getName());
        CtMethod number = constrained.getDeclaredMethod("number", new CtClass[] {bigInteger, bigInteger});
        // the parameter carries @Min(1) @Max(9)
        new AbstractNumberComparingAssertionWeaver(Max.class, ">", "greater") {}.weaveParameterConstraintAssertion(number, 0, JavassistUtils.getParameterAnnotations(number, 0)[1]);
        Method woven = load(constrained.toBytecode()).getMethod("number", BigInteger.class, BigInteger.class);

        // 9 equals the @Max bound, so the call goes through.
        assertEquals(BigInteger.ONE, invoke(woven, BigInteger.valueOf(9), BigInteger.ONE));
        // 2^64 + 5, whose longValue() is 5
        assertThrows(IllegalArgumentException.class, () -> invoke(woven, BigInteger.ONE.shiftLeft(64).add(BigInteger.valueOf(5)), BigInteger.ONE));
    }
}
