/*
 * Describes a type by full and simple name, source file and package; the nested exception signals
 * that no package can be given.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

public interface TypeInfo
{
    String getName();

    String getSimpleName();

    String getSourceFileName();

    String getPackageName() throws PackageNotFoundException;


    public static class PackageNotFoundException extends Exception {}
}
