/*
 * Tests flag evaluation against one payload written once for the whole class. It covers conditions
 * over custom properties, target groups, percentage ranges and other flags, computed and context
 * properties, the dynamic property rule, the user-code exception handler and the dynamic API.
 * start turns each condition into an experiment whose id, name and single flag are the full flag
 * name, and adds one target group tg1 that holds for any age below 100. Each test registers its
 * containers and properties and then calls setup, which must return CoreState.Set. reset clears
 * the handler and context and shuts Core down so the same namespaces can be registered again.
 */
package io.rollout.flags;

import io.rollout.StubService;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.Core;
import io.rollout.client.CoreState;
import io.rollout.client.DynamicAPI;
import io.rollout.client.EntitiesProvider;
import io.rollout.client.ImpressionHandler;
import io.rollout.client.Settings;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.exceptions.ExceptionTrigger;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.reporting.DeviceProperties;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;

import static org.junit.Assert.*;

public class FlagsTest {
    private static final String KEY = "3f6c2a1e-7b4d-4c8e-9a0f-5d2e8b1c4a7f";
    @ClassRule public static final StubService stub = new StubService();
    /**
     * The impression handler fills this list, and it may be called on other threads, hence a
     * copy-on-write list.
     */
    private final List<ImpressionEvent> impressions = new CopyOnWriteArrayList<>();

    static class ConditionFlags implements RoxContainer {
        RoxStringBase color = new RoxStringBase("blue", null), group = new RoxStringBase("g0", null),
                linked = new RoxStringBase("l0", null), plain = new RoxStringBase("p0", null), broken = new RoxStringBase("b0", null);
    }

    static class PropertyFlags implements RoxContainer {
        RoxStringBase who = new RoxStringBase("w0", null), gate = new RoxStringBase("n0", null), clock = new RoxStringBase("c0", null);
    }

    static class HandlerFlags implements RoxContainer {
        RoxStringBase gen = new RoxStringBase("g0", null), rule = new RoxStringBase("r0", null);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Conditions are written with ' for "
        String[][] conditions = {
                {"conditions.color", "ifThen(and(inArray(property('tier'), ['gold', 'silver']), or(gt(property('age'), 17), semverGte(property('ver'), '2.10'))),"
                        + " 'red', ifThen(match(property('tier'), '^br', 'i'), 'bronze', 'green'))"},
                {"conditions.group", "ifThen(isInTargetGroup('tg1'), ifThen(isInPercentageRange(0, 0.5, mergeSeed('seed', property('user'))), 'low', 'high'), 'out')"},
                {"conditions.linked", "ifThen(eq(flagValue('conditions.color'), 'red'), flagValue('conditions.plain'), 'no')"},
                {"conditions.broken", "eq(property('tier'), "},
                {"properties.who", "property('who')"},
                {"properties.clock", "ifThen(gt(property('rox.now'), property('mark')), 'after', 'before')"},
                {"properties.gate", "ifThen(and(eq(property('plan'), 'pro'), and(semverGt(property('app'), '1.9'), eq(property('count'), 5))), property('dyn'), 'none')"},
                {"handlers.gen", "property('gen')"},
                {"handlers.rule", "property('boom')"},
                {"dynamic.on", "eq(property('user'), 'a')"},
                {"dynamic.pick", "ifThen(eq(property('user'), 'a'), 'A', undefined)"}};
        JSONArray experiments = new JSONArray();
        for (String[] c : conditions) {
            // Single quotes become double quotes here, so the conditions above need no escaping in
            // Java.
            experiments.put(new JSONObject().put("id", c[0]).put("name", c[0]).put("condition", c[1].replace('\'', '"'))
                    .put("flags", new JSONArray().put(c[0])));
        }
        // tg1 holds for any age below 100, so age 100 puts conditions.group at 'out'.
        JSONArray groups = new JSONArray().put(new JSONObject().put("id", "tg1").put("condition", "lt(property(\"age\"), 100)"));
        stub.writePayload(KEY, new JSONObject().put("application", KEY).put("experiments", experiments).put("targetGroups", groups).toString());
    }

