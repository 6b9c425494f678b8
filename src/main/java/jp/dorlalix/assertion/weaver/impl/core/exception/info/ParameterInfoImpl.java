/*
 * Describes one parameter of a behavior by position. Its type is required and resolved at
 * construction. Its name is optional: when name info is absent, null is stored and the failure is
 * deferred to getName as a checked exception.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.core.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link ParameterInfo} の実装です。
 * 
 */
public class ParameterInfoImpl implements ParameterInfo {

	/**
	 * インデックス
	 */
	private final int index;

	/**
	 * 名前
	 */
	private final String name;

	/**
	 * {@link TypeInfo}
	 */
	private final TypeInfo type;

	/**
	 * インスタンスを作成します。
	 * @param index インデックス
	 * @param ctBehavior {@link CtBehavior}
	 * @exception IllegalArgumentException {@code index} が負数、{@code ctBehavior} が {@code null} の場合
	 */
	public ParameterInfoImpl(final int index, final CtBehavior ctBehavior) {

		if (index < 0) {
			throw new IllegalArgumentException("index must not be negative. index = " + index);
		}

		if (ctBehavior == null) {
			throw new IllegalArgumentException("ctBehavior is null.");
		}

		this.index = index;
		// Only the lower bound is checked above, so an index past the end fails here; for a
		// behavior with two parameters, index 2 throws ArrayIndexOutOfBoundsException.
		this.type = new TypeInfoImpl(JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior)[index]);

		String nameTmp = null;

		// Name lookup is allowed to fail, so construction still succeeds for classes compiled
		// without parameter name info.
		try {
			nameTmp = JavassistUtils.getParameterNames(ctBehavior)[index];
		} catch (final JavassistUtils.NoAvailableParameterNameInfoException e) {
			// 名前が取得できない場合は null のまま
		}

		this.name = nameTmp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIndex() {
		return this.index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() throws ParameterNameNotAvailableException {
		// Null is the marker set by the constructor when no name was available, and is turned into
		// the checked exception here.
		if (this.name == null) {
			throw new ParameterNameNotAvailableException();
		}

		return this.name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TypeInfo getType() {
		return this.type;
	}

}
