/*
 * Wraps a Javassist CtClass to answer name, simple name, source file and package queries. Each
 * call reads the class directly, except the source file name, which is taken from JavassistUtils.
 * A missing package is reported as a checked exception, not returned as null.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.CtClass;

import jp.dorlalix.assertion.weaver.api.core.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link TypeInfo} の実装です。
 * 
 */
public class TypeInfoImpl implements TypeInfo {

	/**
	 * クラス情報
	 */
	private final CtClass ctClass;


	/**
	 * インスタンスを作成します。
	 * @param ctClass クラス情報
	 * @exception IllegalArgumentException {@code ctClass} が {@code null} の場合
	 */
	public TypeInfoImpl(final CtClass ctClass) {

		// Failing fast here means every getter can dereference ctClass without a null check.
		if (ctClass == null) {
			throw new IllegalArgumentException("ctClass is null.");
		}

		this.ctClass = ctClass;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return this.ctClass.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSimpleName() {
		return this.ctClass.getSimpleName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSourceFileName() {
		return JavassistUtils.getSourceFileName(this.ctClass);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPackageName() throws PackageNotFoundException {
		// Javassist returns null for a class in the default package; for a class in package a.b,
		// this yields "a.b".
		final String packageName = this.ctClass.getPackageName();

		if (packageName == null) {
			throw new PackageNotFoundException();
		}

		return packageName;
	}

}
