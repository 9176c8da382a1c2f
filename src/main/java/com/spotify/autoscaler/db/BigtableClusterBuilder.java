/*
 * Holds the settings and autoscaling state of one Bigtable cluster in a mutable builder and turns
 * them into an immutable BigtableCluster value. Callers chain setters, each of which returns the
 * same builder, and then call build(), which copies every field into a private Value object. Value
 * can hand back a new builder seeded with its own fields, so a changed copy is made by reading a
 * value into a builder, setting some fields and building again. Value compares equal to any
 * BigtableCluster whose accessors return equal results, and its hashCode mixes the same fields.
 */
package com.spotify.autoscaler.db;

import io.norberg.automatter.AutoMatter.Field;

import java.time.Instant;
import java.util.Optional;

/**
 * Mutable and not synchronized, so one builder should not be shared between threads while it is
 * being set; the values it builds are immutable.
 */
public final class BigtableClusterBuilder {
    /**
     * The three identifier strings start as null and have no default, so build() throws
     * NullPointerException unless each has been set first.
     */
    private String projectId;
    private String instanceId;
    private String clusterId;
    /**
     * The int, double and boolean fields take Java defaults (0, 0.0, false) when never set, and
     * build() accepts those defaults without complaint.
     */
    private int minNodes;
    private int maxNodes;
    private double cpuTarget;
    private double storageTarget;
    /**
     * Each Optional field starts empty rather than null, so build() succeeds even when none of
     * them was set.
     */
    private Optional<Instant> lastChange = Optional.empty();
    private Optional<Instant> lastCheck = Optional.empty();
    private boolean enabled;
    private Optional<Integer> overloadStep = Optional.empty();
    private Optional<Instant> lastFailure = Optional.empty();
    private Optional<String> lastFailureMessage = Optional.empty();
    private int consecutiveFailureCount;
    private int minNodesOverride;
    private Optional<ErrorCode> errorCode = Optional.empty();
    private Optional<String> extraEnabledAlgorithms = Optional.empty();

    public String projectId() {
        return projectId;
    }

    /**
     * A null id is rejected here, at the call that passes it, instead of later inside build(); the
     * same holds for the other two id setters.
     */
    public BigtableClusterBuilder projectId(final String projectId) {
        if (projectId == null) {
            throw new NullPointerException("projectId");
        }
        this.projectId = projectId;
        return this;
    }

    public String instanceId() {
        return instanceId;
    }

    public BigtableClusterBuilder instanceId(final String instanceId) {
        if (instanceId == null) {
            throw new NullPointerException("instanceId");
        }
        this.instanceId = instanceId;
        return this;
    }

    public String clusterId() {
        return clusterId;
    }

    public BigtableClusterBuilder clusterId(final String clusterId) {
        if (clusterId == null) {
            throw new NullPointerException("clusterId");
        }
        this.clusterId = clusterId;
        return this;
    }

    public int minNodes() {
        return minNodes;
    }

    /**
     * Stored as given with no range check, so negative values, or a minNodes above maxNodes, pass
     * through the builder and build() unchanged.
     */
    public BigtableClusterBuilder minNodes(final int minNodes) {
        this.minNodes = minNodes;
        return this;
    }

    public int maxNodes() {
        return maxNodes;
    }

    public BigtableClusterBuilder maxNodes(final int maxNodes) {
        this.maxNodes = maxNodes;
        return this;
    }

    public double cpuTarget() {
        return cpuTarget;
    }

    /**
     * Any double is kept, including NaN or a negative value; equality and hashing later treat NaN
     * as equal to NaN.
     */
    public BigtableClusterBuilder cpuTarget(final double cpuTarget) {
        this.cpuTarget = cpuTarget;
        return this;
    }

    public double storageTarget() {
        return storageTarget;
    }

    public BigtableClusterBuilder storageTarget(final double storageTarget) {
        this.storageTarget = storageTarget;
        return this;
    }

    public Optional<Instant> lastChange() {
        return lastChange;
    }