    @After
    public void reset() {
        Core.setUserSpaceExceptionHandler(null);
        Core.setContext(null);
        Core.shutdown();
    }

    private void setup(ConfigurationFetchedHandler fetched, ImpressionHandler impression, DynamicPropertyRule rule) throws Exception {
        Settings settings = new Settings(KEY, null, true, true, true, true);
        StubService.Options options = new StubService.Options(fetched, impression, stub.networkOptions(false), rule, true);
        assertEquals(CoreState.Set, Core.setup(settings, options, new DeviceProperties(settings, "1.0.0", "Java"), null, null).get());
    }

    private static Context ctx(String user) {
        // This context answers only "user"; every other key gives null.
        return key -> "user".equals(key) ? user : null;
    }

    /**
     * Sets four properties and then reads three flags, which makes three impressions per call.
     */
    private static String read(ConditionFlags f, String tier, int age, String ver, String user) {
        Core.setCustomStringProperty("tier", tier);
        Core.setCustomIntegerProperty("age", age);
        Core.setCustomSemverProperty("ver", ver);
        Core.setCustomStringProperty("user", user);
        return f.color.getValue() + " " + f.group.getValue() + " " + f.linked.getValue();
    }

    private static Set<String> flagNames(String namespace) {
        Set<String> names = new HashSet<>();
        for (RoxStringBase flag : Core.getInstance().getClient().getFlags(namespace)) {
            names.add(flag.getName());
        }
        return names;
    }

