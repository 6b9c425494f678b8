package jp.dorlalix.assertion.weaver.impl.core.exception.info;

import javassist.ClassPool;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.core.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.TypeInfo;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link AnnotationInfo} の実装です。
 * 
 */
public class AnnotationInfoImpl implements AnnotationInfo {

	/**
	 * {@link TypeInfo}
	 */
	private final TypeInfo type;

	/**
	 * インスタンスを作成します。
	 * @param classPool プール
	 * @param annotation アノテーション
	 * @exception IllegalArgumentException {@code classPool}, {@code annotation} が {@code null} の場合
	 */
	public AnnotationInfoImpl(final ClassPool classPool, final Annotation annotation) {
		if (classPool == null) {
			throw new IllegalArgumentException("classPool is null.");
		}

		if (annotation == null) {
			throw new IllegalArgumentException("annotation is null.");
		}

		this.type = new TypeInfoImpl(JavassistUtils.getCtClass(classPool, annotation));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TypeInfo getType() {
		return this.type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return this.type.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSimpleName() {
		return this.type.getSimpleName();
	}

}
