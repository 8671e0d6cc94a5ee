/*
 * Marks an undefined value on the expression evaluation stack.
 */
package io.rollout.roxx;

public enum TokenType {
    UNDEFINED
}
