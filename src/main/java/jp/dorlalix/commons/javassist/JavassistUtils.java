/*
 * Static helpers over Javassist's ClassPool, CtClass and CtBehavior. They check arguments with
 * IllegalArgumentException and rethrow Javassist's checked NotFoundException,
 * CannotCompileException and IOException as the unchecked CheckedExceptionSuppressorException.
 * When an optional bytecode attribute is absent (annotations, line numbers, local variable table),
 * dedicated checked exceptions are thrown, and several callers here turn them into an empty array,
 * -1 or false. Constructors of non-static nested classes take the enclosing instance as a hidden
 * first parameter. getParameterTypesWithoutContextParameter strips it, and the parameter index
 * used by getParameterType, getParameterNames, the annotation fallback and toParamValueIdentifier
 * counts against that stripped list.
 */
package jp.dorlalix.commons.javassist;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.LineNumberAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;

/**
 * Provides util methods for utilizing javassist easily.<br>
 * This class's methods suppress CheckedException for easy-utilization.<br>
 */
public class JavassistUtils {

    /**
     * Thrown by getParameterAnnotationsAttribute when a behavior has no runtime-visible parameter
     * annotations attribute; getParametersAnnotations catches it and builds an empty result
     * instead.
     */
    public static class ParameterAnnotationsAttributeNotFoundException extends Exception {

        /**
         * One shared instance is thrown each time, so its stack trace records where this field was
         * initialized, not the throw site.
         */
        public static final ParameterAnnotationsAttributeNotFoundException SINGLETON = new ParameterAnnotationsAttributeNotFoundException();

        private ParameterAnnotationsAttributeNotFoundException() {
            super("AnnotationsAttribute not found.");
        }
    }

    /**
     * Thrown when a class or behavior has no runtime-visible annotations attribute at all.
     * getAnnotationsAttribute(ClassPool, Annotation), getAnnotation and getAnnotations all catch
     * it and fall back to empty results.
     */
    public static class AnnotationsAttributeNotFoundException extends Exception {

        public static final AnnotationsAttributeNotFoundException SINGLETON = new AnnotationsAttributeNotFoundException();

        private AnnotationsAttributeNotFoundException() {
            super("AnnotationsAttribute not found.");
        }
    }

    /**
     * Unlike the singleton exceptions, each instance carries the class name and annotation name in
     * its message; isAnnotated converts it into false.
     */
    public static class AnnotationNotFoundException extends Exception {

        public AnnotationNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Raised when a behavior has no Code attribute, as for abstract or native methods, or when its
     * code has no line number table.
     */
    public static class LineNumberNotAvailableException extends Exception {

        public static final LineNumberNotAvailableException SINGLETON = new LineNumberNotAvailableException();

        private LineNumberNotAvailableException() {
            super("Line number is not available.");
        }
    }

    /**
     * The two prebuilt instances tell the caller which attribute was missing: the whole Code
     * attribute, or only the local variable table inside it.
     */
    public static class NoAvailableParameterNameInfoException extends Exception {

        public static final NoAvailableParameterNameInfoException CODE_ATTRIBUTE_NOT_FOUND = new NoAvailableParameterNameInfoException("Code attribute not found.");
        public static final NoAvailableParameterNameInfoException LOCAL_VARIABLE_ATTRIBUTE_NOT_FOUND = new NoAvailableParameterNameInfoException("LocalVariable attribute not found.");

        private NoAvailableParameterNameInfoException(String message) {
            super(message);
        }
    }

    /**
     * Unchecked wrapper that keeps the original checked exception's message and cause. Its
     * constructor is package-private, so only code in this package creates it.
     */
    public static class CheckedExceptionSuppressorException extends IllegalStateException {
        CheckedExceptionSuppressorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Reads only the class-level RuntimeVisibleAnnotations attribute. Annotations kept under the
     * invisible tag are not seen here, so a class with only those throws the not-found exception.
     */
    public static AnnotationsAttribute getAnnotationsAttribute(CtClass ctClass) throws AnnotationsAttributeNotFoundException {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        ClassFile classFile = ctClass.getClassFile();
        if (classFile == null) {
            throw new IllegalStateException("Can't get classFile.");
        }

        AttributeInfo annotationsAttribute;
        // The cast below relies on Javassist representing attributes under the visible tag as
        // AnnotationsAttribute objects.
        if ((annotationsAttribute = classFile.getAttribute(AnnotationsAttribute.visibleTag)) == null) {
            throw AnnotationsAttributeNotFoundException.SINGLETON;
        }
        return (AnnotationsAttribute) annotationsAttribute;
    }

