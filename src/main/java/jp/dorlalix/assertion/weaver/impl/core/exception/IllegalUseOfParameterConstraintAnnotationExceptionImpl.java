/*
 * Exception for a constraint annotation used wrongly on a parameter of a method or constructor.
 * The constructor turns the Javassist behavior and annotation, plus the parameter index, into info
 * objects, and the getters return those objects. getMessage delegates to getDetailedDescription,
 * which joins the description, the parameter index, the parameter name when it can be read, and
 * location text from the return-value exception's describeLocation.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception;

import javassist.CtBehavior;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfParameterConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.ParameterInfo;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.ConstructorInfoImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.MethodInfoImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.ParameterInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link IllegalUseOfParameterConstraintAnnotationException} の実装です。
 * 
 */
@SuppressWarnings("serial")
public class IllegalUseOfParameterConstraintAnnotationExceptionImpl extends IllegalUseOfParameterConstraintAnnotationException {

	/**
	 * 説明
	 */
	private final String description;

	/**
	 * 対象のメソッドまたはコンストラクタ
	 */
	private final BehaviorInfo targetBehavior;

	/**
	 * 対象のアノテーション
	 */
	private final AnnotationInfo targetAnnotation;

	/**
	 * 対象の引数
	 */
	private final ParameterInfo targetParameter;

	/**
	 * インスタンスを作成します。
	 * @param description 説明
	 * @param paramIndex 対象の引数のインデックス
	 * @param ctBehavior 対象のメソッドまたはコンストラクタ
	 * @param annotation 対象のアノテーション
	 */
	public IllegalUseOfParameterConstraintAnnotationExceptionImpl(final String description, final int paramIndex, final CtBehavior ctBehavior, final Annotation annotation) {
		this.description = description;
		// Constructors get a ConstructorInfoImpl; any other behavior is cast to CtMethod for a
		// MethodInfoImpl.
		this.targetBehavior = JavassistUtils.isConstructor(ctBehavior) ? new ConstructorInfoImpl(ctBehavior) : new MethodInfoImpl((CtMethod) ctBehavior);
		// The annotation info is resolved with the class pool obtained from the same behavior.
		this.targetAnnotation = new AnnotationInfoImpl(JavassistUtils.getClassPool(ctBehavior), annotation);
		// Keeps the index with the behavior so the parameter name can be looked up later, when the
		// description is built.
		this.targetParameter = new ParameterInfoImpl(paramIndex, ctBehavior);
	}

	@Override
	public String getMessage() {
		return getDetailedDescription();
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getDetailedDescription() {
		String parameter = "parameter " + this.targetParameter.getIndex();
		try {
			// If getName throws, the += never completes, so the text stays index-only, for example
			// parameter 0 rather than parameter 0 "owner".
			parameter += " \"" + this.targetParameter.getName() + "\"";
		} catch (final ParameterInfo.ParameterNameNotAvailableException e) {
			// 引数名が取得できない場合はインデックスのみ
		}
		// Yields text such as <description> at parameter 1 "amount" of <location>, where the
		// location is the behavior's long name plus any source file and line number.
		return this.description + " at " + parameter + " of " + IllegalUseOfReturnValueConstraintAnnotationExceptionImpl.describeLocation(this.targetBehavior);
	}

	@Override
	public BehaviorInfo getTargetBehavior() {
		return this.targetBehavior;
	}

	@Override
	public AnnotationInfo getTargetAnnotation() {
		return this.targetAnnotation;
	}

	@Override
	public ParameterInfo getTargetParameter() {
		return this.targetParameter;
	}
}