    @Test
    public void conditionsGiveFlagValues() throws Exception {
        ConditionFlags f = new ConditionFlags();
        Core.register("conditions", f);
        Core.register("", new HandlerFlags());
        setup(null, impressions::add, null);
        // Flag names carry the namespace prefix, while the empty namespace gives bare names.
        assertEquals(new HashSet<>(Arrays.asList("conditions.color", "conditions.group", "conditions.linked", "conditions.plain", "conditions.broken")), flagNames("conditions"));
        assertEquals(new HashSet<>(Arrays.asList("gen", "rule")), flagNames(""));
        assertEquals("p0", f.plain.getValue());
        // broken's condition does not parse, so the flag keeps its default.
        assertEquals("b0", f.broken.getValue());

        // Gold with age 30 makes color red; tg1 holds and u2 falls below 0.5 of the seeded range
        // while u1 falls above it; red makes linked return plain's value p0.
        assertEquals("red low p0", read(f, "gold", 30, "1.0", "u2"));
        assertEquals("red high p0", read(f, "gold", 30, "1.0", "u1"));
        // Age 100 fails tg1, so group is out.
        assertEquals("red out p0", read(f, "gold", 100, "1.0", "u1"));
        // age 17 is not > 17, and 2.9 < 2.10 as versions
        assertEquals("green high no", read(f, "gold", 17, "2.9", "u1"));
        assertEquals("red high p0", read(f, "silver", 17, "2.10", "u1"));
        // "Bronze" is not in the array, and the 'i' flag lets '^br' match it, so color is bronze
        // and linked is 'no'.
        assertEquals("bronze high no", read(f, "Bronze", 17, "2.10", "u1"));

        // one impression per read; flagValue inside conditions sends none
        assertEquals(2 + 6 * 3, impressions.size());
        ImpressionEvent last = impressions.get(impressions.size() - 1);
        assertEquals("conditions.linked", last.getName());
        assertEquals("no", last.getValue());
        try {
            // A namespace that is already registered is rejected with IllegalArgumentException.
            Core.register("conditions", new ConditionFlags());
            fail("namespace registered twice");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void propertiesContextsAndDynamicRule() throws Exception {
        PropertyFlags f = new PropertyFlags();
        Core.register("properties", f);
        Core.setCustomStringProperty("plan", "pro");
        Core.setCustomSemverProperty("app", "1.10");
        Core.setCustomIntegerProperty("count", 5);
        // The generator reads user from whichever context the flag is read with: g from
        // setContext, or l passed per call.
        Core.setCustomComputedStringProperty("who", (CustomPropertyGeneratorWithContext<String>) c -> "w:" + c.get("user"));
        Core.setContext(ctx("g"));
        // No code sets dyn, so property('dyn') is answered by this rule with the property name and
        // user, making gate r:dyn:g.
        setup(null, impressions::add, (name, c) -> "r:" + name + ":" + c.get("user"));

        assertEquals("w:g", f.who.getValue());
        assertEquals("w:l", f.who.getValue(ctx("l")));
        // gate needs plan pro, app greater than 1.9 as a version (1.10 is), and count equal to 5.
        assertEquals("r:dyn:g", f.gate.getValue());
        assertEquals("r:dyn:l", f.gate.getValue(ctx("l")));
        // A count of 4 fails eq(property('count'), 5).
        Core.setCustomIntegerProperty("count", 4);
        assertEquals("none", f.gate.getValue());
        Core.setCustomIntegerProperty("count", 5);
        // Version 1.9 is not greater than 1.9, so gate is none again.
        Core.setCustomSemverProperty("app", "1.9");
        assertEquals("none", f.gate.getValue());
        // rox.now is the time of evaluation, not of setup
        Core.setCustomDateProperty("mark", new Date());
        // The sleep makes rox.now, taken when the flag is read, later than mark.
        Thread.sleep(20);
        assertEquals("after", f.clock.getValue());
    }

    @Test
    public void userCodeErrorsReachTheHandler() throws Exception {
        Map<ExceptionTrigger, String> errors = new ConcurrentHashMap<>();
        // Keeps the last message per trigger; each of the four user callbacks throws a distinct
        // message.
        Core.setUserSpaceExceptionHandler((trigger, e) -> errors.put(trigger, e.getMessage()));
        HandlerFlags f = new HandlerFlags();
        Core.register("handlers", f);
        Core.setCustomComputedStringProperty("gen", (CustomPropertyGenerator<String>) () -> {
            throw new IllegalStateException("gen");
        });
        setup(r -> {
            throw new IllegalStateException("fetched");
        }, e -> {
            throw new IllegalStateException("impression");
        }, (name, c) -> {
            throw new IllegalStateException("rule");
        });
        // The throwing generator and rule leave both flags at their defaults.
        assertEquals("g0", f.gen.getValue());
        assertEquals("r0", f.rule.getValue());

        Map<ExceptionTrigger, String> expected = new HashMap<>();
        expected.put(ExceptionTrigger.ConfigurationFetchedHandler, "fetched");
        expected.put(ExceptionTrigger.ImpressionHandler, "impression");
        expected.put(ExceptionTrigger.CustomPropertyGenerator, "gen");
        expected.put(ExceptionTrigger.DynamicPropertiesRule, "rule");
        assertEquals(expected, errors);
    }

    @Test
    public void dynamicApiGivesValuesByName() throws Exception {
        setup(null, impressions::add, null);
        // The provider builds flag objects for names that are not in any container; createFlag
        // gives options "false" and "true" and the default as a string.
        DynamicAPI api = Core.getDynamicAPI(new EntitiesProvider() {
            public RoxStringBase createFlag(boolean defaultValue) {
                return new RoxStringBase(String.valueOf(defaultValue), new String[] {"false", "true"});
            }

            public RoxStringBase createVariant(String defaultValue, String[] options) {
                return new RoxStringBase(defaultValue, options);
            }
        });
        assertTrue(api.isEnabled("dynamic.on", false, ctx("a")));
        // For user b the condition is false, which overrides the default of true.
        assertFalse(api.isEnabled("dynamic.on", true, ctx("b")));
        assertEquals("A", api.getValue("dynamic.pick", "d", new String[] {"A", "B"}, ctx("a")));
        // For user b the condition yields undefined, so the default d is returned.
        assertEquals("d", api.getValue("dynamic.pick", "d", new String[] {"A", "B"}, ctx("b")));
        // Names absent from the configuration return the given default.
        assertTrue(api.isEnabled("dynamic.unknown", true, null));
        assertEquals("x", api.getValue("dynamic.unknown2", "x", null, null));
    }
}
