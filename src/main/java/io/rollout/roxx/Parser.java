/*
 * Contract for the rule-expression evaluator: operators are registered by name and receive the
 * shared stack, the caller's context and the context of the current evaluation.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.util.Stack;

public interface Parser {

    void addOperator(String name, OperatorHandler handler);

    RoxxEvaluationResult evaluateExpression(String expression, Context context);

    interface OperatorHandler {
        void handle(Parser parser, Stack stack, Context context, EvaluationContext evaluationContext);
    }
}
