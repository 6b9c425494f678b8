/*
 * Declares two operations without a bound: one for a parameter picked by index in a CtBehavior and
 * one for a CtMethod's return value, each with its own checked exception.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

import javassist.CtBehavior;
import javassist.CtMethod;

public interface NotEmptyWeaver extends AssertionWeaver
{
    void weaveParameterConstraintAssertion(CtBehavior ctBehavior, final int paramIndex) throws IllegalParameterConstraintAssertionSettingException;

    void weaveReturnValueConstraintAssertion(CtMethod ctMethod) throws IllegalReturnValueConstraintAssertionSettingException;
}
