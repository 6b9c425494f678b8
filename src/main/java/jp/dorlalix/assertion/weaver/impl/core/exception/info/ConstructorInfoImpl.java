/*
 * Gives a behavior the ConstructorInfo type while inheriting every query, and the null check, from
 * BehaviorInfoImpl without change.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.core.exception.info.ConstructorInfo;

/**
 * {@link ConstructorInfo} の実装です。
 * 
 */
public class ConstructorInfoImpl extends BehaviorInfoImpl implements ConstructorInfo {

	/**
	 * インスタンスを作成します。
	 * @param ctBehavior {@link CtBehavior}
	 */
	public ConstructorInfoImpl(final CtBehavior ctBehavior) {
		super(ctBehavior);
	}

}
