/*
 * Declares two unbounded operations, one for a CtBehavior parameter picked by index and one for a
 * CtMethod's return value, each reporting bad settings by checked exception.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

import javassist.CtBehavior;
import javassist.CtMethod;

public interface NotNullWeaver extends AssertionWeaver
{
    void weaveParameterConstraintAssertion(CtBehavior ctBehavior, final int paramIndex) throws IllegalParameterConstraintAssertionSettingException;

    void weaveReturnValueConstraintAssertion(CtMethod ctMethod) throws IllegalReturnValueConstraintAssertionSettingException;
}
