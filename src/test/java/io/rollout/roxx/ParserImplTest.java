/*
 * Tests ParserImpl's expression language by evaluating text through evaluateExpression and
 * checking the RoxxEvaluationResult: literals and arrays, logic, comparisons, regex match, semver,
 * syntax errors, and custom operators added with addOperator. The parser is built with an error
 * invoker that only records what it is given in trigger and cause, so a test can tell whether a
 * failure reached it. JUnit 4 creates a fresh instance for each test method, so operators added
 * and failures recorded in one test never carry into another.
 */
package io.rollout.roxx;

import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.exceptions.UserHandlerException;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.exceptions.UserSpaceUnhandledErrorInvoker;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ParserImplTest {

    /**
     * Stays null until invoke runs; errorsGiveNullResult relies on syntax errors leaving it null
     * and only a handler failure setting it.
     */
    private ExceptionTrigger trigger;
    private Throwable cause;

    private final Parser parser = new ParserImpl(new UserSpaceUnhandledErrorInvoker() {
        @Override
        public void invoke(ExceptionTrigger t, Throwable exception) {
            trigger = t;
            cause = exception;
        }

        // Ignored, since these tests only need what invoke receives.
        @Override
        public void setHandler(UserSpaceExceptionHandler handler) {
        }
    });

    /**
     * The context is null, so only the operator test that supplies a context can read context
     * keys.
     */
    private RoxxEvaluationResult eval(String expression) {
        return parser.evaluateExpression(expression, null);
    }

    private boolean isTrue(String expression) {
        return eval(expression).boolValue();
    }

    // A null value is the only one with boolValue false and no string value.
    private boolean isNull(RoxxEvaluationResult result) {
        return Boolean.FALSE.equals(result.boolValue()) && result.stringValue() == null;
    }

    @Test
    public void literalsArraysAndUndefined() {
        // The expression text is "a\"b" with spaces around it, so the spaces are skipped and the
        // escaped quote becomes part of the value a"b.
        assertEquals("a\"b", eval(" \"a\\\"b\" ").stringValue());
        assertEquals(-2.5, eval("-2.5").doubleValue(), 0);
        assertTrue(isTrue("true"));
        // A false literal still has the string value "false", which is why isNull also requires a
        // null string value.
        assertEquals("false", eval("false").stringValue());
        assertTrue(isNull(eval("undefined")));
        assertEquals("[a, 1, true, []]", eval("[\"a\", 1, true, []]").toString());
    }

    @Test
    public void logic() {
        assertFalse(isTrue("and(true, false)"));
        assertTrue(isTrue("or(false, true)"));
        assertTrue(isTrue("not(false)"));
        // Non-boolean operands count as false, so not("x") is true and and("x", true) is false.
        assertTrue(isTrue("not(\"x\")"));
        assertFalse(isTrue("and(\"x\", true)"));
        assertEquals("a", eval("ifThen(and(true, true), \"a\", \"b\")").stringValue());
        // An undefined condition takes the else branch.
        assertEquals("b", eval("ifThen(undefined, \"a\", \"b\")").stringValue());
        assertTrue(isTrue("isUndefined(undefined)"));
        assertFalse(isTrue("isUndefined(\"x\")"));
    }

    @Test
    public void numericComparisons() {
        // Numeric literals reach operators as BigDecimal, which is why the cast works; the pushed
        // Date lets the comparisons below accept dates.
        parser.addOperator("date", (p, stack, context, ec) ->
                stack.push(new Date(((BigDecimal) stack.pop()).longValue())));
        assertTrue(isTrue("lt(1, 2)"));
        assertTrue(isTrue("gte(2, 2.0)"));
        assertFalse(isTrue("gt(2, 2)"));
        assertTrue(isTrue("lte(1.5, 2)"));
        // A string operand makes an ordering comparison false rather than an error.
        assertFalse(isTrue("gt(\"b\", 1)"));
        assertFalse(isTrue("lt(undefined, 1)"));
        // Numbers compare by value, not by scale: 3 equals 3.0000000000.
        assertTrue(isTrue("eq(3, 3.0000000000)"));
        assertFalse(isTrue("ne(3, 3.00)"));
        assertTrue(isTrue("ne(\"a\", \"b\")"));
        // With undefined, both eq and ne are false, so ne is not simply the negation of eq.
        assertFalse(isTrue("eq(undefined, 1)"));
        assertFalse(isTrue("ne(undefined, 1)"));
        assertTrue(isTrue("inArray(3.00, [1, 3])"));
        // inArray matches 3.00 with 3 numerically, but the string "3" never matches the number 3.
        assertFalse(isTrue("inArray(\"3\", [1, 3])"));
        assertTrue(isTrue("lt(date(1000), date(2000))"));
        // A Date compares with a plain number by its milliseconds: 2000 > 1000.
        assertTrue(isTrue("gt(date(2000), 1000)"));
        parser.addOperator("calendar", (p, stack, context, ec) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((BigDecimal) stack.pop()).longValue());
            stack.push(calendar);
        });
        // A Calendar compares by its milliseconds too: 1700000000000 > 1600000000000.
        assertTrue(isTrue("gt(calendar(1700000000000), 1600000000000)"));
    }

    @Test
    public void match() {
        assertTrue(isTrue("match(\"Hello World\", \"world\", \"i\")"));
        // Empty flags keep matching case-sensitive, so "^h" fails on "Hello".
        assertFalse(isTrue("match(\"Hello\", \"^h\", \"\")"));
        // The Java "\n" puts a real newline into the string, and the "m" flag lets ^b$ match the
        // second line.
        assertTrue(isTrue("match(\"a\nb\", \"^b$\", \"m\")"));
        assertTrue(isTrue("match(\"say \\\"hi\\\"\", \"\\\"h\", \"\")"));
        // Non-string input gives false.
        assertFalse(isTrue("match(1, \"1\", \"\")"));
    }

    @Test
    public void semver() {
        // Missing parts count as zero, so "1.2" equals "1.2.0".
        assertTrue(isTrue("semverEq(\"1.2\", \"1.2.0\")"));
        // Parts compare as numbers: 2 < 10, so "1.2.3" is below "1.10".
        assertTrue(isTrue("semverLt(\"1.2.3\", \"1.10\")"));
        assertTrue(isTrue("semverLte(\"1.2\", \"1.2\")"));
        assertTrue(isTrue("semverGte(\"2.0\", \"1.9.9\")"));
        assertTrue(isTrue("semverGt(\"10\", \"9.9\")"));
        assertTrue(isTrue("semverNe(\"1.0\", \"1.0.1\")"));
        assertFalse(isTrue("semverGt(1, \"1.0\")"));
        // A non-numeric part makes the comparison false even for identical strings.
        assertFalse(isTrue("semverEq(\"1.x\", \"1.x\")"));
    }

    @Test
    public void errorsGiveNullResult() {
        // Covers an unknown operator, missing or extra brackets and commas, an unterminated
        // string, empty input, missing arguments and a malformed number; each must give a null
        // result without throwing.
        for (String bad : new String[]{"nope(1)", "eq(\"a\", \"b\"", "eq(\"a\" \"b\")", "\"abc",
                "and(true, false))", "[1, 2", "", "not()", "eq(1,)", "1.2.3"}) {
            assertTrue(bad, isNull(eval(bad)));
        }
        assertNull(trigger);

        RuntimeException failure = new RuntimeException("boom");
        parser.addOperator("fails", (p, stack, context, ec) -> {
            throw new UserHandlerException(ExceptionTrigger.CustomPropertyGenerator, failure);
        });
        // The handler failure aborts the whole evaluation, so not() never turns it into true.
        assertTrue(isNull(eval("not(fails())")));
        assertEquals(ExceptionTrigger.CustomPropertyGenerator, trigger);
        // The invoker receives the exact wrapped exception, not a copy.
        assertSame(failure, cause);
    }

    @Test
    public void operatorMayEvaluateAnotherExpression() {
        parser.addOperator("ctx", (p, stack, context, ec) -> stack.push(context.get((String) stack.pop())));
        // Re-enters evaluateExpression on the same parser with the same context, so a nested
        // evaluation must leave the outer one's stack intact. Trace: ctx("k") gives "v", eq is
        // true, and ifThen takes the second inner call, which gives "x".
        parser.addOperator("inner", (p, stack, context, ec) ->
                stack.push(p.evaluateExpression((String) stack.pop(), context).stringValue()));
        RoxxEvaluationResult result = parser.evaluateExpression(
                "ifThen(eq(inner(\"ctx(\\\"k\\\")\"), \"v\"), inner(\"ifThen(true, \\\"x\\\", \\\"y\\\")\"), \"no\")",
                key -> "k".equals(key) ? "v" : null);
        assertEquals("x", result.stringValue());
    }
}
