/*
 * Abstract checked exception declared by the weavers' parameter-assertion methods; it adds no
 * members.
 */
package jp.dorlalix.assertion.weaver.api.assertionweaver;

public abstract class IllegalParameterConstraintAssertionSettingException extends Exception
{
}
