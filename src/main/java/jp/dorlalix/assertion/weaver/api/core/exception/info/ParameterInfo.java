/*
 * Describes one parameter by index and type; a missing name is signalled by the nested checked
 * exception.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

public interface ParameterInfo
{
    int getIndex();

    String getName() throws ParameterNameNotAvailableException;

    TypeInfo getType();


    public static class ParameterNameNotAvailableException extends Exception {}
}
