/*
 * Weaves not-null assertions for parameters and return values by forwarding each call to one
 * NotNullAnnotationProcessor, and reports only non-primitive value types as supported.
 */
package jp.dorlalix.assertion.weaver.impl.assertionweaver;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.assertionweaver.IllegalParameterConstraintAssertionSettingException;
import jp.dorlalix.assertion.weaver.api.assertionweaver.IllegalReturnValueConstraintAssertionSettingException;
import jp.dorlalix.assertion.weaver.api.assertionweaver.NotNullWeaver;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.NotNullAnnotationProcessor;

public class NotNullWeaverImpl implements NotNullWeaver {

	/**
	 * Created once per weaver and shared by both weaving methods; exceptions thrown by the
	 * processor propagate unchanged to the caller.
	 */
	private final NotNullAnnotationProcessor notNullAnnotationProcessor = new NotNullAnnotationProcessor();

	public NotNullWeaverImpl() {
	}

	@Override
	public boolean isSupported(CtClass targetValueType) {
		// Primitive values can never be null, so int, for example, is rejected while Integer or
		// any other reference type is accepted.
		return !targetValueType.isPrimitive();
	}

	@Override
	public void weaveParameterConstraintAssertion(CtBehavior ctBehavior, int paramIndex) throws IllegalParameterConstraintAssertionSettingException {
		notNullAnnotationProcessor.weaveNotNullParameterConstraintAssertion(ctBehavior, paramIndex);
	}

	@Override
	public void weaveReturnValueConstraintAssertion(CtMethod ctMethod) throws IllegalReturnValueConstraintAssertionSettingException {
		notNullAnnotationProcessor.weaveNotNullReturnValueConstraintAssertion(ctMethod);
	}

}
