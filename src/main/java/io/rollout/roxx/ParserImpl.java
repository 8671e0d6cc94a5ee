/*
 * Turns a rule expression into a flat token list and evaluates it against a caller context.
 * Operators live in a concurrent map from name to handler; the constructor fills it with the
 * built-ins, and addOperator can extend or override them at any time. Built-in handlers share
 * small helpers that map undefined to null, treat only Boolean.TRUE as true, and compare numbers,
 * dates and dotted versions. Any failure while reading or evaluating ends in a result holding null
 * instead of an exception.
 */
package io.rollout.roxx;

import io.rollout.context.Context;
import io.rollout.exceptions.UserHandlerException;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;
import io.rollout.logging.Logging;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * Parses an expression into prefix tokens and evaluates them from last to first on a stack: a
 * literal is pushed, an operator pops its arguments (first argument on top) and pushes its result.
 */
public class ParserImpl implements Parser {

    /**
     * Accepts plain dotted numbers only: "1.2.10" matches, while "v1.2", "1.2-beta" and "1..2" do
     * not, so such versions make every semver comparison false.
     */
    private static final Pattern SEMVER = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * Concurrent so operators can be added while other threads evaluate; adding a name that is
     * already present replaces its handler.
     */
    private final Map<String, OperatorHandler> operators = new ConcurrentHashMap<>();
    private final UserSpaceUnhandledErrorInvoker invoker;

    /**
     * The built-ins are registered before any caller can reach addOperator, so a later
     * registration under a built-in's name replaces it.
     */
    public ParserImpl(UserSpaceUnhandledErrorInvoker invoker) {
        this.invoker = invoker;
        addBuiltInOperators();
    }

    @Override
    public void addOperator(String name, OperatorHandler handler) {
        operators.put(name, handler);
    }

    @Override
    public RoxxEvaluationResult evaluateExpression(String expression, Context context) {
        try {
            List<Token> tokens = new Reader(expression).read();
            RoxxStack stack = new RoxxStack();
            EvaluationContext evaluationContext = new EvaluationContext();
            // Walking backwards makes prefix order work: for eq(1, 2) the tokens are [eq, 1, 2],
            // so 2 and then 1 are pushed, and eq pops a=1, b=2 and pushes false.
            for (int i = tokens.size() - 1; i >= 0; i--) {
                Token token = tokens.get(i);
                if (token.operator == null) {
                    stack.push(token.value);
                    continue;
                }
                OperatorHandler handler = operators.get(token.operator);
                if (handler == null) {
                    // An unregistered name fails only here, at evaluation, because the reader
                    // accepts any name that is followed by a parenthesis.
                    throw new IllegalArgumentException("Unknown operator " + token.operator);
                }
                handler.handle(this, stack, context, evaluationContext);
            }
            // Only the top item becomes the result; anything left beneath it is dropped, and
            // undefined comes back as null.
            return new RoxxEvaluationResult(valueOf(stack.pop()));
        } catch (UserHandlerException e) {
            // A failure inside a user-supplied handler goes to the invoker with its trigger and
            // cause instead of to the log.
            invoker.invoke(e.getTrigger(), e.getCause());
        } catch (Exception e) {
            // Syntax errors, unknown operators, bad numbers, invalid regexes and any other
            // exception end up here.
            Logging.getLogger().error("Failed to evaluate expression: " + expression, e);
        }
        // Both failure paths give a null value instead of throwing to the caller.
        return new RoxxEvaluationResult(null);
    }

    // Undefined reaches the stack as TokenType.UNDEFINED or, through RoxxStack, as "undefined".
    private static Object valueOf(Object item) {
        return item == TokenType.UNDEFINED || "undefined".equals(item) ? null : item;
    }

    /**
     * Only Boolean.TRUE counts, so the string "true", the number 1 and null are all false.
     */
    private static boolean isTrue(Object item) {
        return Boolean.TRUE.equals(item);
    }

    /**
     * Null equals only null. Numbers go through compareTo, so 1.0 and 1.00, which
     * BigDecimal.equals tells apart by scale, count as equal. Any other mix of types falls to
     * equals, so the number 1 never equals the string "1".
     */
    private static boolean areEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    /**
     * Puts numbers and dates on one scale: a Calendar becomes its Date and a Date its epoch
     * milliseconds, so a date can be compared with a plain number. Anything else gives null.
     */
    private static BigDecimal toNumber(Object item) {
        if (item instanceof Calendar) {
            item = ((Calendar) item).getTime();
        }
        if (item instanceof BigDecimal) {
            return (BigDecimal) item;
        }
        if (item instanceof Date) {
            return BigDecimal.valueOf(((Date) item).getTime());
        }
        return null;
    }

