/*
 * Marker interface with no methods, implemented by the challenge success and failure outcomes.
 */
package com.zenmetor.managed.approval;

public interface ChallengeOutcome {

}
