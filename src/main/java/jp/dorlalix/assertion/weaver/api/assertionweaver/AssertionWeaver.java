/*
 * Base interface whose isSupported check on a Javassist CtClass the four weaver interfaces share.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

import javassist.CtClass;

public interface AssertionWeaver
{
    boolean isSupported(CtClass ctType);
}
