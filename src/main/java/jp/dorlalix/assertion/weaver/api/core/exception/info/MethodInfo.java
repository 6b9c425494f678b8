/*
 * BehaviorInfo for methods that adds the return type as a TypeInfo.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

public interface MethodInfo extends BehaviorInfo
{
    TypeInfo getReturnType();
}
