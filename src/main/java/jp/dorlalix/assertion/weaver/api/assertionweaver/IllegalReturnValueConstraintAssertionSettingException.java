/*
 * Abstract checked exception declared by the weavers' return-value assertion methods; it adds no
 * members.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

public abstract class IllegalReturnValueConstraintAssertionSettingException extends Exception
{
}
