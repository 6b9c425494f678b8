/*
 * Checked exception declared by Weaver.weave for input that needs no changes.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

public class NoWeavingNeededException extends Exception
{
}
