/*
 * Subtype of BehaviorInfo for constructors that adds no members.
 */
package jp.dorlalix.assertion.weaver.api.core.exception.info;

public interface ConstructorInfo extends BehaviorInfo
{
}
