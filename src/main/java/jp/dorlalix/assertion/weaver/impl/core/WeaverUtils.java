/*
 * Static helpers for weaving constraint assertions into classes with Javassist. An annotation
 * counts as a constraint when its type carries the ConstraintAnnotation meta-annotation; such
 * annotations are gathered from a method or constructor and from its parameters, then matched by
 * type name to a processor. Assertion source is inserted before or after non-abstract bodies.
 * getAncestorMethods finds same-named, same-parameter methods in supertypes, and weaveWovenFlag
 * adds the @Woven marker that isAlreadyWoven reads back.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.constraints.ConstraintAnnotation;
import jp.dorlalix.assertion.constraints.Woven;
import jp.dorlalix.assertion.weaver.api.annotationprocessor.ConstraintAnnotationProcessor;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class WeaverUtils {
	/**
	 * Abstract methods have no body, so they are skipped silently; otherwise the statement is
	 * appended after the body runs.
	 */
	public static void insertReturnValueAssertion(final CtMethod ctMethod, final String assertionStatement) {
		if (! JavassistUtils.isAbstract(ctMethod)) JavassistUtils.insertAfter(ctMethod, assertionStatement);
	}

	public static void insertParameterAssertion(final CtBehavior ctBehavior, final String assertionStatement) {
		// Same abstract check, but the statement goes before the body so it runs ahead of the
		// original code.
		if (! JavassistUtils.isAbstract(ctBehavior)) JavassistUtils.insertBefore(ctBehavior, assertionStatement);
	}

	public static String createSimpleDescription(final CtBehavior ctBehavior, final CtClass targetType, final Annotation annotation) {
		// For an annotation with simple name Foo and target type int, this yields: @Foo does not
		// support "int".
		return "@" + getAnnotationSimpleName(ctBehavior, annotation) + " does not support \"" + targetType.getSimpleName() + "\".";
	}

	static String getAnnotationSimpleName(final CtBehavior ctBehavior, final Annotation annotation) {
		// The simple name is resolved through the class pool of the behavior's declaring class.
		return JavassistUtils.getSimpleName(ctBehavior.getDeclaringClass().getClassPool(), annotation);
	}

	static void weaveWovenFlag(final CtClass ctClass) {
        final ClassFile  cf   = ctClass.getClassFile();
        final ConstPool  cp   = cf.getConstPool();
        // An existing runtime-visible annotations attribute is reused so annotations already on
        // the class are kept alongside @Woven.
        AnnotationsAttribute attr = (AnnotationsAttribute)cf.getAttribute(AnnotationsAttribute.visibleTag);
        // Without one, a fresh attribute is built on the class's own constant pool.
        if (attr == null) attr = new AnnotationsAttribute(cp, AnnotationsAttribute.visibleTag);
        final Annotation wovenAnnotation = new Annotation(Woven.class.getName(), cp);
        attr.addAnnotation(wovenAnnotation);
        // ClassFile.addAttribute replaces any attribute of the same name, so putting back the
        // reused attribute does not duplicate it.
        cf.addAttribute(attr);
        if (cf.getMajorVersion() < ClassFile.JAVA_5) cf.setVersionToJava5(); // Java 5 より前のクラスのみ、アノテーションが有効になる版に上げる
	}

	/**
	 * アノテーションがコンストレイントアノテーションかどうかを判定します。
	 * コンストレイントアノテーションは@jp.dorlalix.assertion.constraints.ConstraintAnnotationのメタアノテーションが設定されています。
	 * @param classPool アノテーションの型を解決するクラスプール
	 * @param annotation 判定対象のアノテーション
	 * @return コンストレイントアノテーションの場合true
	 */
	public static boolean isAnnotatedByConstraintAnnotation(final ClassPool classPool, final Annotation annotation) {
		return JavassistUtils.isAnnotatedWithMetaAnnotation(classPool, annotation, ConstraintAnnotation.class.getName());
	}

	@SuppressWarnings("serial")
	static class TargetConstraintAnnotationAssertionWeaverNotFoundException extends Exception {}
	/**
	 * Linear search returns the first processor whose target annotation's fully qualified name
	 * equals the annotation's type name, so array order decides between duplicates. An empty array
	 * or no match always throws the checked exception.
	 */
	static ConstraintAnnotationProcessor getTargetConstraintAnnotationAssertionWeaver(final Annotation annotation, final ConstraintAnnotationProcessor[] constraintAssertionWeavers) throws TargetConstraintAnnotationAssertionWeaverNotFoundException {
		for (final ConstraintAnnotationProcessor constraintAnnotationAssertionWeaver : constraintAssertionWeavers) {
			if (annotation.getTypeName().equals(constraintAnnotationAssertionWeaver.getTargetConstraintAnnotation().getName())) return constraintAnnotationAssertionWeaver;
		}
		throw new TargetConstraintAnnotationAssertionWeaverNotFoundException();
	}

    static Set<CtMethod> getAncestorMethods(final CtMethod ctMethod) {
    	if (JavassistUtils.isPrivate(ctMethod)) return new HashSet<CtMethod>(); // privateメソッドの場合はオーバーライドされない

    	final Set<CtMethod> ancestorMethods = new HashSet<CtMethod>();
    	// Only the method's supertypes and interfaces are searched, never its own class.
    	for (final CtClass ancestorClassOrInterface: JavassistUtils.getAssignableTypesExceptItself(ctMethod)) {
    		for (final CtMethod candidate: ancestorClassOrInterface.getMethods()) {
    			if (JavassistUtils.isPrivate(candidate)) continue; // privateメソッドの場合はオーバーライドされない
    			if (! ctMethod.getName().equals(candidate.getName())) continue; // 異なる名前のメソッドの場合はオーバーライドされない

    			// Return types are not compared; matching rests on name and parameter type names
    			// alone.
    			if (hasSameMethodParameterTypes(ctMethod, candidate)) ancestorMethods.add(candidate);
			}
		}
        return ancestorMethods;
    }

    static boolean hasSameMethodParameterTypes(final CtMethod targetMethod, final CtMethod ancestorCandidateMethod) {
    	final CtClass[] targetMethodParameterTypes = JavassistUtils.getParameterTypesWithoutContextParameter(targetMethod);
    	final CtClass[] ancestorCandidateMethodParameterTypes = JavassistUtils.getParameterTypesWithoutContextParameter(ancestorCandidateMethod);
    	// A count mismatch returns false before any names are compared.
    	if (targetMethodParameterTypes.length != ancestorCandidateMethodParameterTypes.length) return false;
    	for (int i=0; i<targetMethodParameterTypes.length; i++) {
    		final String targetMethodParameterTypeName = targetMethodParameterTypes[i].getName();
    		final String ancestorCandidateMethodParameterTypeName = ancestorCandidateMethodParameterTypes[i].getName();
    		// Types are compared by fully qualified name per position, e.g. (String, int) against
    		// (String, long) fails at index 1.
    		if (! targetMethodParameterTypeName.equals(ancestorCandidateMethodParameterTypeName)) return false;
    	}
    	return true;
    }

    /**
     * 指定された引数に設定されているコンストレントアノテーションを取得します。
     * @param classPool アノテーションの型を解決するクラスプール
     * @param ctBehavior 対象のメソッドまたはコンストラクタ
     * @param paramIndex 引数のインデックス
     * @return 引数に設定されているコンストレイントアノテーション
     */
	static Annotation[] getParameterConstraintAnnotations(final ClassPool classPool, final CtBehavior ctBehavior, final int paramIndex) {
		final List<Annotation> parameterConstraintAnnotations = new ArrayList<Annotation>();

		final Annotation[] parameterAnnotations = JavassistUtils.getParameterAnnotations(ctBehavior, paramIndex);
		for (final Annotation parameterAnnotation : parameterAnnotations) {
			// Non-constraint annotations are dropped, so the result is an empty array when the
			// parameter has none.
			if (isAnnotatedByConstraintAnnotation(classPool, parameterAnnotation)) parameterConstraintAnnotations.add(parameterAnnotation);
		}
		return parameterConstraintAnnotations.toArray(new Annotation[parameterConstraintAnnotations.size()]);
	}

	/**
	 * 指定されたメソッドに設定されているコンストレントアノテーションを取得します。
	 * @param ctBehavior 対象のメソッドまたはコンストラクタ
	 * @return メソッドに設定されているコンストレイントアノテーション
	 */
	static Annotation[] getReturnValueConstraintAnnotations(final CtBehavior ctBehavior) {
		final List<Annotation> returnValueConstraintAnnotations = new ArrayList<Annotation>();
		for (final Annotation annotation: JavassistUtils.getAnnotations(ctBehavior)) {
			// The class pool used to resolve each annotation type comes from the behavior itself.
			if (isAnnotatedByConstraintAnnotation(JavassistUtils.getClassPool(ctBehavior), annotation)) returnValueConstraintAnnotations.add(annotation);
		}
		return returnValueConstraintAnnotations.toArray(new Annotation[returnValueConstraintAnnotations.size()]);
	}

	/**
	 * クラスファイルから引数名を取得します。
	 * 引数名が取得できなかった場合、クラスファイルから引数の数の分取得します。引数名は「0(zero base)」形式で返します。
	 *
	 * @param ctBehavior 対象のメソッドまたはコンストラクタ
	 * @return 引数名。引数無しの場合、空配列を返します。取得できない場合、{"0(zero base)"}などを返します。
	 */
	public static String[] getParameterNamesEvenIfNoAvailableParameterNameInfo(final CtBehavior ctBehavior) {
		try {
			// Real parameter names come from the class file's debug information when it is
			// available.
			return JavassistUtils.getParameterNames(ctBehavior);
		}
		catch(JavassistUtils.NoAvailableParameterNameInfoException nse) {/* 仕方ないので下に続く */}
		// 引数名を取得できなかった場合、Index番号で名前を返す
		final String[] parameterNames = new String[JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior).length];
		for (int i=0; i<parameterNames.length; i++) {
			// For two parameters this yields {"0(zero base)", "1(zero base)"}; with no parameters
			// the array is empty.
			parameterNames[i] = "" + i + "(zero base)";
		}
		return parameterNames;
	}

	static boolean isAlreadyWoven(final CtClass ctClass) {
		// Looks for the same @Woven type that weaveWovenFlag adds.
		return JavassistUtils.isAnnotated(ctClass, Woven.class.getName());
	}
}