    /**
     * Loads the annotation's own type declaration from the pool and returns the annotations placed
     * on that type, i.e. its meta-annotations. If the type cannot be resolved, an
     * IllegalStateException is thrown. If the type carries no annotations, a new empty visible
     * attribute over a fresh ConstPool is returned, so lookups on it simply yield null.
     */
    public static AnnotationsAttribute getAnnotationsAttribute(ClassPool classPool, Annotation annotation) {
        try {
            if (classPool == null) {
                throw new IllegalArgumentException("classPool is null.");
            }
            if (annotation == null) {
                throw new IllegalArgumentException("annotation is null.");
            }
            CtClass annotationCtClass = classPool.get(annotation.getTypeName());
            return getAnnotationsAttribute(annotationCtClass);

        } catch (NotFoundException e) {
            throw new IllegalStateException("Class " + annotation.getTypeName() + "not found. Please check your classpath", e);
        } catch (AnnotationsAttributeNotFoundException e) {
            // the annotation type has no annotations at all
            return new AnnotationsAttribute(new ConstPool(annotation.getTypeName()), AnnotationsAttribute.visibleTag);
        }
    }

    /**
     * Same lookup as the class variant but on the behavior's MethodInfo; getAnnotations relies on
     * it and maps the not-found case to an empty array.
     */
    static AnnotationsAttribute getAnnotationsAttribute(CtBehavior ctBehavior) throws AnnotationsAttributeNotFoundException {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        MethodInfo methodInfo = ctBehavior.getMethodInfo();
        if (methodInfo == null) {
            throw new IllegalStateException("methodInfo is not supposed to be null. please check the specs of javassist and java VM.");
        }

        AttributeInfo annotationsAttribute;
        if ((annotationsAttribute = methodInfo.getAttribute(AnnotationsAttribute.visibleTag)) == null) {
            throw AnnotationsAttributeNotFoundException.SINGLETON;
        }
        return (AnnotationsAttribute) annotationsAttribute;
    }

    /**
     * Adds one search entry to the end of the pool's search path and returns the ClassPath object
     * Javassist created for it. A NotFoundException for a path Javassist cannot use is rethrown
     * unchecked.
     */
    public static ClassPath appendClassPath(ClassPool classPool, String classpath) {
        if (classPool == null) {
            throw new IllegalArgumentException("classPool is null.");
        }
        if (classpath == null) {
            throw new IllegalArgumentException("classpath is null.");
        }

        try {
            return classPool.appendClassPath(classpath);
        } catch (NotFoundException unexpected) {
            throw new CheckedExceptionSuppressorException(unexpected.getMessage(), unexpected);
        }
    }

    /**
     * Creates a pool separate from ClassPool.getDefault(), so classes loaded or made here do not
     * mix with the default pool, and adds the system search path so JDK and application classes
     * resolve.
     */
    public static ClassPool createClassPoolWithSystemPath() {

        ClassPool classPool = new ClassPool();
        classPool.appendSystemPath();

        return classPool;
    }

    /**
     * The system path comes first, then the extra entries in array order. An empty array yields a
     * pool with only the system path. A null element aborts with its index in the message, and the
     * partly built pool is discarded.
     */
    public static ClassPool createClassPool(String[] extraClasspaths) {
        if (extraClasspaths == null) {
            throw new IllegalArgumentException("extraClasspaths is null.");
        }

        ClassPool classPool = createClassPoolWithSystemPath();

        // Each entry is appended after the earlier ones, so for a class present in several
        // locations the earlier entry is searched first.
        for (int i = 0; i < extraClasspaths.length; i++) {
            String classpath = extraClasspaths[i];
            if (classpath == null) {
                throw new IllegalArgumentException("extraClasspaths[" + i + "] is null.");
            }
            JavassistUtils.appendClassPath(classPool, classpath);
        }

        return classPool;
    }

