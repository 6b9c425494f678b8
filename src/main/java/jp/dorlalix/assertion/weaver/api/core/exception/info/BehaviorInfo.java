/*
 * Describes a method or constructor for error reports: long name, declaring type, source file,
 * package and line number, where the package and the line number can each fail with a checked
 * exception.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

import jp.dorlalix.assertion.weaver.api.core.exception.LineNumberNotAvailableException;

public interface BehaviorInfo
{
    int getLineNumber() throws LineNumberNotAvailableException;

    String getLongName();

    TypeInfo getDeclaringType();

    String getSourceFileName();

    String getPackageName() throws TypeInfo.PackageNotFoundException;
}
