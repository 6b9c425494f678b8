/*
 * Adds the method's return type to the shared behavior queries, resolving it once when the object
 * is built and keeping it for every later call.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.CtMethod;

import jp.dorlalix.assertion.weaver.api.core.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link MethodInfo} の実装です。
 * 
 */
public class MethodInfoImpl extends BehaviorInfoImpl implements MethodInfo {

	/**
	 * {@link TypeInfo}
	 */
	private final TypeInfo returnType;

	/**
	 * インスタンスを作成します。
	 * @param ctMethod {@link CtMethod}
	 */
	public MethodInfoImpl(final CtMethod ctMethod) {
		super(ctMethod);
		// Runs after super has rejected a null method, so ctMethod is non-null here; a null return
		// type would make TypeInfoImpl throw IllegalArgumentException.
		this.returnType = new TypeInfoImpl(JavassistUtils.getReturnType(ctMethod));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TypeInfo getReturnType() {
		return this.returnType;
	}

}
