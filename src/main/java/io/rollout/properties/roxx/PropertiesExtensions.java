/*
 * Adds a "property" operator to a Roxx parser. The operator replaces a property name on the
 * evaluation stack with that property's value. A name found in the custom properties repository is
 * resolved through its generator and converted according to its declared type. An unknown name
 * falls back to a dynamic property rule. Numbers reach the stack as BigDecimal with scale 10, and
 * absent values as TokenType.UNDEFINED. The operator exists only after extend has registered it.
 */
package io.rollout.properties.roxx;

import io.rollout.context.Context;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserHandlerException;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.roxx.EvaluationContext;
import io.rollout.roxx.Parser;
import io.rollout.roxx.TokenType;

import java.math.BigDecimal;
import java.util.Stack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Using this class you can extend Rollout expressions with a new operator 'property'
 */
public class PropertiesExtensions {

    private final Parser parser;
    private final CustomPropertiesRepository propertiesRepository;
    private final DynamicPropertyRule dynamicPropertyRule;

    public PropertiesExtensions(@Nonnull final Parser parser, @Nonnull final CustomPropertiesRepository propertiesRepository) {
        this(parser, propertiesRepository, null);
    }

    public PropertiesExtensions(@Nonnull final Parser parser,
                                @Nonnull final CustomPropertiesRepository propertiesRepository,
                                @Nullable final DynamicPropertyRule dynamicPropertyRule) {
        this.parser = parser;
        this.propertiesRepository = propertiesRepository;
        // A null rule is replaced by DynamicPropertyRule.DEFAULT, so the handler can compare
        // against DEFAULT by identity and never holds a null rule.
        this.dynamicPropertyRule = dynamicPropertyRule != null ? dynamicPropertyRule : DynamicPropertyRule.DEFAULT;
    }

    public void extend() {
        parser.addOperator("property", new Parser.OperatorHandler() {
            @Override
            public void handle(final Parser parser,
                               final Stack out,
                               final Context executionContext,
                               final EvaluationContext evaluationContext) {
                // The operand on top of the stack must be the property name as a String; any other
                // type fails this cast.
                final String name = (String) out.pop();
                final CustomProperty<?> property = propertiesRepository.getCustomPropertyByName(name);
                if (property == null) {
                    Object result;
                    // Only a rule other than the default has its exceptions wrapped in a
                    // UserHandlerException tagged DynamicPropertiesRule. Exceptions from the
                    // default rule propagate unchanged.
                    if (dynamicPropertyRule != DynamicPropertyRule.DEFAULT) {
                        try {
                            result = dynamicPropertyRule.invoke(name, executionContext);
                        } catch (Exception ex) {
                            throw new UserHandlerException(ExceptionTrigger.DynamicPropertiesRule, ex);
                        }
                    } else {
                        result = dynamicPropertyRule.invoke(name, executionContext);
                    }

                    if (result != null) {
                        // Dynamic results are converted by runtime class because they have no
                        // declared type. Any class other than these six, such as Short or
                        // BigDecimal, falls through to UNDEFINED.
                        if (result instanceof String || result instanceof Boolean) {
                            out.push(result);
                            return;
                        } else if (result instanceof Integer) {
                            BigDecimal integer = new BigDecimal(((Integer) result).intValue());
                            int maxPrecision = 10;
                            integer = integer.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                            out.push(integer);
                            return;
                        } else if (result instanceof Long) {
                            BigDecimal bigInteger = new BigDecimal(((Long) result).longValue());
                            int maxPrecision = 10;
                            bigInteger = bigInteger.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                            out.push(bigInteger);
                            return;
                        } else if (result instanceof Float) {
                            // A Float goes through doubleValue, so its binary error shows: 0.1f
                            // becomes 0.100000001490116... and rounds half up to 0.1000000015 at
                            // scale 10.
                            BigDecimal bigDecimal = new BigDecimal(((Float) result).doubleValue());
                            int maxPrecision = 10;
                            bigDecimal = bigDecimal.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                            out.push(bigDecimal);
                            return;
                        } else if (result instanceof Double) {
                            // new BigDecimal(double) keeps the exact binary value; for example,
                            // 0.1 is 0.1000000000000000055511..., and setScale(10, HALF_UP) trims
                            // it to 0.1000000000.
                            BigDecimal bigDecimal = new BigDecimal(((Double) result).doubleValue());
                            int maxPrecision = 10;
                            bigDecimal = bigDecimal.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                            out.push(bigDecimal);
                            return;
                        }
                    }
                    out.push(TokenType.UNDEFINED);
                    return;
                }

                Object value;
                try {
                    // A run-time context is merged with the global context inside getValue.
                    // Without one, only the global context is used.
                    if (executionContext != null) {
                        value = property.getValue(executionContext);
                    } else {
                        value = property.getValue();
                    }
                } catch (Throwable exc) {
                    throw new UserHandlerException(ExceptionTrigger.CustomPropertyGenerator, exc);
                }

                // A null value becomes UNDEFINED before the type switch, so the casts below never
                // see null.
                if (value == null) {
                    out.push(TokenType.UNDEFINED);
                    return;
                }

                // Conversion follows the declared type, not the value's class. An INT property
                // must yield an Integer and a DOUBLE property a Double; otherwise the cast throws
                // outside the try above.
                switch (property.getType()) {
                    case BOOL:
                    case DATETIME:
                    case STRING:
                    case SEMVER: {
                        out.push(value);
                        return;
                    }

                    case INT: {
                        // An Integer is widened to a BigDecimal with scale 10, so 5 is pushed as
                        // 5.0000000000, the same numeric form used for dynamic results.
                        BigDecimal integer = new BigDecimal(((Integer)value).intValue());
                        int maxPrecision = 10;
                        integer = integer.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                        out.push(integer);
                        return;
                    }

                    case DOUBLE: {
                        BigDecimal bigDecimal = new BigDecimal(((Double)value).doubleValue());
                        int maxPrecision = 10;
                        bigDecimal = bigDecimal.setScale(maxPrecision, BigDecimal.ROUND_HALF_UP);
                        out.push(bigDecimal);
                        return;
                    }
                }
            }
        });
    }
}
