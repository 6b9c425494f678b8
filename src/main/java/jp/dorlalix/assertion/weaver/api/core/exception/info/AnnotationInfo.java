/*
 * Read-only view of an annotation: its type plus full and simple names.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

public interface AnnotationInfo
{
    TypeInfo getType();

    String getName();

    String getSimpleName();
}
