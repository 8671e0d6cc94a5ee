package io.rollout.properties;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;

/**
 * Use this class to define new custom property which could be used as criteria
 */
public class CustomProperty<T> {

    private final BaseCustomPropertyGenerator<T> generator;
    private final String name;
    private final Type type;

    public CustomProperty(final String name, final Type type,
                          final T value) {

        // Wraps a fixed value in a generator. Every read returns the value captured at
        // construction.
        this.generator = new CustomPropertyGenerator<T>() {
            @Override
            public final T generateProperty() {
                return value;
            }
        };

        this.name = name;
        this.type = type;
    }

    /**
     * Use this c'tor to define new custom property describing by a name, type and generator to it's value
     *  @param name      - property's name
     * @param type      - one of the default types shipped with the SDK
     * @param generator - logic to generate the property's value
     */
    public CustomProperty(final String name, final Type type,
                          final CustomPropertyGenerator<T> generator) {

        this.generator = generator;
        this.name = name;
        this.type = type;
    }

    public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generator) {
        this.generator = generator;
        this.name =  name;
        this.type = type;
    }

    /**
     * @return the property's name
     */
    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getExternalType() {
        return type.getExternalType();
    }

    public T getValue() {
        // With no run context, only the global Core context is merged.
        final MergedContext contexts = new MergedContext(Core.getContext(), null);
        return generate(contexts);
    }

    public T getValue(final Context runContext) {
        final MergedContext contexts = new MergedContext(Core.getContext(), runContext);
        return generate(contexts);
    }

    public boolean isRoxProperty() {
        return false;
    }

    /**
     * The generator is always one of the two interfaces the constructors accept. The context-aware
     * one receives the merged contexts, and the other is called without arguments.
     */
    private T generate(final MergedContext contexts) {
        if (generator instanceof CustomPropertyGeneratorWithContext) {
            return ((CustomPropertyGeneratorWithContext<T>) generator).generateProperty(contexts);
        }

        return ((CustomPropertyGenerator<T>) generator).generateProperty();
    }

    /**
     * Different type of possible properties to be shipped with a Rox SDK
     */
    public static enum Type {
        STRING("string", "String"),
        BOOL("bool", "Boolean"),
        INT("int", "Number"),
        DOUBLE("double", "Number"),
        SEMVER("semver", "Semver"),
        DATETIME("datetime", "DateTime");

        private final String text;
        private final String externalType;

        Type(String text, String externalType) {
            this.text = text;
            this.externalType = externalType;
        }

        @Override
        public final String toString() {
            return this.text;
        }

        public final String getExternalType() {
            return this.externalType;
        }
    }
}
