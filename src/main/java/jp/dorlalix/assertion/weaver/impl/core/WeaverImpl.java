/*
 * Inserts assertion code into a class file's bytecode for constraint annotations found on the
 * parameters of declared behaviors and on the return values of declared methods. weave(byte[])
 * builds a Javassist ClassPool from the stored classpath entries and parses the bytes into a
 * CtClass. It then runs a parameter pass and a return-value pass, handing each annotation to the
 * processor that WeaverUtils selects from the configured array. Annotations with no matching
 * processor are skipped. If either pass inserted anything, a woven marker is added and the new
 * bytecode returned; otherwise NoWeavingNeededException is thrown.
 */
package jp.dorlalix.assertion.weaver.impl.core;

import java.io.IOException;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.annotation.Annotation;

import jp.dorlalix.assertion.weaver.api.annotationprocessor.ConstraintAnnotationProcessor;
import jp.dorlalix.assertion.weaver.api.core.Weaver;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.IllegalUseOfReturnValueConstraintAnnotationException;
import jp.dorlalix.assertion.weaver.api.core.exception.NoWeavingNeededException;
import jp.dorlalix.assertion.weaver.api.core.exception.NotClassFileException;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.MaxWeaverImpl;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.MinWeaverImpl;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.NotEmptyWeaverImpl;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.NotNullAnnotationProcessor;
import jp.dorlalix.assertion.weaver.impl.annotationprocessor.RangeWeaverImpl;
import jp.dorlalix.assertion.weaver.impl.core.exception.IllegalUseOfReturnValueConstraintAnnotationExceptionImpl;
import jp.dorlalix.commons.javassist.JavassistUtils;

public class WeaverImpl implements Weaver {

	/**
	 * Default processors used by the classpath-only constructor; the array is static, so every
	 * instance built that way shares these same processor objects.
	 */
	private final static ConstraintAnnotationProcessor[] defaultConstraintAnnotationAssertionWeavers = new ConstraintAnnotationProcessor[] {
		new NotNullAnnotationProcessor(),
		new MinWeaverImpl(),
		new MaxWeaverImpl(),
		new NotEmptyWeaverImpl(),
		new RangeWeaverImpl()
	};

	/**
	 * Only the caller's array reference is stored, not a copy, so later changes to that array are
	 * seen by this weaver.
	 */
	private final ConstraintAnnotationProcessor[] constraintAnnotationAssertionWeavers;
	private final String[] extraClasspaths;

	/**
	 * WeaverImplを構築します。
	 * @param constraintAnnotationAssertionWeavers コンストレイントアノテーションに対するアサーションを埋め込むコード生成クラス
	 * @param extraClasspaths classpathのディレクトリのフルパスまたはクラスパスのjarファイル名
	 */
	public WeaverImpl(final ConstraintAnnotationProcessor[] constraintAnnotationAssertionWeavers,
					  final String... extraClasspaths) {
		if (constraintAnnotationAssertionWeavers == null) throw new IllegalArgumentException("constraintAnnotationAssertionWeavers is null.");
		if (extraClasspaths == null) throw new IllegalArgumentException("extraClasspaths is null.");
		this.constraintAnnotationAssertionWeavers = constraintAnnotationAssertionWeavers;
		this.extraClasspaths = extraClasspaths;
	}

	/**
	 * WeaverImplを構築します。
	 * @param extraClasspaths classpathのディレクトリのフルパスまたはクラスパスのjarファイル名
	 */
	public WeaverImpl(final String... extraClasspaths) {
		// Calling with no classpath arguments yields an empty array, which passes this check; only
		// an explicit null array is rejected.
		if (extraClasspaths == null) throw new IllegalArgumentException("extraClasspaths is null.");
		this.extraClasspaths = extraClasspaths;
		this.constraintAnnotationAssertionWeavers = defaultConstraintAnnotationAssertionWeavers;
	}

	/**
	 * 埋め込み処理を実行します。<br><br>
	 *
	 * @param classFileBytes 埋め込み対象のクラスファイルのバイトコード
	 * @return 埋め込み処理を行ったクラスのバイトコード
	 * @exception NoWeavingNeededException クラスファイルに埋め込みの必要がないクラスを指定した場合
	 * @exception NotClassFileException クラスファイル以外のバイトコードを指定した場合
	 * @exception IllegalUseOfReturnValueConstraintAnnotationException 戻り値に対するアサーションにも関わらずメソッドの戻り値がvoid型の場合
	 * @exception IllegalUseOfConstraintAnnotationException ConstraintAnnotationの利用法に問題がある場合
	 */
	@Override
	public byte[] weave(final byte[] classFileBytes) throws NoWeavingNeededException, NotClassFileException, IllegalUseOfReturnValueConstraintAnnotationException, IllegalUseOfConstraintAnnotationException {
		if (classFileBytes == null) throw new IllegalArgumentException("classFileBytes is null.");
		try {
		    // The pool is created anew on every weave call from the stored classpath entries.
		    final ClassPool classPool = JavassistUtils.createClassPool(this.extraClasspaths);
		    final CtClass ctClass = JavassistUtils.getCtClass(classPool, classFileBytes);
		    return weave(ctClass);
		}
		catch (IOException e) { throw new NotClassFileException(e); } // 呼び出しクライアントが扱いやすい例外クラスに変換
	}

