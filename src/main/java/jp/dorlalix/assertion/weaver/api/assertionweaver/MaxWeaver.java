/*
 * Declares two operations taking a double max: one for a parameter picked by index in a
 * CtBehavior, which covers methods and constructors, and one for a CtMethod's return value, each
 * with its own checked exception.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

import javassist.CtBehavior;
import javassist.CtMethod;

public interface MaxWeaver extends AssertionWeaver
{
    void weaveParameterConstraintAssertion(CtBehavior ctBehavior, final int paramIndex, final double max) throws IllegalParameterConstraintAssertionSettingException;

    void weaveReturnValueConstraintAssertion(CtMethod ctMethod, final double max) throws IllegalReturnValueConstraintAssertionSettingException;
}