    /**
     * Resolves a class by fully qualified name through the pool; an unknown name is rethrown as
     * the unchecked wrapper instead of NotFoundException.
     */
    public static CtClass getCtClass(ClassPool classPool, String fqcn) {
        if (classPool == null) {
            throw new IllegalArgumentException("classPool is null.");
        }
        if (fqcn == null) {
            throw new IllegalArgumentException("fqcn is null.");
        }

        try {
            return classPool.get(fqcn);
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Resolves the annotation's type by its fully qualified type name, so the annotation class
     * must be reachable from the pool.
     */
    public static CtClass getCtClass(ClassPool classPool, Annotation annotation) {
        if (classPool == null) {
            throw new IllegalArgumentException("classPool is null.");
        }
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null.");
        }

        return getCtClass(classPool, annotation.getTypeName());
    }

    /**
     * parameterIndex counts declared parameters only, without the hidden context parameter; an
     * index outside that range throws ArrayIndexOutOfBoundsException.
     */
    public static CtClass getParameterType(CtBehavior ctBehavior, int parameterIndex) {

        return getParameterTypesWithoutContextParameter(ctBehavior)[parameterIndex];
    }

    /**
     * Parses a raw class file image into a CtClass registered in the pool under the name found in
     * the bytes. Unlike its neighbours it has no null checks and lets IOException propagate.
     */
    public static CtClass getCtClass(ClassPool classPool, byte[] classfileBuffer) throws IOException {

        return classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
    }

    /**
     * Returns -1 when no line number can be read; -1 is never a real source line, so callers can
     * test for it.
     */
    public static int getLineNumberEvenIfAvailableLineNumberInfoNotAvailable(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        try {
            return getLineNumber(ctBehavior);
        } catch (LineNumberNotAvailableException unexpected) {
            return -1;
        }
    }

    /**
     * Returns the line recorded by the first entry of the method's line number table. Abstract or
     * native behaviors have no Code attribute, and classes compiled without debug line info have
     * no table; both throw the shared exception.
     */
    public static int getLineNumber(CtBehavior ctBehavior) throws LineNumberNotAvailableException {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        CodeAttribute codeAttribute = ctBehavior.getMethodInfo().getCodeAttribute();
        if (codeAttribute == null) {
            throw LineNumberNotAvailableException.SINGLETON;
        }

        LineNumberAttribute lineNumberAttribute;
        if ((lineNumberAttribute = (LineNumberAttribute) codeAttribute.getAttribute(LineNumberAttribute.tag)) == null) {
            throw LineNumberNotAvailableException.SINGLETON;
        }

        return lineNumberAttribute.lineNumber(0);
    }

    /**
     * Recovers source parameter names from the LocalVariableTable inside the Code attribute.
     * Parameter entries have a scope starting at pc 0, and each declared parameter is matched by
     * its JVM local slot. A parameter whose slot has no matching entry keeps a null name. The
     * result has one element per parameter of the stripped list, so a hidden context parameter
     * never gets a name.
     */
    public static String[] getParameterNames(CtBehavior ctBehavior) throws NoAvailableParameterNameInfoException {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }
        // Checked before the Code attribute is read, so an abstract or native method without
        // parameters returns an empty array instead of throwing.
        if (JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior).length == 0) {
            return new String[] {};
        }

        String[] parameterNames = new String[JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior).length];

        CodeAttribute codeAttribute = ctBehavior.getMethodInfo().getCodeAttribute();
        if (codeAttribute == null) {
            throw NoAvailableParameterNameInfoException.CODE_ATTRIBUTE_NOT_FOUND;
        }

        LocalVariableAttribute locals;
        if ((locals = (LocalVariableAttribute) codeAttribute.getAttribute(LocalVariableAttribute.tag)) == null) {
            throw NoAvailableParameterNameInfoException.LOCAL_VARIABLE_ATTRIBUTE_NOT_FOUND;
        }

        // check whether this is exist
        boolean isThisExist = false;
        // Instance behaviors are detected by a "this" entry live from pc 0, not by the static
        // modifier. A table without that entry makes slot numbering start at 0.
        for (int i = 0; i < locals.tableLength(); i++) {
            if (locals.startPc(i) != 0) {
                continue;
            }
            if ("this".equals(locals.variableName(i))) {
                isThisExist = true;
                break;
            }
        }

        // slot of each parameter: the context parameter comes first, and a long or double takes two slots
        CtClass[] parameterTypes = JavassistUtils.getParameterTypesWithoutContextParameter(ctBehavior);
        int[] parameterSlots = new int[parameterNames.length];
        // Slot 0 is this, then the context parameter, then the parameters; long and double take
        // two slots. Example: for a constructor Inner(long a, String b) of a non-static nested
        // class, this=0 and outer=1, so a=2 (with 3) and b=4, giving {2, 4}. For a static method
        // f(double x, int y), x=0 and y=2, giving {0, 2}.
        int slot = (isThisExist ? 1 : 0) + (hasContextParameter(ctBehavior) ? 1 : 0);
        for (int p = 0; p < parameterSlots.length; p++) {
            parameterSlots[p] = slot;
            slot += isPrimitiveLong(parameterTypes[p]) || isPrimitiveDouble(parameterTypes[p]) ? 2 : 1;
        }

