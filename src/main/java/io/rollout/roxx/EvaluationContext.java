package io.rollout.roxx;

/**
 * Made for each evaluation and handed to its operators; it holds no state yet.
 */
public class EvaluationContext {
}
