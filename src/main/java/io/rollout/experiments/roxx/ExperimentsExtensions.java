/*
 * Registers four operators on the shared parser, and extend must run before any condition that
 * uses them is evaluated. Each operator pops its arguments off the evaluation stack and pushes one
 * result. Target-group membership checks the caller's link hook first, then evaluates the group's
 * own condition with the same context. The percentage check hashes a seed into a stable fraction.
 * flagValue resolves another flag through the experiment setter and the flag repository.
 */
package io.rollout.experiments.roxx;

import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.RoxStringBase;
import io.rollout.models.TargetGroup;
import io.rollout.roxx.Parser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends expressions with the operators that experiments use: isInTargetGroup,
 * isInPercentageRange, mergeSeed and flagValue.
 */
public class ExperimentsExtensions {

    private final Parser parser;
    private final TargetGroupsRepository targetGroupsRepository;
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final FeatureFlagsSetter featureFlagsSetter;

    public ExperimentsExtensions(@Nonnull Parser parser,
                                 @Nonnull TargetGroupsRepository targetGroupsRepository,
                                 @Nullable TargetGroupLinkArchiver targetGroupLinkArchiver,
                                 @Nonnull FeatureFlagsRepository featureFlagsRepository,
                                 @Nonnull FeatureFlagsSetter featureFlagsSetter) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.featureFlagsRepository = featureFlagsRepository;
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public void extend() {
        parser.addOperator("isInTargetGroup", (p, stack, context, evaluationContext) -> {
            String id = (String) stack.pop();
            // A linked device counts as a member without the group condition being evaluated. The
            // hook is optional, and null skips it.
            if (targetGroupLinkArchiver != null && targetGroupLinkArchiver.isLinkedToTargetGroup(id)) {
                stack.push(true);
                return;
            }
            TargetGroup group = targetGroupsRepository.getTargetGroup(id);
            // An unknown id gives false. Anything but Boolean true from the nested evaluation also
            // counts as false.
            stack.push(group != null && Boolean.TRUE.equals(p.evaluateExpression(group.getCondition(), context).boolValue()));
        });

        parser.addOperator("isInPercentageRange", (p, stack, context, evaluationContext) -> {
            // Pops low, then high, then the seed, so low is the value on top of the stack. The
            // range is half-open: with low 0.2 and high 0.5, a bucket of 0.5 falls outside.
            double low = ((Number) stack.pop()).doubleValue();
            double high = ((Number) stack.pop()).doubleValue();
            double bucket = bucket(String.valueOf(stack.pop()));
            stack.push(low <= bucket && bucket < high);
        });

        parser.addOperator("mergeSeed", (p, stack, context, evaluationContext) -> {
            Object first = stack.pop();
            Object second = stack.pop();
            // Joins in pop order: with "a" on top and "b" below, the result is "a.b". A null
            // operand becomes the text null.
            stack.push(first + "." + second);
        });

        parser.addOperator("flagValue", (p, stack, context, evaluationContext) -> {
            String name = (String) stack.pop();
            String value = featureFlagsSetter.getExperimentValue(name, context);
            // When no experiment lists the flag, the registered flag's default is used, or "false"
            // when no flag has this name.
            if (value == null) {
                RoxStringBase flag = featureFlagsRepository.getFeatureFlagByName(name);
                value = flag != null ? flag.getDefaultValue() : "false";
            }
            stack.push(value);
        });
    }

    // The first 4 bytes of the seed's MD5, read as an unsigned little-endian int, scaled to [0, 1).
    private static double bucket(String seed) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
        long value = (hash[0] & 0xFFL) | (hash[1] & 0xFFL) << 8 | (hash[2] & 0xFFL) << 16 | (hash[3] & 0xFFL) << 24;
        // The divisor is 2^32 - 1, so the largest hash value would give exactly 1.0. The cap keeps
        // it just below that, so a range whose high is 1.0 still contains it.
        return Math.min(value / 4294967295.0, 0.9999999999);
    }
}
