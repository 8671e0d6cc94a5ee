/*
 * Holds one typed remote value: a default, an optional condition expression and a parser, with the
 * latter two set from outside the class. getValue evaluates the condition once against RoxCore's
 * context merged with the caller's, caches the result, and returns it until unfreeze is called.
 * The expression result is converted according to Type. When there is no condition, or the
 * conversion gives null, the default is returned and isUsingDefault stays true.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.RoxCore;
import io.rollout.com.google.common.base.Optional;
import io.rollout.context.MergedContext;
import io.rollout.context.RoxContext;
import io.rollout.roxx.Parser;
import io.rollout.roxx.RoxxEvaluationResult;

public class RoxRemoteConfiguration <V>{
    private String name;

    private Type type;

    public enum Type {
        /**
         * text is what toString returns and is lower-case; INT and DOUBLE share the external type
         * Number.
         */
        STRING("string","String"), BOOL("bool","Boolean"), INT("int","Number"), DOUBLE("double","Number");
        private final String text;
        private final String externalType;

        Type(String text, String external) {
            this.text = text;
            this.externalType = external;
        }

        @Override
        public String toString() {
            return text;
        }

        public String getExternalType(){
            return externalType;
        }
    }

    //Data:
    private Optional<String> condition = Optional.absent();
    private Parser parser;
    private V freezeValue;
    private V defaultValue;
    private V expressionResult;
    private RoxxEvaluationResult evalResult;
    private boolean isUsingDefault = true;
    private boolean isFrozen = false ;

    void setCondition(Optional<String> condition){
        this.condition = condition;
    }

    void setParser (Parser parser){
        this.parser = parser;
    }

    void setDefaultValue(V value){
        this.defaultValue = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name= name;
    }

    public Type getType() {
        return type;
    }

    public String getExternalType(){
        return  type.getExternalType();
    }

    /**
     * While frozen, the context passed in is ignored: the first call after construction or
     * unfreeze fixes the value for every later call.
     */
    public V getValue(RoxContext context) {
        if (!isFrozen){
            isFrozen = true;
            MergedContext mergedContext = new MergedContext(RoxCore.getContext(),context);
            freezeValue = internalGetValue(mergedContext);
        }
        return freezeValue;
    }

    public V getValue(){
        return getValue(null);
    }

    public V getDefaultValue() {
        return defaultValue;
    }

    private V internalGetValue(RoxContext mergedContext){
        isUsingDefault = true;

        // An absent or empty condition skips the parser entirely, so the parser may be unset in
        // that case.
        if ((condition.isPresent() && !condition.get().isEmpty())) {
            evalResult = parser.evaluateExpression(condition.get(), mergedContext);


            // The unchecked casts rely on each subclass pairing V with its Type, e.g.
            // RoxConfigurationInt with INT.
            if(getType() == Type.BOOL){
                expressionResult = (V)evalResult.boolValue();
            } else if(getType() == Type.DOUBLE){
                expressionResult = (V)evalResult.doubleValue();
            } else if(getType() == Type.INT){
                expressionResult = (V)evalResult.integerValue();
            } else if(getType() == Type.STRING){
                expressionResult = (V)evalResult.stringValue();
            } else {
                return defaultValue;
            }

            // Null means the result was of another kind: a STRING variable whose expression yields
            // a BigDecimal gets null from stringValue and falls back to the default.
            if(expressionResult != null){
                isUsingDefault = false;
                return expressionResult;
            }
        }
        return defaultValue;
    }

    protected RoxRemoteConfiguration(V defaultValue, Type variableType){
        isFrozen =false; 
        this.defaultValue = defaultValue;
        condition = Optional.absent();
        isUsingDefault = true;
        this.type = variableType;
    }

    /**
     * Clears only the condition; a frozen value stays cached until unfreeze.
     */
    public void resetToDefault(){
        condition = Optional.absent();
        isUsingDefault = true;
    }

    void unfreeze(){
        isFrozen = false;
    }

    protected boolean isUsingDefault() {
        return isUsingDefault;
    }
}
