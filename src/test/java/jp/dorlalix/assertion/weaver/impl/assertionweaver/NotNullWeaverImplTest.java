/*
 * Checks that NotNullWeaverImpl can be called directly on a CtMethod, so the target needs no
 * @NotNull annotation. Both the parameter weave and the return-value weave are applied to the same
 * method before its class is turned into bytecode, loaded and called.
 */
package jp.dorlalix.assertion.weaver.impl.assertionweaver;

import static jp.dorlalix.assertion.weaver.fixture.Fixtures.assertChecked;
import static jp.dorlalix.assertion.weaver.fixture.Fixtures.load;

import org.junit.jupiter.api.Test;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.assertionweaver.NotNullWeaver;
import jp.dorlalix.assertion.weaver.fixture.Plain;

class NotNullWeaverImplTest {

    @Test
    void wovenBehaviourRejectsNullWithoutAnAnnotation() throws Throwable {
        CtClass plain = ClassPool.getDefault().get(Plain.class.getName());
        CtMethod echo = plain.getDeclaredMethod("echo");
        NotNullWeaver weaver = new NotNullWeaverImpl();
        // Index 0 is the first of echo's two String parameters.
        weaver.weaveParameterConstraintAssertion(echo, 0);
        weaver.weaveReturnValueConstraintAssertion(echo);
        assertChecked(load(plain.toBytecode()).getMethod("echo", String.class, String.class), "value", (Object) null);
    }
}
