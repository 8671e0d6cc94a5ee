/*
 * Raw Stack that stores and returns the string "undefined" in place of null, so callers never
 * receive null from push, pop or peek.
 */
package io.rollout.roxx;

import java.util.Stack;

public class RoxxStack extends Stack {

    public RoxxStack() {
        super();
    }

    @Override
    public Object push(Object s){
        if(s == null){
            return super.push("undefined");
        }
        return super.push(s);
    }

    @Override
    public synchronized Object pop(){
        // On an empty stack super.pop throws EmptyStackException before the null check runs.
        Object poppedValue = super.pop();
        if (poppedValue == null){
            return "undefined";
        }
        return poppedValue;
    }

    @Override
    public synchronized Object peek(){
        Object peekedValue = super.peek();
        if (peekedValue == null){
            return "undefined";
        }
        return peekedValue;
    }
}