    /**
     * Convenience form of the Optional setter: a non-null Instant is wrapped, and null becomes
     * Optional.empty(), so passing null clears the field rather than throwing.
     */
    public BigtableClusterBuilder lastChange(final Instant lastChange) {
        return this.lastChange(Optional.ofNullable(lastChange));
    }

    /**
     * Only a null Optional is refused; an empty one is a valid way to clear the field. The cast
     * stores an Optional of any Instant subtype as-is, without rewrapping it.
     */
    public BigtableClusterBuilder lastChange(final Optional<? extends Instant> lastChange) {
        if (lastChange == null) {
            throw new NullPointerException("lastChange");
        }
        this.lastChange = (Optional<Instant>) lastChange;
        return this;
    }

    public Optional<Instant> lastCheck() {
        return lastCheck;
    }

    /**
     * Same null-to-empty rule as lastChange(Instant): lastCheck(null) leaves the field holding
     * Optional.empty().
     */
    public BigtableClusterBuilder lastCheck(final Instant lastCheck) {
        return this.lastCheck(Optional.ofNullable(lastCheck));
    }

    /**
     * Refuses a null Optional but accepts an empty one; the cast keeps the caller's Optional
     * object instead of copying it.
     */
    public BigtableClusterBuilder lastCheck(final Optional<? extends Instant> lastCheck) {
        if (lastCheck == null) {
            throw new NullPointerException("lastCheck");
        }
        this.lastCheck = (Optional<Instant>) lastCheck;
        return this;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * A plain boolean with no Optional form, so a built value always reports either true or false.
     */
    public BigtableClusterBuilder enabled(final boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Optional<Integer> overloadStep() {
        return overloadStep;
    }

    /**
     * Wraps a boxed Integer, so overloadStep(null) stores Optional.empty() instead of unboxing and
     * throwing.
     */
    public BigtableClusterBuilder overloadStep(final Integer overloadStep) {
        return this.overloadStep(Optional.ofNullable(overloadStep));
    }

    public BigtableClusterBuilder overloadStep(final Optional<? extends Integer> overloadStep) {
        if (overloadStep == null) {
            throw new NullPointerException("overloadStep");
        }
        this.overloadStep = (Optional<Integer>) overloadStep;
        return this;
    }

    public Optional<Instant> lastFailure() {
        return lastFailure;
    }

    /**
     * lastFailure(null) stores Optional.empty(); only the Optional overload below throws on null.
     */
    public BigtableClusterBuilder lastFailure(final Instant lastFailure) {
        return this.lastFailure(Optional.ofNullable(lastFailure));
    }

    public BigtableClusterBuilder lastFailure(final Optional<? extends Instant> lastFailure) {
        if (lastFailure == null) {
            throw new NullPointerException("lastFailure");
        }
        this.lastFailure = (Optional<Instant>) lastFailure;
        return this;
    }

    public Optional<String> lastFailureMessage() {
        return lastFailureMessage;
    }

    /**
     * A null message becomes Optional.empty(), while an empty string is kept as a present Optional
     * holding "".
     */
    public BigtableClusterBuilder lastFailureMessage(final String lastFailureMessage) {
        return this.lastFailureMessage(Optional.ofNullable(lastFailureMessage));
    }

    public BigtableClusterBuilder lastFailureMessage(
            final Optional<? extends String> lastFailureMessage) {
        if (lastFailureMessage == null) {
            throw new NullPointerException("lastFailureMessage");
        }
        this.lastFailureMessage = (Optional<String>) lastFailureMessage;
        return this;
    }

    public int consecutiveFailureCount() {
        return consecutiveFailureCount;
    }

    /**
     * Stored as given; nothing here increments it, resets it or keeps it non-negative.
     */
    public BigtableClusterBuilder consecutiveFailureCount(final int consecutiveFailureCount) {
        this.consecutiveFailureCount = consecutiveFailureCount;
        return this;
    }

    public int minNodesOverride() {
        return minNodesOverride;
    }

    /**
     * Defaults to 0 when never set and is kept as given, with no comparison against minNodes or
     * maxNodes.
     */
    public BigtableClusterBuilder minNodesOverride(final int minNodesOverride) {
        this.minNodesOverride = minNodesOverride;
        return this;
    }

    public Optional<ErrorCode> errorCode() {
        return errorCode;
    }

    /**
     * errorCode(null) clears the field to Optional.empty() through the Optional overload.
     */
    public BigtableClusterBuilder errorCode(final ErrorCode errorCode) {
        return this.errorCode(Optional.ofNullable(errorCode));
    }

    public BigtableClusterBuilder errorCode(final Optional<? extends ErrorCode> errorCode) {
        if (errorCode == null) {
            throw new NullPointerException("errorCode");
        }
        this.errorCode = (Optional<ErrorCode>) errorCode;
        return this;
    }

    public Optional<String> extraEnabledAlgorithms() {
        return extraEnabledAlgorithms;
    }

    /**
     * A null string becomes Optional.empty(); the text is stored unparsed.
     */
    public BigtableClusterBuilder extraEnabledAlgorithms(final String extraEnabledAlgorithms) {
        return this.extraEnabledAlgorithms(Optional.ofNullable(extraEnabledAlgorithms));
    }

    public BigtableClusterBuilder extraEnabledAlgorithms(
            final Optional<? extends String> extraEnabledAlgorithms) {
        if (extraEnabledAlgorithms == null) {
            throw new NullPointerException("extraEnabledAlgorithms");
        }
        this.extraEnabledAlgorithms = (Optional<String>) extraEnabledAlgorithms;
        return this;
    }

    /**
     * Passes the current fields to the Value constructor, which enforces the null checks. The
     * builder keeps its state afterwards, so calling build() again or after more setters yields
     * further independent values.
     */
    public BigtableCluster build() {
        return new BigtableClusterBuilder.Value(projectId, instanceId, clusterId, minNodes, maxNodes,
                cpuTarget, storageTarget, lastChange, lastCheck, enabled, overloadStep, lastFailure,
                lastFailureMessage, consecutiveFailureCount, minNodesOverride, errorCode,
                extraEnabledAlgorithms);
    }

    /**
     * Starts with null ids, zero numbers, false and empty Optionals.
     */
    public BigtableClusterBuilder() {
    }

    /**
     * Seeds the builder through the value's accessor methods, so it works for any BigtableCluster
     * implementation, not just Value. Nothing is checked here; a null returned by an accessor is
     * only rejected later, by build().
     */
    private BigtableClusterBuilder(final BigtableCluster v) {
        this.projectId = v.projectId();
        this.instanceId = v.instanceId();
        this.clusterId = v.clusterId();
        this.minNodes = v.minNodes();
        this.maxNodes = v.maxNodes();
        this.cpuTarget = v.cpuTarget();
        this.storageTarget = v.storageTarget();
        this.lastChange = v.lastChange();
        this.lastCheck = v.lastCheck();
        this.enabled = v.enabled();
        this.overloadStep = v.overloadStep();
        this.lastFailure = v.lastFailure();
        this.lastFailureMessage = v.lastFailureMessage();
        this.consecutiveFailureCount = v.consecutiveFailureCount();
        this.minNodesOverride = v.minNodesOverride();
        this.errorCode = v.errorCode();
        this.extraEnabledAlgorithms = v.extraEnabledAlgorithms();
    }

    /**
     * Copies fields directly; the strings and Optionals are shared by reference, and setters on
     * either builder replace whole fields, so later changes to one builder do not show up in the
     * other.
     */
    private BigtableClusterBuilder(final BigtableClusterBuilder v) {
        this.projectId = v.projectId;
        this.instanceId = v.instanceId;
        this.clusterId = v.clusterId;
        this.minNodes = v.minNodes;
        this.maxNodes = v.maxNodes;
        this.cpuTarget = v.cpuTarget;
        this.storageTarget = v.storageTarget;
        this.lastChange = v.lastChange;
        this.lastCheck = v.lastCheck;
        this.enabled = v.enabled;
        this.overloadStep = v.overloadStep;
        this.lastFailure = v.lastFailure;
        this.lastFailureMessage = v.lastFailureMessage;
        this.consecutiveFailureCount = v.consecutiveFailureCount;
        this.minNodesOverride = v.minNodesOverride;
        this.errorCode = v.errorCode;
        this.extraEnabledAlgorithms = v.extraEnabledAlgorithms;
    }

    /**
     * Entry point for deriving a modified copy of an existing value:
     * from(cluster).minNodes(5).build() leaves the original value untouched.
     */
    public static BigtableClusterBuilder from(final BigtableCluster v) {
        return new BigtableClusterBuilder(v);
    }

    /**
     * Duplicates a builder so two variants can be built from a common starting point.
     */
    public static BigtableClusterBuilder from(final BigtableClusterBuilder v) {
        return new BigtableClusterBuilder(v);
    }

    /**
     * Immutable carrier returned by build(); every field is final and set once in the constructor.
     */
    private static final class Value implements BigtableCluster {
        private final String projectId;
        private final String instanceId;
        private final String clusterId;
        private final int minNodes;
        private final int maxNodes;
        private final double cpuTarget;
        private final double storageTarget;
        private final Optional<Instant> lastChange;
        private final Optional<Instant> lastCheck;
        private final boolean enabled;
        private final Optional<Integer> overloadStep;
        private final Optional<Instant> lastFailure;
        private final Optional<String> lastFailureMessage;
        private final int consecutiveFailureCount;
        private final int minNodesOverride;
        private final Optional<ErrorCode> errorCode;
        private final Optional<String> extraEnabledAlgorithms;

        private Value(@Field("projectId") final String projectId,
                @Field("instanceId") final String instanceId,
                @Field("clusterId") final String clusterId, @Field("minNodes") final int minNodes,
                @Field("maxNodes") final int maxNodes, @Field("cpuTarget") final double cpuTarget,
                @Field("storageTarget") final double storageTarget,
                @Field("lastChange") final Optional<Instant> lastChange,
                @Field("lastCheck") final Optional<Instant> lastCheck,
                @Field("enabled") final boolean enabled,
                @Field("overloadStep") final Optional<Integer> overloadStep,
                @Field("lastFailure") final Optional<Instant> lastFailure,
                @Field("lastFailureMessage") final Optional<String> lastFailureMessage,
                @Field("consecutiveFailureCount") final int consecutiveFailureCount,
                @Field("minNodesOverride") final int minNodesOverride,
                @Field("errorCode") final Optional<ErrorCode> errorCode,
                @Field("extraEnabledAlgorithms") final Optional<String> extraEnabledAlgorithms) {
            // Only the three ids and the seven Optionals are checked; the ints, doubles and
            // boolean cannot be null. The first null found stops construction, so its message
            // names that one field only.
            if (projectId == null) {
                throw new NullPointerException("projectId");
            }
            if (instanceId == null) {
                throw new NullPointerException("instanceId");
            }
            if (clusterId == null) {
                throw new NullPointerException("clusterId");
            }
            if (lastChange == null) {
                throw new NullPointerException("lastChange");
            }
            if (lastCheck == null) {
                throw new NullPointerException("lastCheck");
            }
            if (overloadStep == null) {
                throw new NullPointerException("overloadStep");
            }
            if (lastFailure == null) {
                throw new NullPointerException("lastFailure");
            }
            if (lastFailureMessage == null) {
                throw new NullPointerException("lastFailureMessage");
            }
            if (errorCode == null) {
                throw new NullPointerException("errorCode");
            }
            if (extraEnabledAlgorithms == null) {
                throw new NullPointerException("extraEnabledAlgorithms");
            }
            // All checks run before any assignment, so a value that fails a check is never partly
            // initialised.
            this.projectId = projectId;
            this.instanceId = instanceId;
            this.clusterId = clusterId;
            this.minNodes = minNodes;
            this.maxNodes = maxNodes;
            this.cpuTarget = cpuTarget;
            this.storageTarget = storageTarget;
            this.lastChange = lastChange;
            this.lastCheck = lastCheck;
            this.enabled = enabled;
            this.overloadStep = overloadStep;
            this.lastFailure = lastFailure;
            this.lastFailureMessage = lastFailureMessage;
            this.consecutiveFailureCount = consecutiveFailureCount;
            this.minNodesOverride = minNodesOverride;
            this.errorCode = errorCode;
            this.extraEnabledAlgorithms = extraEnabledAlgorithms;
        }

        /**
         * Marks this accessor as the read side of the projectId field for AutoMatter; the other
         * accessors below follow the same pattern.
         */
        @Field
        public String projectId() {
            return this.projectId;
        }

        @Field
        public String instanceId() {
            return this.instanceId;
        }

        @Field
        public String clusterId() {
            return this.clusterId;
        }

        @Field
        public int minNodes() {
            return this.minNodes;
        }

        @Field
        public int maxNodes() {
            return this.maxNodes;
        }

        @Field
        public double cpuTarget() {
            return this.cpuTarget;
        }

        @Field
        public double storageTarget() {
            return this.storageTarget;
        }

        /**
         * Returns the stored Optional itself; since Optional has no setters, handing it out does
         * not expose a way to change this value.
         */
        @Field
        public Optional<Instant> lastChange() {
            return this.lastChange;
        }

        @Field
        public Optional<Instant> lastCheck() {
            return this.lastCheck;
        }

        @Field
        public boolean enabled() {
            return this.enabled;
        }

        @Field
        public Optional<Integer> overloadStep() {
            return this.overloadStep;
        }

        @Field
        public Optional<Instant> lastFailure() {
            return this.lastFailure;
        }

        @Field
        public Optional<String> lastFailureMessage() {
            return this.lastFailureMessage;
        }

        @Field
        public int consecutiveFailureCount() {
            return this.consecutiveFailureCount;
        }

        @Field
        public int minNodesOverride() {
            return this.minNodesOverride;
        }

        @Field
        public Optional<ErrorCode> errorCode() {
            return this.errorCode;
        }

        @Field
        public Optional<String> extraEnabledAlgorithms() {
            return this.extraEnabledAlgorithms;
        }

        /**
         * Lets a value be edited by copying it into a fresh builder; the value itself stays
         * unchanged.
         */
        public BigtableClusterBuilder builder() {
            return new BigtableClusterBuilder(this);
        }

        /**
         * Accepts any BigtableCluster, not only Value, and compares field by field through the
         * other object's accessors, returning false at the first field that differs.
         */
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof BigtableCluster)) {
                return false;
            } else {
                BigtableCluster that = (BigtableCluster) o;
                // Each object field uses the same pattern: when this side is non-null, equals()
                // decides; when it is null, the other side must be null too.
                if (this.projectId != null ? !this.projectId.equals(that.projectId())
                        : that.projectId() != null) {
                    return false;
                } else if (this.instanceId != null ? !this.instanceId.equals(that.instanceId())
                        : that.instanceId() != null) {
                    return false;
                } else if (this.clusterId != null ? !this.clusterId.equals(that.clusterId())
                        : that.clusterId() != null) {
                    return false;
                } else if (this.minNodes != that.minNodes()) {
                    return false;
                } else if (this.maxNodes != that.maxNodes()) {
                    return false;
                } else if (Double.compare(this.cpuTarget, that.cpuTarget()) != 0) {
                    return false;
                } else if (Double.compare(this.storageTarget, that.storageTarget()) != 0) {
                    return false;
                } else if (this.lastChange != null ? !this.lastChange.equals(that.lastChange())
                        : that.lastChange() != null) {
                    return false;
                } else if (this.lastCheck != null ? !this.lastCheck.equals(that.lastCheck())
                        : that.lastCheck() != null) {
                    return false;
                } else if (this.enabled != that.enabled()) {
                    return false;
                } else if (this.overloadStep != null ? !this.overloadStep.equals(that.overloadStep())
                        : that.overloadStep() != null) {
                    return false;
                } else if (this.lastFailure != null
                        ? !this.lastFailure.equals(that.lastFailure())
                        : that.lastFailure() != null) {
                    return false;
                } else if (this.lastFailureMessage != null
                        ? !this.lastFailureMessage.equals(that.lastFailureMessage())
                        : that.lastFailureMessage() != null) {
                    return false;
                } else if (this.consecutiveFailureCount != that.consecutiveFailureCount()) {
                    return false;
                } else if (this.minNodesOverride != that.minNodesOverride()) {
                    return false;
                } else if (this.errorCode != null ? !this.errorCode.equals(that.errorCode())
                        : that.errorCode() != null) {
                    return false;
                } else {
                    // The last field decides the result directly, so reaching this branch means
                    // all earlier fields matched.
                    return this.extraEnabledAlgorithms != null
                            ? this.extraEnabledAlgorithms.equals(that.extraEnabledAlgorithms())
                            : that.extraEnabledAlgorithms() == null;
                }
            }
        }

