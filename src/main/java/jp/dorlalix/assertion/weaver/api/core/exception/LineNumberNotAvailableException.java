/*
 * Checked exception declared by BehaviorInfo.getLineNumber when no line is known.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

public class LineNumberNotAvailableException extends Exception
{
}
