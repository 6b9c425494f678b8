package jp.dorlalix.assertion.weaver.impl.assertionweaver;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.assertionweaver.IllegalParameterConstraintAssertionSettingException;
import jp.dorlalix.assertion.weaver.api.assertionweaver.IllegalReturnValueConstraintAssertionSettingException;
import jp.dorlalix.assertion.weaver.api.assertionweaver.NotNullWeaver;

public class NotNullWeaverImpl implements NotNullWeaver {

	public NotNullWeaverImpl() {
	}

	@Override
	public boolean isSupported(CtClass targetValueType) {
		return !targetValueType.isPrimitive();
	}

	@Override
	public void weaveParameterConstraintAssertion(CtBehavior ctBehavior, int paramIndex) throws IllegalParameterConstraintAssertionSettingException {
	}

	@Override
	public void weaveReturnValueConstraintAssertion(CtMethod ctMethod) throws IllegalReturnValueConstraintAssertionSettingException {
	}

}
