/*
 * Successful challenge outcome holding the generated challenge text; the constructor is private,
 * so it is built only through the package-private factory.
 */
package com.zenmetor.managed.approval;

public class ChallengeSuccess implements ChallengeOutcome {

    public String challenge;

    private ChallengeSuccess(String challenge) {
        this.challenge = challenge;
    }

    static ChallengeSuccess with(String challenge) {
        ChallengeSuccess success = new ChallengeSuccess(challenge);
        return success;
    }
}
