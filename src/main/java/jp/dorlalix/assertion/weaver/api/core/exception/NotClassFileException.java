/*
 * Checked exception declared by Weaver.weave for non-class input, wrapping the cause.
 */
package jp.dorlalix.assertion.weaver.api.core.exception;

public class NotClassFileException extends Exception
{
    public NotClassFileException(Throwable cause)
    {
        super(cause);
    }
}
