/*
 * Describes a constructor or method, given as a Javassist CtBehavior, for exception reporting, by
 * forwarding each query to the behavior or to JavassistUtils. The declaring class is rewrapped as
 * a TypeInfoImpl on demand, and the source file name and package name are both read through that
 * wrapper.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.CtBehavior;

import jp.dorlalix.assertion.weaver.api.core.exception.LineNumberNotAvailableException;
import jp.dorlalix.assertion.weaver.api.core.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link BehaviorInfo} の実装です。
 * 
 */
public abstract class BehaviorInfoImpl implements BehaviorInfo {

	/**
	 * {@link CtBehavior}
	 */
	private final CtBehavior ctBehavior;

	/**
	 * インスタンスを作成します。
	 * @param ctBehavior {@link CtBehavior}
	 */
	public BehaviorInfoImpl(final CtBehavior ctBehavior) {
		// Rejecting null here lets every getter dereference the field without its own check.
		if (ctBehavior == null) {
			throw new IllegalArgumentException("ctBehavior is null.");
		}

		this.ctBehavior = ctBehavior;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getLineNumber() throws LineNumberNotAvailableException {
		try {
			return JavassistUtils.getLineNumber(this.ctBehavior);
		} catch (final JavassistUtils.LineNumberNotAvailableException e) {
			// The utility's nested exception is swapped for the API's checked exception so callers
			// never see the Javassist-side type; the original exception is not attached as a
			// cause.
			throw new LineNumberNotAvailableException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLongName() {
		return this.ctBehavior.getLongName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TypeInfo getDeclaringType() {
		// A fresh wrapper is built on each call rather than cached, so repeated calls return
		// distinct but equivalent objects.
		return new TypeInfoImpl(this.ctBehavior.getDeclaringClass());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSourceFileName() {
		return getDeclaringType().getSourceFileName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPackageName() throws TypeInfo.PackageNotFoundException {
		// PackageNotFoundException comes from TypeInfoImpl when the declaring class reports no
		// package.
		return getDeclaringType().getPackageName();
	}

}