	private byte[] weave(final CtClass ctClass) throws NoWeavingNeededException, IllegalUseOfReturnValueConstraintAnnotationException, IllegalUseOfConstraintAnnotationException {
		if (WeaverUtils.isAlreadyWoven(ctClass)) throw new NoWeavingNeededException(); // すでに埋め込み済みの場合、再度の埋め込みはしない

		boolean isWoven = false; // 埋め込み処理をしたフラグ

		// Non-short-circuit |= makes both passes always run, e.g. parameters true and return value
		// false still gives true.
		isWoven |= weaveAssertionsForParameters(ctClass);
		isWoven |= weaveAssertionsForReturnValue(ctClass);

		if (isWoven) {
			// The marker is added before toBytecode so it is part of the returned bytes.
			WeaverUtils.weaveWovenFlag(ctClass);
			return JavassistUtils.toBytecode(ctClass);
		}
		throw new NoWeavingNeededException(); // 埋め込み処理の必要のないクラスの場合
	}

	private boolean weaveAssertionsForParameters(final CtClass ctClass) throws IllegalUseOfConstraintAnnotationException {
		boolean isWoven = false;
		// Results are ORed, so one insertion in any behavior makes the whole class count as woven.
		for (final CtBehavior ctBehavior : JavassistUtils.getUniqueDeclaredBehaviors(ctClass)) {
			isWoven |= weaveAssertionsForParameters(ctBehavior);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForParameters(final CtBehavior ctBehavior) throws IllegalUseOfConstraintAnnotationException {
		boolean isWoven = false;
		// The loop bound is recomputed on each iteration, and the same paramIndex is used to pick
		// that parameter's annotation array, so both counts must line up.
		for (int paramIndex=0; paramIndex < JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior).length; paramIndex ++) {
			isWoven |= weaveAssertionsForAParameter(ctBehavior, paramIndex);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForAParameter(final CtBehavior ctBehavior, final int paramIndex) throws IllegalUseOfConstraintAnnotationException {
		// For a behavior with two parameters, paramIndex 1 selects the annotations of the second
		// parameter.
		final Annotation[] parameterAnnotations = JavassistUtils.getParametersAnnotations(ctBehavior)[paramIndex];
		boolean isWoven = false;
		for (final Annotation parameterAnnotation : parameterAnnotations) {
			isWoven |= weaveAssertionsForAnAnnotationInAParameter(ctBehavior, paramIndex, parameterAnnotation);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInAParameter(final CtBehavior ctBehavior, final int paramIndex, final Annotation parameterAnnotation) throws IllegalUseOfConstraintAnnotationException {
		try {
			// The lookup throws when no processor handles this annotation type; otherwise the
			// processor's own boolean decides whether this annotation counts as woven.
			final ConstraintAnnotationProcessor constraintAnnotationAssertionWeaver = WeaverUtils.getTargetConstraintAnnotationAssertionWeaver(parameterAnnotation, this.constraintAnnotationAssertionWeavers);
		    return constraintAnnotationAssertionWeaver.processParameterConstraintAnnotation(ctBehavior, paramIndex, parameterAnnotation);
		}
	    catch(WeaverUtils.TargetConstraintAnnotationAssertionWeaverNotFoundException e) {
	    	// すべてのConstraintAnnotationにアサーションを埋め込むわけではないのでこの場合は何もしない
	    	return false;
	    }
	}

	/**
	 * Only methods are visited here, since CtMethod excludes constructors, which have no return
	 * value to check.
	 */
	private boolean weaveAssertionsForReturnValue(final CtClass ctClass) throws IllegalUseOfReturnValueConstraintAnnotationException {
		boolean isWoven = false;
		for (final CtMethod ctMethod : JavassistUtils.getUniqueDeclaredMethods(ctClass)) {
			isWoven |= weaveAssertionsForReturnValue(ctMethod);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForReturnValue(final CtMethod ctMethod) throws IllegalUseOfReturnValueConstraintAnnotationException {
		boolean isWoven = false;
		// All annotations on the method are tried, not only constraint ones; those without a
		// processor yield false.
		final Annotation[] annotations = JavassistUtils.getAnnotations(ctMethod);
		for (final Annotation annotation : annotations) {
			isWoven |= weaveAssertionsForAnAnnotationInReturnValue(ctMethod, annotation);
		}
		return isWoven;
	}

	private boolean weaveAssertionsForAnAnnotationInReturnValue(final CtMethod ctMethod, final Annotation annotation) throws IllegalUseOfReturnValueConstraintAnnotationException {
		try {
			// The processor lookup comes before the void check, so an annotation with no processor
			// on a void method is ignored rather than rejected.
			final ConstraintAnnotationProcessor constraintAnnotationAssertionWeaver = WeaverUtils.getTargetConstraintAnnotationAssertionWeaver(annotation, this.constraintAnnotationAssertionWeavers);
			final CtClass returnType = JavassistUtils.getReturnType(ctMethod);
			// A void method carrying a handled annotation aborts the whole weave with this
			// exception, so no bytes are returned for the class.
			if (JavassistUtils.isVoid(returnType)) {
				final String description = WeaverUtils.createSimpleDescription(ctMethod, returnType, annotation);
				throw new IllegalUseOfReturnValueConstraintAnnotationExceptionImpl(description, ctMethod, annotation);
			}
			else {
				constraintAnnotationAssertionWeaver.processReturnValueConstraintAnnotation(ctMethod, annotation);
				// Unlike the parameter pass, this annotation counts as woven as soon as the
				// processor has been called, without asking the processor whether it inserted
				// anything.
				return true;
			}
		}
	    catch(WeaverUtils.TargetConstraintAnnotationAssertionWeaverNotFoundException e) {
	    	return false; // ConstraintAnnotationにアサーションを生成しない場合がある
	    }
	}
}