        // Second pass: entries starting at pc 0 are matched to parameters by slot. If two such
        // entries share a slot, the later one in the table overwrites the name.
        for (int i = 0; i < locals.tableLength(); i++) {
            if (locals.startPc(i) != 0) {
                continue;
            }

            int index = locals.index(i);

            for (int p = 0; p < parameterSlots.length; p++) {
                if (parameterSlots[p] == index) {
                    parameterNames[p] = locals.variableName(i);
                }
            }
        }

        return parameterNames;
    }

    /**
     * Class-level, runtime-visible annotations only. Every way of not finding the annotation,
     * including a class with no annotations at all, gives false.
     */
    public static boolean isAnnotated(CtClass ctClass, String annotationFqcn) {
        try {
            getAnnotation(ctClass, annotationFqcn);
            return true;
        } catch (AnnotationNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks the annotation up by fully qualified name in the class's RuntimeVisibleAnnotations. A
     * missing attribute and an attribute lacking this annotation both end in the same
     * AnnotationNotFoundException.
     */
    public static Annotation getAnnotation(CtClass ctClass, String annotationFqcn) throws AnnotationNotFoundException {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }
        if (annotationFqcn == null) {
            throw new IllegalArgumentException("annotationFqcn is null.");
        }

        try {
            AnnotationsAttribute attr = getAnnotationsAttribute(ctClass);
            Annotation annotation = attr.getAnnotation(annotationFqcn);
            if (annotation != null) {
                return annotation;
            }

        } catch (AnnotationsAttributeNotFoundException e) {
            // the class has no annotations at all
        }

        throw new AnnotationNotFoundException("ctClass = " + ctClass.getName() + ", annotationFqcn = " + annotationFqcn);
    }

    /**
     * Javassist models static initializers as CtConstructor too, so they also return true. A
     * behavior of any other CtBehavior subtype throws. A null argument fails with
     * NullPointerException when the message is built.
     */
    public static boolean isConstructor(CtBehavior ctBehavior) {
        if (CtConstructor.class.isInstance(ctBehavior)) {
            return true;
        } else if (CtMethod.class.isInstance(ctBehavior)) {
            return false;
        } else {
            throw new IllegalStateException("Unexpected CtBehavior : " + ctBehavior.getClass());
        }
    }

    /**
     * Adds elements in array order. Duplicate and null elements are handled by the destination
     * collection's own rules; a Set, as used here, drops repeats.
     */
    public static <T> void addAll(Collection<T> destination, T[] source) {
        if (destination == null) {
            throw new IllegalArgumentException("destination is null.");
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null.");
        }
        for (T element : source) {
            destination.add(element);
        }
    }

    public static String getPackageName(CtBehavior ctBehavior) {
        return ctBehavior.getDeclaringClass().getPackageName();
    }

    /**
     * Finds a method declared directly in ctClass whose parameter types match exactly, ignoring
     * inherited methods. A missing method is rethrown as the unchecked wrapper.
     */
    public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, CtClass[] parameterTypes) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }
        if (methodName == null) {
            throw new IllegalArgumentException("methodName is null.");
        }
        if (parameterTypes == null) {
            throw new IllegalArgumentException("parameterTypes is null.");
        }

        try {
            return ctClass.getDeclaredMethod(methodName, parameterTypes);
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * A class file can declare several methods with the same name and parameter types that differ
     * only in return type, such as a Foo clone() and a compiler-generated Object clone() bridge.
     * For each declared method, the by-signature lookup returns one of them, and only the method
     * whose return type name equals that result is kept. A method with a unique signature always
     * matches itself. Context-parameter stripping does not change methods, since only constructors
     * have one.
     */
    public static CtMethod[] getUniqueDeclaredMethods(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }
        List<CtMethod> result = new ArrayList<CtMethod>();
        for (CtMethod ambiguousDeclaredMethod : ctClass.getDeclaredMethods()) {
            String methodName = ambiguousDeclaredMethod.getName();
            CtClass[] parameterTypes = JavassistUtils.getParameterTypesWithoutContextParameter(ambiguousDeclaredMethod);

            // keep only the method whose return type matches the one resolved by name and parameter types
            String ambiguousReturnTypeName = JavassistUtils.getReturnType(ambiguousDeclaredMethod).getName();
            CtMethod uniqueDeclaredMethod = JavassistUtils.getDeclaredMethod(ctClass, methodName, parameterTypes);
            String uniqueReturnTypeName = JavassistUtils.getReturnType(uniqueDeclaredMethod).getName();

            if (ambiguousReturnTypeName.equals(uniqueReturnTypeName)) {
                result.add(ambiguousDeclaredMethod);
            }
        }
        return result.toArray(new CtMethod[result.size()]);
    }

    /**
     * Uses the declaring class of the behavior, so the result is the same for every method or
     * constructor of that class.
     */
    public static CtClass[] getAssignableTypesExceptItself(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }
        CtClass declaringClass = ctBehavior.getDeclaringClass();
        return getAssignableTypesExceptItself(declaringClass);
    }

    /**
     * Superclasses come first, nearest first, followed by all reachable interfaces. The
     * LinkedHashSet keeps that order and drops repeats, though the interface part arrives from a
     * HashSet in unspecified order. The class itself is not included.
     */
    public static CtClass[] getAssignableTypesExceptItself(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        Set<CtClass> assignableSuperTypes = new LinkedHashSet<CtClass>();
        addAll(assignableSuperTypes, getAncestorClasses(ctClass));
        addAll(assignableSuperTypes, getAssignableInterfacesExceptItself(ctClass));

        return assignableSuperTypes.toArray(new CtClass[] {});
    }

    /**
     * Walks getSuperclass upward until it returns null, so for an ordinary class java.lang.Object
     * is the last element, and for java.lang.Object itself the result is empty.
     */
    public static CtClass[] getAncestorClasses(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        Set<CtClass> ancestorClasses = new LinkedHashSet<CtClass>();

        CtClass current = ctClass;

        int count = 0;
        final int loopLimit = 10000;
        // The post-increment test lets the body run for count values 0 through 10001, so the guard
        // trips only after 10002 superclass steps without reaching the root, as a cyclic chain
        // would cause.
        do {
            CtClass superClass = JavassistUtils.getSuperClass(current);
            if (superClass == null) {
                return ancestorClasses.toArray(new CtClass[] {});
            }

            ancestorClasses.add(superClass);

            current = superClass;
        } while (count++ <= loopLimit);

        throw new IllegalStateException("loop counter has reached at " + loopLimit + ". ctClass = " + ctClass.getName() + ". It may be a bug. Please send a bug report.");
    }

    /**
     * Selects one parameter's annotations by index from getParametersAnnotations; an index out of
     * range throws ArrayIndexOutOfBoundsException.
     */
    public static Annotation[] getParameterAnnotations(CtBehavior ctBehavior, int paramIndex) {

        return getParametersAnnotations(ctBehavior)[paramIndex];
    }

    /**
     * Returns one array per parameter as stored in RuntimeVisibleParameterAnnotations. When that
     * attribute is absent, it builds an all-empty matrix sized to the parameter list without the
     * context parameter; a method (int, String) without annotations gives two empty arrays.
     */
    public static Annotation[][] getParametersAnnotations(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        try {
            return getParameterAnnotationsAttribute(ctBehavior).getAnnotations();
        } catch (ParameterAnnotationsAttributeNotFoundException e) {
            return new Annotation[getParameterTypesWithoutContextParameter(ctBehavior).length][0];
        }
    }

    /**
     * Only the runtime-visible parameter annotations attribute is read; the invisible one is
     * ignored.
     */
    public static ParameterAnnotationsAttribute getParameterAnnotationsAttribute(CtBehavior ctBehavior) throws ParameterAnnotationsAttributeNotFoundException {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        MethodInfo methodInfo = ctBehavior.getMethodInfo();
        if (methodInfo == null) {
            throw new IllegalStateException("methodInfo is not supposed to be null. please check the specs of javassist and java VM.");
        }

        ParameterAnnotationsAttribute parameterAnnotationAttribute;
        if ((parameterAnnotationAttribute = (ParameterAnnotationsAttribute) methodInfo.getAttribute(ParameterAnnotationsAttribute.visibleTag)) == null) {
            throw ParameterAnnotationsAttributeNotFoundException.SINGLETON;
        }
        return parameterAnnotationAttribute;
    }

    /**
     * True when the annotation's type declaration itself carries metaAnnotationFqcn. An annotation
     * type with no annotations returns false through the empty attribute built by
     * getAnnotationsAttribute, while an unresolvable type throws IllegalStateException.
     */
    public static boolean isAnnotatedWithMetaAnnotation(ClassPool classPool, Annotation annotation, String metaAnnotationFqcn) {
        if (classPool == null) {
            throw new IllegalArgumentException("classPool is null.");
        }
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null.");
        }
        if (metaAnnotationFqcn == null) {
            throw new IllegalArgumentException("metaAnnotationFqcn is null.");
        }

        AnnotationsAttribute annotationAttribute = getAnnotationsAttribute(classPool, annotation);

        Annotation metaAnnotation = annotationAttribute.getAnnotation(metaAnnotationFqcn);

        return metaAnnotation != null;
    }

    /**
     * The annotation type must be resolvable from the pool; otherwise the unchecked wrapper is
     * thrown.
     */
    public static String getSimpleName(ClassPool classPool, Annotation annotation) {
        if (classPool == null) {
            throw new IllegalArgumentException("classPool is null.");
        }
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null.");
        }

        return getCtClass(classPool, annotation.getTypeName()).getSimpleName();
    }

    /**
     * Returns the behavior's runtime-visible annotations in attribute order, or an empty array
     * when it has none.
     */
    public static Annotation[] getAnnotations(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        try {
            AnnotationsAttribute attr = getAnnotationsAttribute(ctBehavior);
            return attr.getAnnotations();
        } catch (AnnotationsAttributeNotFoundException e) {
            return new Annotation[] {};
        }
    }

    /**
     * Types come straight from the descriptor, so a nested-class constructor's enclosing-instance
     * parameter is included. Types the pool cannot resolve are rethrown unchecked.
     */
    public static CtClass[] getParameterTypes(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }
        try {
            return ctBehavior.getParameterTypes();
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Example: for a constructor of non-static nested class Inner whose descriptor takes (Outer,
     * int), the result is [int]. Methods and constructors of static or top-level classes are
     * returned unchanged.
     */
    public static CtClass[] getParameterTypesWithoutContextParameter(CtBehavior ctBehavior) {

        CtClass[] paramTypes = getParameterTypes(ctBehavior);

        if (paramTypes.length == 0) {
            return paramTypes;
        }

        if (hasContextParameter(ctBehavior)) {

            CtClass[] result = new CtClass[paramTypes.length - 1];
            System.arraycopy(paramTypes, 1, result, 0, result.length);
            return result;

        } else {
            return paramTypes;
        }
    }

    /**
     * True only for constructors of a nested class not marked static. All three conditions are
     * needed: nested-class methods and static nested-class constructors take no enclosing
     * instance. A null behavior fails with NullPointerException.
     */
    public static boolean hasContextParameter(CtBehavior ctBehavior) {
        return !isStatic(ctBehavior.getDeclaringClass()) && isInnerClass(ctBehavior.getDeclaringClass()) && CtConstructor.class.isInstance(ctBehavior);
    }

    /**
     * Javassist represents void as a primitive CtClass named "void", so both checks are needed to
     * tell it apart from a class of that name.
     */
    public static boolean isVoid(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }
        return ctClass.isPrimitive() && "void".equals(ctClass.getName());
    }

    public static boolean isPrivate(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        return Modifier.isPrivate(ctBehavior.getModifiers());
    }

    public static boolean isAbstract(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        return Modifier.isAbstract(ctBehavior.getModifiers());
    }

    /**
     * Primitive checks compare names: int.class.getName() is "int", the same name Javassist gives
     * its primitive CtClass, so no pool lookup or CtClass constant instance is needed.
     */
    public static boolean isPrimitiveBoolean(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return boolean.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveChar(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return char.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveByte(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return byte.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveShort(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return short.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveInt(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return int.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveLong(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return long.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveFloat(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return float.class.getName().equals(type.getName());
    }

    public static boolean isPrimitiveDouble(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return double.class.getName().equals(type.getName());
    }

    /**
     * Wrapper and number checks match the exact fully qualified name, so a subclass of a non-final
     * type such as BigInteger, or the primitive counterpart, gives false.
     */
    public static boolean isBoolean(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Boolean.class.getName().equals(type.getName());
    }

    public static boolean isCharacter(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Character.class.getName().equals(type.getName());
    }

    public static boolean isByte(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Byte.class.getName().equals(type.getName());
    }

    public static boolean isShort(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Short.class.getName().equals(type.getName());
    }

    public static boolean isInteger(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Integer.class.getName().equals(type.getName());
    }

    public static boolean isAtomicInteger(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return AtomicInteger.class.getName().equals(type.getName());
    }

    public static boolean isLong(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Long.class.getName().equals(type.getName());
    }

    public static boolean isAtomicLong(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return AtomicLong.class.getName().equals(type.getName());
    }

    public static boolean isFloat(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Float.class.getName().equals(type.getName());
    }

    public static boolean isDouble(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return Double.class.getName().equals(type.getName());
    }

    public static boolean isBigInteger(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return BigInteger.class.getName().equals(type.getName());
    }

    public static boolean isBigDecimal(CtClass type) {

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return BigDecimal.class.getName().equals(type.getName());
    }

    /**
     * True for CharSequence itself and for any type implementing it directly or through
     * superclasses or superinterfaces, e.g. String or StringBuilder. The whole hierarchy is
     * resolved through the pool.
     */
    public static boolean isAssignableToCharSequence(CtClass type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return isSelfOrImplementor(type, CharSequence.class);
    }

    /**
     * Same hierarchy walk as for CharSequence; ArrayList, for example, matches through List, which
     * extends Collection.
     */
    public static boolean isAssignableToCollection(CtClass type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        return isSelfOrImplementor(type, Collection.class);
    }

    /**
     * Covers the six numeric primitives; boolean and char are excluded.
     */
    public static boolean isPrimitiveNumber(CtClass type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return isPrimitiveByte(type) || isPrimitiveShort(type) || isPrimitiveInt(type) || isPrimitiveLong(type) || isPrimitiveFloat(type) || isPrimitiveDouble(type);
    }

    /**
     * Lists the eight value primitives explicitly, so unlike CtClass.isPrimitive it returns false
     * for void.
     */
    public static boolean isPrimitive(CtClass type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        return isPrimitiveBoolean(type) || isPrimitiveChar(type) || isPrimitiveByte(type) || isPrimitiveShort(type) || isPrimitiveInt(type) || isPrimitiveLong(type) || isPrimitiveFloat(type) || isPrimitiveDouble(type);
    }

    /**
     * The self check applies only when type is itself an interface with that name; after that, all
     * interfaces reachable through superinterfaces and superclasses are compared by name. Example:
     * ArrayList with "java.util.Collection" finds List's superinterface Collection and returns
     * true.
     */
    public static boolean isSelfOrImplementor(CtClass type, String interfaceTypeFqcn) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (interfaceTypeFqcn == null) {
            throw new IllegalArgumentException("interfaceTypeFqcn is null.");
        }

        if (type.isInterface() && interfaceTypeFqcn.equals(type.getName())) {
            return true;
        }

        for (CtClass implementedInterface : getAssignableInterfacesExceptItself(type)) {
            if (interfaceTypeFqcn.equals(implementedInterface.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rejects classes up front, so passing a class such as Number throws instead of silently
     * returning false.
     */
    public static boolean isSelfOrImplementor(CtClass type, Class<?> interfaceType) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (interfaceType == null) {
            throw new IllegalArgumentException("interfaceType is null.");
        }
        if (!interfaceType.isInterface()) {
            throw new IllegalArgumentException("interfaceType is not interface : " + interfaceType.getName());
        }

        return isSelfOrImplementor(type, interfaceType.getName());
    }

    /**
     * Collects the direct interfaces and, recursively, their superinterfaces, then does the same
     * for every ancestor class. The HashSet removes duplicates reached by several paths, and the
     * result order is unspecified. The recursion relies on the interface hierarchy being acyclic.
     */
    public static CtClass[] getAssignableInterfacesExceptItself(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        Set<CtClass> result = new HashSet<CtClass>();

        for (CtClass superInterface : getInterfaces(ctClass)) {
            result.add(superInterface);
            addAll(result, getAssignableInterfacesExceptItself(superInterface));
        }

        for (CtClass ancestorClass : getAncestorClasses(ctClass)) {
            for (CtClass superInterface : getInterfaces(ancestorClass)) {
                result.add(superInterface);
                addAll(result, getAssignableInterfacesExceptItself(superInterface));
            }
        }

        return result.toArray(new CtClass[result.size()]);
    }

    /**
     * Top-level class files never carry the static flag, so this matters only for nested classes,
     * whose static modifier Javassist takes from the InnerClasses attribute.
     */
    public static boolean isStatic(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctMember is null.");
        }
        return Modifier.isStatic(ctClass.getModifiers());
    }

    /**
     * Returns null for a top-level class. If the enclosing class cannot be resolved from the pool,
     * the unchecked wrapper is thrown.
     */
    public static CtClass getDeclaringClass(CtClass ctClass) {

        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        try {
            return ctClass.getDeclaringClass();
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * True for any class with a declaring class, static or not; hasContextParameter adds the
     * separate non-static test.
     */
    public static boolean isInnerClass(CtClass ctClass) {
        return getDeclaringClass(ctClass) != null;
    }

    /**
     * The return type is resolved through the pool, so an unresolvable type raises the unchecked
     * wrapper.
     */
    public static CtClass getReturnType(CtMethod ctMethod) {

        if (ctMethod == null) {
            throw new IllegalArgumentException("ctMethod is null.");
        }

        try {
            return ctMethod.getReturnType();
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for java.lang.Object, which is what ends the walk in getAncestorClasses.
     */
    public static CtClass getSuperClass(CtClass ctClass) {

        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        try {
            return ctClass.getSuperclass();
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Only directly declared interfaces are returned; getAssignableInterfacesExceptItself adds the
     * inherited ones.
     */
    public static CtClass[] getInterfaces(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        try {
            return ctClass.getInterfaces();
        } catch (NotFoundException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Indexes the stripped parameter list; the returned name is null when the local variable table
     * has no entry for that parameter's slot.
     */
    public static String getParameterName(CtBehavior ctBehavior, int parameterIndex) throws NoAvailableParameterNameInfoException {

        return getParameterNames(ctBehavior)[parameterIndex];
    }

    /**
     * Returns the pool that owns the declaring class, so types resolved through it see the same
     * search path.
     */
    public static ClassPool getClassPool(CtBehavior ctBehavior) {
        return ctBehavior.getDeclaringClass().getClassPool();
    }

    /**
     * Javassist source uses $1, $2 and so on for the actual parameters, hidden context parameter
     * included. The stripped index is therefore shifted past it. Example: paramIndex 0 gives "$2"
     * for a nested-class constructor and "$1" for a plain method.
     */
    public static String toParamValueIdentifier(CtBehavior ctBehavior, int paramIndex) {

        if (hasContextParameter(ctBehavior)) {
            paramIndex++;
        }

        if (paramIndex < 0) {
            throw new IllegalArgumentException("paramIndex is less than zero.");
        }
        return "$" + (paramIndex + 1);
    }

    /**
     * Reads the SourceFile attribute of the declaring class, so every behavior of one class gives
     * the same name.
     */
    public static String getSourceFileName(CtBehavior ctBehavior) {
        if (ctBehavior == null) {
            throw new IllegalArgumentException("ctBehavior is null.");
        }

        return getSourceFileName(ctBehavior.getDeclaringClass());
    }

    /**
     * The SourceFile attribute holds only a file name such as Foo.java, with no directory. Classes
     * compiled without it throw IllegalStateException.
     */
    public static String getSourceFileName(CtClass ctClass) {

        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }

        ClassFile classFile = ctClass.getClassFile();
        String sourceFileName = classFile.getSourceFile();

        if (sourceFileName == null) {
            throw new IllegalStateException("sourceFileName not found.");
        }

        return sourceFileName;
    }

    /**
     * statement is Javassist source text, compiled in the behavior's context and able to use $n
     * identifiers from toParamValueIdentifier. Compile errors become the unchecked wrapper.
     */
    public static void insertBefore(CtBehavior ctBehavior, String statement) {
        try {
            ctBehavior.insertBefore(statement);
        } catch (CannotCompileException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * The one-argument Javassist call adds no finally block, so the inserted code runs only on
     * normal returns, not when an exception escapes.
     */
    public static void insertAfter(CtBehavior ctBehavior, String statement) {
        try {
            ctBehavior.insertAfter(statement);
        } catch (CannotCompileException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Javassist freezes the class after producing its bytecode, so further edits to this CtClass
     * fail unless it is defrosted.
     */
    public static byte[] toBytecode(CtClass ctClass) {
        if (ctClass == null) {
            throw new IllegalArgumentException("ctClass is null.");
        }
        try {
            return ctClass.toBytecode();
        } catch (IOException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        } catch (CannotCompileException e) {
            throw new CheckedExceptionSuppressorException(e.getMessage(), e);
        }
    }

    /**
     * Combines getUniqueDeclaredMethods with the declared constructors, methods first. The class
     * initializer is not among Javassist's declared constructors, so it is left out. A null class
     * throws IllegalArgumentException from the method lookup.
     */
    public static CtBehavior[] getUniqueDeclaredBehaviors(CtClass ctClass) {

        List<CtBehavior> userDeclaredBehaviors = new ArrayList<CtBehavior>();

        for (CtMethod ctMethod : getUniqueDeclaredMethods(ctClass)) {
            userDeclaredBehaviors.add(ctMethod);
        }

        for (CtBehavior declaredConstructor : ctClass.getDeclaredConstructors()) {
            userDeclaredBehaviors.add(declaredConstructor);
        }

        return userDeclaredBehaviors.toArray(new CtBehavior[userDeclaredBehaviors.size()]);
    }

}
