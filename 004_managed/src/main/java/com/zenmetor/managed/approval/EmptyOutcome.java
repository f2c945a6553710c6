/*
 * Outcome carrying no data; unlike the other outcomes, it has a public constructor.
 */
package com.zenmetor.managed.approval;

public class EmptyOutcome implements Outcome {

    public EmptyOutcome() {
    }

}