        /**
         * Uses the 31-multiplier scheme over the same fields, in the same order, that equals
         * compares, so equal values get equal hashes. For example, with all object hashes at 0 and
         * minNodes=1, the first four steps give 1, 31, 961, 29791, and then 31*29791+1 = 923522.
         */
        public int hashCode() {
            int result = 1;
            result = 31 * result + (this.projectId != null ? this.projectId.hashCode() : 0);
            result = 31 * result + (this.instanceId != null ? this.instanceId.hashCode() : 0);
            result = 31 * result + (this.clusterId != null ? this.clusterId.hashCode() : 0);
            result = 31 * result + this.minNodes;
            result = 31 * result + this.maxNodes;
            // Folding the upper 32 bits of the double's bit pattern into the lower 32 matches
            // Double.hashCode. With cpuTarget 0.0 the bits are 0 and add nothing, while -0.0 has
            // only the sign bit set, folds to 0x80000000 and gives a different hash, just as
            // Double.compare treats the two as different.
            long temp = Double.doubleToLongBits(this.cpuTarget);
            result = 31 * result + (int) (temp ^ temp >>> 32);
            temp = Double.doubleToLongBits(this.storageTarget);
            result = 31 * result + (int) (temp ^ temp >>> 32);
            result = 31 * result + (this.lastChange != null ? this.lastChange.hashCode() : 0);
            result = 31 * result + (this.lastCheck != null ? this.lastCheck.hashCode() : 0);
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so this
            // step mixes the same numbers a boxed Boolean would.
            result = 31 * result + (this.enabled ? 1231 : 1237);
            result = 31 * result + (this.overloadStep != null ? this.overloadStep.hashCode() : 0);
            result = 31 * result + (this.lastFailure != null ? this.lastFailure.hashCode() : 0);
            result = 31 * result
                    + (this.lastFailureMessage != null ? this.lastFailureMessage.hashCode() : 0);
            // Counts are added directly, so int overflow in result just wraps, which is acceptable
            // for a hash.
            result = 31 * result + this.consecutiveFailureCount;
            result = 31 * result + this.minNodesOverride;
            result = 31 * result + (this.errorCode != null ? this.errorCode.hashCode() : 0);
            result = 31 * result
                    + (this.extraEnabledAlgorithms != null ? this.extraEnabledAlgorithms.hashCode()
                            : 0);
            return result;
        }

        /**
         * Lists every field in declaration order. The Optionals print through their own toString,
         * as Optional.empty or Optional[...], and a failure message appears in full.
         */
        public String toString() {
            return "BigtableCluster{"
                    + "projectId=" + this.projectId
                    + ", instanceId=" + this.instanceId
                    + ", clusterId=" + this.clusterId
                    + ", minNodes=" + this.minNodes
                    + ", maxNodes=" + this.maxNodes
                    + ", cpuTarget=" + this.cpuTarget
                    + ", storageTarget=" + this.storageTarget
                    + ", lastChange=" + this.lastChange
                    + ", lastCheck=" + this.lastCheck
                    + ", enabled=" + this.enabled
                    + ", overloadStep=" + this.overloadStep
                    + ", lastFailure=" + this.lastFailure
                    + ", lastFailureMessage=" + this.lastFailureMessage
                    + ", consecutiveFailureCount=" + this.consecutiveFailureCount
                    + ", minNodesOverride=" + this.minNodesOverride
                    + ", errorCode=" + this.errorCode
                    + ", extraEnabledAlgorithms=" + this.extraEnabledAlgorithms
                    + '}';
        }
    }
}