    private static Integer compareNumbers(Object a, Object b) {
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        // Null means the values are not comparable, which every ordering operator turns into
        // false.
        return x == null || y == null ? null : x.compareTo(y);
    }

    /**
     * Compares part by part, padding the shorter version with zeros: "1.2" equals "1.2.0", and
     * "1.10" is greater than "1.9". Non-strings or text that does not match SEMVER give null.
     */
    private static Integer compareVersions(Object a, Object b) {
        if (!(a instanceof String) || !(b instanceof String)
                || !SEMVER.matcher((String) a).matches() || !SEMVER.matcher((String) b).matches()) {
            return null;
        }
        String[] x = ((String) a).split("\\.");
        String[] y = ((String) b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // BigInteger keeps parts too long for a long from overflowing.
            BigInteger left = new BigInteger(i < x.length ? x[i] : "0");
            BigInteger right = new BigInteger(i < y.length ? y[i] : "0");
            int result = left.compareTo(right);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Pops the first argument and then the second, and maps undefined to null in both before
     * applying the operation.
     */
    private void addBinary(String name, BiFunction<Object, Object, Object> operation) {
        addOperator(name, (parser, stack, context, evaluationContext) -> {
            Object a = valueOf(stack.pop());
            Object b = valueOf(stack.pop());
            stack.push(operation.apply(a, b));
        });
    }

    /**
     * A null comparison result, meaning the values could not be compared, makes the operator false
     * instead of failing.
     */
    private void addComparison(String name, BiFunction<Object, Object, Integer> compare, IntPredicate test) {
        addBinary(name, (a, b) -> {
            Integer result = compare.apply(a, b);
            return result != null && test.test(result);
        });
    }

    private void addBuiltInOperators() {
        // True for undefined and null alike.
        addOperator("isUndefined", (parser, stack, context, evaluationContext) ->
                stack.push(valueOf(stack.pop()) == null));
        // The raw value is tested, so not of undefined, a string or a number gives true.
        addOperator("not", (parser, stack, context, evaluationContext) ->
                stack.push(!isTrue(stack.pop())));
        addBinary("and", (a, b) -> isTrue(a) && isTrue(b));
        addBinary("or", (a, b) -> isTrue(a) || isTrue(b));
        // Pops raw values, so an undefined branch is returned just as it was pushed. Both branches
        // have already been evaluated by the time this runs, since the loop evaluates every token
        // in turn.
        addOperator("ifThen", (parser, stack, context, evaluationContext) -> {
            Object condition = stack.pop();
            Object then = stack.pop();
            Object otherwise = stack.pop();
            stack.push(isTrue(condition) ? then : otherwise);
        });

        addBinary("eq", ParserImpl::areEqual);
        // Not simply the negation of eq: when either side is null or undefined, ne is false as
        // well.
        addBinary("ne", (a, b) -> a != null && b != null && !areEqual(a, b));
        addComparison("lt", ParserImpl::compareNumbers, c -> c < 0);
        addComparison("lte", ParserImpl::compareNumbers, c -> c <= 0);
        addComparison("gt", ParserImpl::compareNumbers, c -> c > 0);
        addComparison("gte", ParserImpl::compareNumbers, c -> c >= 0);
        // The value is the first argument and the list the second. List items have undefined
        // mapped to null before comparison, but a null value always gives false.
        addBinary("inArray", (value, list) -> {
            if (value == null || !(list instanceof List)) {
                return false;
            }
            for (Object item : (List<?>) list) {
                if (areEqual(value, valueOf(item))) {
                    return true;
                }
            }
            return false;
        });

        // Takes text, pattern and flags, and a text or pattern that is not a string gives false.
        // Only i, s and m in the flags matter, mapped to case-insensitive, dot-all and multiline.
        // find lets the pattern match anywhere in the text, and an invalid pattern throws, so the
        // whole evaluation yields null.
        addOperator("match", (parser, stack, context, evaluationContext) -> {
            Object text = stack.pop();
            Object pattern = stack.pop();
            Object flags = stack.pop();
            if (!(text instanceof String) || !(pattern instanceof String)) {
                stack.push(false);
                return;
            }
            int options = 0;
            String flagText = flags instanceof String ? (String) flags : "";
            if (flagText.indexOf('i') >= 0) {
                options |= Pattern.CASE_INSENSITIVE;
            }
            if (flagText.indexOf('s') >= 0) {
                options |= Pattern.DOTALL;
            }
            if (flagText.indexOf('m') >= 0) {
                options |= Pattern.MULTILINE;
            }
            stack.push(Pattern.compile((String) pattern, options).matcher((String) text).find());
        });

        // Each semver operator is false when either side is not a plain dotted version, so
        // semverNe is not the negation of semverEq.
        addComparison("semverEq", ParserImpl::compareVersions, c -> c == 0);
        addComparison("semverNe", ParserImpl::compareVersions, c -> c != 0);
        addComparison("semverLt", ParserImpl::compareVersions, c -> c < 0);
        addComparison("semverLte", ParserImpl::compareVersions, c -> c <= 0);
        addComparison("semverGt", ParserImpl::compareVersions, c -> c > 0);
        addComparison("semverGte", ParserImpl::compareVersions, c -> c >= 0);
    }

    /**
     * A null operator marks a literal whose value is pushed as it is; otherwise the token is an
     * operator call and its value is unused.
     */
    private static final class Token {
        final String operator;
        final Object value;

        Token(String operator, Object value) {
            this.operator = operator;
            this.value = value;
        }
    }

    /**
     * Reads one expression into tokens in prefix order: an operator, then its arguments.
     */
    private static final class Reader {
        private final String text;
        private final List<Token> tokens = new ArrayList<>();
        /**
         * Index of the next unread character; every read method advances it.
         */
        private int position;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Exactly one expression must fill the text; anything after it other than whitespace is an
         * error.
         */
        List<Token> read() {
            readExpression();
            skipSpaces();
            if (position < text.length()) {
                throw error("Unexpected text");
            }
            return tokens;
        }

        /**
         * Literals and the three keywords become value tokens. Any other name must be followed by
         * parentheses, and its token is added before its arguments so the list stays in prefix
         * order. Arguments may themselves be calls.
         */
        private void readExpression() {
            skipSpaces();
            if (startsLiteral()) {
                tokens.add(new Token(null, readValue()));
                return;
            }
            String name = readName();
            Object keyword = keyword(name);
            if (keyword != null) {
                tokens.add(new Token(null, keyword));
                return;
            }
            expect('(');
            tokens.add(new Token(name, null));
            // An empty argument list, as in f(), is allowed.
            if (accept(')')) {
                return;
            }
            do {
                readExpression();
            } while (accept(','));
            expect(')');
        }

        /**
         * Reads values only: list items go through readValue, so a list may nest lists, strings,
         * numbers and keywords but not operator calls.
         */
        private Object readValue() {
            skipSpaces();
            if (position >= text.length()) {
                throw error("Missing value");
            }
            char c = text.charAt(position);
            if (c == '[') {
                position++;
                List<Object> list = new ArrayList<>();
                if (!accept(']')) {
                    do {
                        list.add(readValue());
                    } while (accept(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return readString();
            }
            if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
                int start = position;
                // Takes the longest run of these characters and lets BigDecimal judge it, so
                // "1e-5" works while "1-2" and "1..2" throw NumberFormatException.
                while (position < text.length() && "0123456789.eE+-".indexOf(text.charAt(position)) >= 0) {
                    position++;
                }
                return new BigDecimal(text.substring(start, position));
            }
            // Reached for a bare name inside a list, such as true or undefined.
            Object keyword = keyword(readName());
            if (keyword == null) {
                throw error("Unexpected name");
            }
            return keyword;
        }

        /**
         * Starts on the opening quote. Only a backslash before a quote is an escape; any other
         * backslash is kept as typed.
         */
        private String readString() {
            StringBuilder builder = new StringBuilder();
            position++;
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') {
                    return builder.toString();
                }
                if (c == '\\' && position < text.length() && text.charAt(position) == '"') {
                    c = '"';
                    position++;
                }
                builder.append(c);
            }
            throw error("Unterminated string");
        }

        /**
         * Accepts letters, digits and underscores, but no dots or hyphens.
         */
        private String readName() {
            int start = position;
            while (position < text.length()
                    && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
                position++;
            }
            // Reached when a symbol stands where a name should be, or when the text ends early.
            if (start == position) {
                throw error("Name expected");
            }
            return text.substring(start, position);
        }

        /**
         * Returns null for every other name, which the callers read as not a keyword.
         */
        private static Object keyword(String name) {
            switch (name) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "undefined":
                    return TokenType.UNDEFINED;
                default:
                    return null;
            }
        }

        /**
         * Must agree with the characters that readValue accepts at the start of a value.
         */
        private boolean startsLiteral() {
            if (position >= text.length()) {
                return false;
            }
            char c = text.charAt(position);
            return c == '[' || c == '"' || c == '-' || c == '+' || c == '.' || Character.isDigit(c);
        }

        /**
         * Skips whitespace before checking, so callers never need to skip it themselves before
         * punctuation.
         */
        private boolean accept(char c) {
            skipSpaces();
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        /**
         * The message carries the position and the full text, so a bad expression can be located
         * in the log.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + position + " in: " + text);
        }
    }
}
