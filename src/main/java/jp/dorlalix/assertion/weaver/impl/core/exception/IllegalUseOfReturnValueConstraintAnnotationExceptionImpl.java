/*
 * Exception for a constraint annotation used wrongly on a method's return value. It holds the
 * description and info objects built from the Javassist method and annotation. getTargetBehavior
 * and getTargetMethod return the same MethodInfo. getMessage returns the detailed description,
 * which is the description followed by the method's location. describeLocation is package-private
 * so the parameter exception can format method and constructor locations the same way.
 */
package jp.dorlalix.assertion.weaver.impl.core.exception;

import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.LineNumberNotAvailableException;
import jp.dorlalix.assertion.weaver.api.core.exception.info.AnnotationInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.BehaviorInfo;
import jp.dorlalix.assertion.weaver.api.core.exception.info.MethodInfo;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.AnnotationInfoImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.info.MethodInfoImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

/**
 * {@link IllegalUseOfReturnValueConstraintAnnotationException} の実装です。
 * 
 */
@SuppressWarnings("serial")
public class IllegalUseOfReturnValueConstraintAnnotationExceptionImpl extends IllegalUseOfReturnValueConstraintAnnotationException {

	/**
	 * 説明
	 */
	private final String description;

	/**
	 * 対象のメソッド
	 */
	private final MethodInfo targetMethod;

	/**
	 * 対象のアノテーション
	 */
	private final AnnotationInfo targetAnnotation;

	/**
	 * インスタンスを作成します。
	 * @param description 説明
	 * @param ctMethod 対象のメソッド
	 * @param annotation 対象のアノテーション
	 */
	public IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(final String description, final CtMethod ctMethod, final Annotation annotation) {
		this.description = description;
		this.targetMethod = new MethodInfoImpl(ctMethod);
		this.targetAnnotation = new AnnotationInfoImpl(JavassistUtils.getClassPool(ctMethod), annotation);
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
		// For example <description> at return value of foo.Bar.baz(int) (Bar.java:12).
		return this.description + " at return value of " + describeLocation(this.targetMethod);
	}

	@Override
	public BehaviorInfo getTargetBehavior() {
		return this.targetMethod;
	}

	@Override
	public AnnotationInfo getTargetAnnotation() {
		return this.targetAnnotation;
	}

	@Override
	public MethodInfo getTargetMethod() {
		return this.targetMethod;
	}

	/**
	 * 振る舞いの長い名前に、取得できればソースファイル名と行番号を付けて返します。
	 * @param behavior 対象の振る舞い
	 * @return 例: {@code foo.Bar.baz(int) (Bar.java:12)}
	 */
	static String describeLocation(final BehaviorInfo behavior) {
		// The long name is the fallback whenever source details cannot be read.
		String location = behavior.getLongName();
		try {
			// The parenthesis is opened only after the file name is read, because a throwing call
			// leaves location unassigned.
			location += " (" + behavior.getSourceFileName();
			try {
				// A missing line number is not fatal: the result becomes foo.Bar.baz(int)
				// (Bar.java).
				location += ":" + behavior.getLineNumber();
			} catch (final LineNumberNotAvailableException e) {
				// 行番号が取得できない場合はファイル名のみ
			}
			// Reached only when a file name was obtained, so the parentheses always come in pairs.
			location += ")";
		} catch (final IllegalStateException e) {
			// ソースファイル名が取得できない場合は長い名前のみ
			location = behavior.getLongName();
		}
		return location;
	}
}
