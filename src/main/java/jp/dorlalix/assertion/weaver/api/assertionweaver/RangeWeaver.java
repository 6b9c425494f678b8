package jp.dorlalix.assertion.weaver.api.assertionweaver;

import javassist.CtBehavior;
import javassist.CtMethod;

public interface RangeWeaver extends AssertionWeaver
{
    /**
     * Weaves parameter range condition assertion source to this target behavior's head.
     * @throws IllegalParameterConstraintAssertionSettingException
     */
    void weaveRangeParameterConstraintAssertion(CtBehavior ctBehavior, final int paramIndex, final double min, final double max) throws IllegalParameterConstraintAssertionSettingException;

    /**
     * Weaves return value range condition assertion source to this method's tail.
     * @throws IllegalReturnValueConstraintAssertionSettingException
     */
    void weaveRangeReturnValueConstraintAssertion(CtMethod ctMethod, final double min, final double max) throws IllegalReturnValueConstraintAssertionSettingException;
}
