/*
 * Collects the values of one ClusterResizeLog record in mutable fields through chained setters,
 * then build() turns them into an immutable Value that implements ClusterResizeLog. Each setter
 * returns this, so calls chain in any order. However, timestamp, projectId, instanceId and
 * clusterId must be set before build(), because Value's constructor throws NullPointerException
 * for any of them left null. The resizeReasons list is copied each time state crosses over: into
 * the builder from a record or another builder, and out again as an unmodifiable list at build
 * time. The from() factories and Value.builder() start a builder pre-filled from an existing
 * record or builder.
 */
package com.spotify.autoscaler.db;

import io.norberg.automatter.AutoMatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public final class ClusterResizeLogBuilder {
    /**
     * These four references start as null and have no default; leaving any of them unset makes
     * build() throw, since Value checks each one.
     */
    private Date timestamp;
    private String projectId;
    private String instanceId;
    private String clusterId;

    /**
     * Primitive fields need no setter call: unset ints and doubles stay 0, and success stays
     * false, in the built record.
     */
    private int minNodes;
    private int maxNodes;
    private int minNodesOverride;

    private double cpuTarget;
    private double storageTarget;
    /**
     * Starts as empty rather than null, so a record can be built without ever touching this field;
     * the setters only ever replace it with another non-null Optional.
     */
    private Optional<Integer> overloadStep = Optional.empty();

    private int currentNodes;
    private int targetNodes;
    private double cpuUtilization;
    private double storageUtilization;

    private boolean success;
    /**
     * The single reason has no null check anywhere, so a builder that never sets it produces a
     * record whose resizeReason() returns null.
     */
    private String resizeReason;
    /**
     * Stays null until a reason setter, addResizeReason or the getter creates it; build() maps
     * null to an empty list.
     */
    private List<String> resizeReasons;
    /**
     * Like overloadStep, this starts empty so that a record with no error needs no call here.
     */
    private Optional<String> errorMessage = Optional.empty();


    public Date timestamp() {
        return timestamp;
    }


    /**
     * Rejects null at once with the field name as the message, so the failure points at the setter
     * call rather than surfacing later in build(); projectId, instanceId and clusterId follow the
     * same pattern.
     */
    public ClusterResizeLogBuilder timestamp(final Date timestamp) {
        if (timestamp == null) {
            throw new NullPointerException("timestamp");
        }
        this.timestamp = timestamp;
        return this;
    }

    public String projectId() {
        return projectId;
    }


    public ClusterResizeLogBuilder projectId(final String projectId) {
        if (projectId == null) {
            throw new NullPointerException("projectId");
        }
        this.projectId = projectId;
        return this;
    }

    public String instanceId() {
        return instanceId;
    }


    public ClusterResizeLogBuilder instanceId(final String instanceId) {
        if (instanceId == null) {
            throw new NullPointerException("instanceId");
        }
        this.instanceId = instanceId;
        return this;
    }

    public String clusterId() {
        return clusterId;
    }


    public ClusterResizeLogBuilder clusterId(final String clusterId) {
        if (clusterId == null) {
            throw new NullPointerException("clusterId");
        }
        this.clusterId = clusterId;
        return this;
    }

    public int minNodes() {
        return minNodes;
    }


    public ClusterResizeLogBuilder minNodes(final int minNodes) {
        this.minNodes = minNodes;
        return this;
    }

    public int maxNodes() {
        return maxNodes;
    }


    public ClusterResizeLogBuilder maxNodes(final int maxNodes) {
        this.maxNodes = maxNodes;
        return this;
    }

    public int minNodesOverride() {
        return minNodesOverride;
    }

    public ClusterResizeLogBuilder minNodesOverride(int minNodesOverride) {
        this.minNodesOverride = minNodesOverride;
        return this;
    }

    public double cpuTarget() {
        return cpuTarget;
    }


    public ClusterResizeLogBuilder cpuTarget(final double cpuTarget) {
        this.cpuTarget = cpuTarget;
        return this;
    }

    public double storageTarget() {
        return storageTarget;
    }


    public ClusterResizeLogBuilder storageTarget(final double storageTarget) {
        this.storageTarget = storageTarget;
        return this;
    }

    public Optional<Integer> overloadStep() {
        return overloadStep;
    }


    /**
     * A null Integer becomes Optional.empty() here, so passing null clears the step instead of
     * throwing; only the Optional overload rejects null.
     */
    public ClusterResizeLogBuilder overloadStep(final Integer overloadStep) {
        return overloadStep(Optional.ofNullable(overloadStep));
    }

    public ClusterResizeLogBuilder overloadStep(final Optional<? extends Integer> overloadStep) {
        if (overloadStep == null) {
            throw new NullPointerException("overloadStep");
        }
        // The given Optional instance itself is kept; the cast only narrows the wildcard type so
        // it fits the field.
        this.overloadStep = (Optional<Integer>) overloadStep;
        return this;
    }

    public int currentNodes() {
        return currentNodes;
    }


    public ClusterResizeLogBuilder currentNodes(final int currentNodes) {
        this.currentNodes = currentNodes;
        return this;
    }

    public int targetNodes() {
        return targetNodes;
    }


    public ClusterResizeLogBuilder targetNodes(final int targetNodes) {
        this.targetNodes = targetNodes;
        return this;
    }

    public double cpuUtilization() {
        return cpuUtilization;
    }


    public ClusterResizeLogBuilder cpuUtilization(final double cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
        return this;
    }

    public double storageUtilization() {
        return storageUtilization;
    }


    public ClusterResizeLogBuilder storageUtilization(final double storageUtilization) {
        this.storageUtilization = storageUtilization;
        return this;
    }


    public boolean success() {
        return success;
    }


    public ClusterResizeLogBuilder success(final boolean success) {
        this.success = success;
        return this;
    }

    public String resizeReason() {
        return resizeReason;
    }


    public ClusterResizeLogBuilder resizeReason(@Nullable final String resizeReason) {
        this.resizeReason = resizeReason;
        return this;
    }

    /**
     * Creates the list on first read and returns the builder's own list, not a copy, so callers
     * can add or remove reasons through it and those changes appear in the next build().
     */
    public List<String> resizeReasons() {
        if (resizeReasons == null) {
            resizeReasons = new ArrayList<String>();
        }
        return resizeReasons;
    }


    /**
     * The cast only selects the Collection overload; without it the call would resolve to this
     * List method again and recurse.
     */
    public ClusterResizeLogBuilder resizeReasons(final List<? extends String> resizeReasons) {
        return resizeReasons((Collection<? extends String>) resizeReasons);
    }


    public ClusterResizeLogBuilder resizeReasons(
            final Collection<? extends String> resizeReasons) {
        if (resizeReasons == null) {
            throw new NullPointerException("resizeReasons");
        }
        // Every item is checked before the field is assigned, so a null item throws while the
        // builder still holds its previous list.
        for (final String item : resizeReasons) {
            if (item == null) {
                throw new NullPointerException("resizeReasons: null item");
            }
        }
        // Copying means later changes to the caller's collection do not reach the builder, and the
        // stored list is always one that addResizeReason can append to.
        this.resizeReasons = new ArrayList<String>(resizeReasons);
        return this;
    }


    public ClusterResizeLogBuilder resizeReasons(final Iterable<? extends String> resizeReasons) {
        if (resizeReasons == null) {
            throw new NullPointerException("resizeReasons");
        }
        // Collections are routed to the Collection overload, which checks all items before
        // storing; other iterables fall through to the iterator overload. The cast only selects
        // the overload.
        if (resizeReasons instanceof Collection<?>) {
            return resizeReasons((Collection<? extends String>) resizeReasons);
        }
        return resizeReasons(resizeReasons.iterator());
    }


    public ClusterResizeLogBuilder resizeReasons(
            final Iterator<? extends String> resizeReasons) {
        if (resizeReasons == null) {
            throw new NullPointerException("resizeReasons");
        }
        // Starts a fresh list, so the result holds only the iterator's items, in the order they
        // are returned, and the iterator is consumed to its end.
        this.resizeReasons = new ArrayList<String>();
        while (resizeReasons.hasNext()) {
            final String item = resizeReasons.next();
            if (item == null) {
                throw new NullPointerException("resizeReasons: null item");
            }
            this.resizeReasons.add(item);
        }
        return this;
    }


    @SafeVarargs
    public final ClusterResizeLogBuilder resizeReasons(final String... resizeReasons) {
        // A null array throws, while a call with no arguments passes an empty array and so stores
        // an empty reason list.
        if (resizeReasons == null) {
            throw new NullPointerException("resizeReasons");
        }
        // Arrays.asList only wraps the array; the copy made in the Collection overload detaches
        // the builder from it. For example, resizeReasons("a", "b") stores a new two-item list
        // holding a then b.
        return resizeReasons(Arrays.asList(resizeReasons));
    }


    /**
     * Appends one reason after any already present and creates the list on first use, so repeated
     * calls build the list in call order; null is rejected.
     */
    public ClusterResizeLogBuilder addResizeReason(final String resizeReason) {
        if (resizeReason == null) {
            throw new NullPointerException("resizeReason");
        }
        if (this.resizeReasons == null) {
            this.resizeReasons = new ArrayList<String>();
        }
        this.resizeReasons.add(resizeReason);
        return this;
    }

    public Optional<String> errorMessage() {
        return errorMessage;
    }


    /**
     * Null means no error: it is turned into Optional.empty() rather than rejected.
     */
    public ClusterResizeLogBuilder errorMessage(@Nullable final String errorMessage) {
        return errorMessage(Optional.ofNullable(errorMessage));
    }

    public ClusterResizeLogBuilder errorMessage(
            final Optional<? extends String> errorMessage) {
        // A null Optional is rejected; a non-null one is stored as the same instance after its
        // type is narrowed.
        if (errorMessage == null) {
            throw new NullPointerException("errorMessage");
        }
        this.errorMessage = (Optional<String>) errorMessage;
        return this;
    }


    /**
     * Takes a snapshot: the reasons are copied and wrapped as unmodifiable, so the built record
     * does not change if this builder is used again, and adding to the record's list throws
     * UnsupportedOperationException. The builder itself is left untouched and can build more
     * records.
     */
    public ClusterResizeLog build() {
        final List<String> resizeReasons;
        if (this.resizeReasons != null) {
            resizeReasons = Collections.unmodifiableList(new ArrayList<String>(this.resizeReasons));
        } else {
            resizeReasons = Collections.emptyList();
        }

        // Arguments follow the Value constructor's parameter order; neighbouring fields share
        // types (several ints and doubles), so swapping two of them would compile and silently mix
        // up values.
        return new Value(timestamp, projectId, instanceId, clusterId,
                minNodes, maxNodes, minNodesOverride, cpuTarget, storageTarget, overloadStep,
                currentNodes, targetNodes, cpuUtilization, storageUtilization, success,
                resizeReason, resizeReasons, errorMessage);
    }


    /**
     * Copies a record into a new builder so it can be changed and rebuilt; the record itself is
     * not modified.
     */
    public static ClusterResizeLogBuilder from(final ClusterResizeLog v) {
        return new ClusterResizeLogBuilder(v);
    }


    /**
     * Copies another builder's state; afterwards, changes to either builder's reason list do not
     * affect the other.
     */
    public static ClusterResizeLogBuilder from(final ClusterResizeLogBuilder v) {
        return new ClusterResizeLogBuilder(v);
    }


    /**
     * Starts with no fields set; timestamp and the three ids still have to be set before build()
     * succeeds.
     */
    public ClusterResizeLogBuilder() {
    }

    /**
     * Reads every field through the interface getters, so this works for any ClusterResizeLog
     * implementation, not only Value.
     */
    private ClusterResizeLogBuilder(final ClusterResizeLog v) {
        this.timestamp = v.timestamp();
        this.projectId = v.projectId();
        this.instanceId = v.instanceId();
        this.clusterId = v.clusterId();
        this.minNodes = v.minNodes();
        this.maxNodes = v.maxNodes();
        this.minNodesOverride = v.minNodesOverride();
        this.cpuTarget = v.cpuTarget();
        this.storageTarget = v.storageTarget();
        this.overloadStep = v.overloadStep();
        this.currentNodes = v.currentNodes();
        this.targetNodes = v.targetNodes();
        this.cpuUtilization = v.cpuUtilization();
        this.storageUtilization = v.storageUtilization();
        this.success = v.success();
        this.resizeReason = v.resizeReason();
        // The record's list may be unmodifiable, as Value's is, so it is copied into an ArrayList
        // that addResizeReason and the getter's callers can change; a null list stays null, and
        // build() later treats it as empty.
        final List<? extends String> _resizeReasons = v.resizeReasons();
        this.resizeReasons = _resizeReasons == null ? null : new ArrayList<String>(_resizeReasons);
        this.errorMessage = v.errorMessage();
    }

    private ClusterResizeLogBuilder(final ClusterResizeLogBuilder v) {
        this.timestamp = v.timestamp;
        this.projectId = v.projectId;
        this.instanceId = v.instanceId;
        this.clusterId = v.clusterId;
        this.minNodes = v.minNodes;
        this.maxNodes = v.maxNodes;
        this.minNodesOverride = v.minNodesOverride;
        this.cpuTarget = v.cpuTarget;
        this.storageTarget = v.storageTarget;
        this.overloadStep = v.overloadStep;
        this.currentNodes = v.currentNodes;
        this.targetNodes = v.targetNodes;
        this.cpuUtilization = v.cpuUtilization;
        this.storageUtilization = v.storageUtilization;
        this.success = v.success;
        this.resizeReason = v.resizeReason;
        // Only the list is copied; the Date, String and Optional references are shared between the
        // two builders.
        this.resizeReasons = v.resizeReasons == null ? null : new ArrayList<String>(v.resizeReasons);
        this.errorMessage = v.errorMessage;
    }

    private static final class Value implements ClusterResizeLog {
        private final Date timestamp;
        private final String projectId;
        private final String instanceId;
        private final String clusterId;
        private final int minNodes;
        private final int maxNodes;
        private final int minNodesOverride;
        private final double cpuTarget;
        private final double storageTarget;
        private final Optional<Integer> overloadStep;
        private final int currentNodes;
        private final int targetNodes;
        private final double cpuUtilization;
        private final double storageUtilization;
        private final boolean success;
        private final String resizeReason;
        private final List<String> resizeReasons;
        private final Optional<String> errorMessage;

        private Value(@AutoMatter.Field("timestamp") final Date timestamp,
                      @AutoMatter.Field("projectId") final String projectId,
                      @AutoMatter.Field("instanceId") final String instanceId,
                      @AutoMatter.Field("clusterId") final String clusterId,
                      @AutoMatter.Field("minNodes") final int minNodes,
                      @AutoMatter.Field("maxNodes") final int maxNodes,
                      @AutoMatter.Field("minNodesOverride") final int minNodesOverride,
                      @AutoMatter.Field("cpuTarget") final double cpuTarget,
                      @AutoMatter.Field("storageTarget") final double storageTarget,
                      @AutoMatter.Field("overloadStep") final Optional<Integer> overloadStep,
                      @AutoMatter.Field("currentNodes") final int currentNodes,
                      @AutoMatter.Field("targetNodes") final int targetNodes,
                      @AutoMatter.Field("cpuUtilization") final double cpuUtilization,
                      @AutoMatter.Field("storageUtilization") final double storageUtilization,
                      @AutoMatter.Field("success") final boolean success,
                      @AutoMatter.Field("resizeReason") final String resizeReason,
                      @AutoMatter.Field("resizeReasons") final List<String> resizeReasons,
                      @AutoMatter.Field("errorMessage") final Optional<String> errorMessage) {
            // Checks cover only the four identifiers and the two Optionals; resizeReason may be
            // null, and no number is range-checked, so for example minNodes greater than maxNodes
            // is accepted.
            if (timestamp == null) {
                throw new NullPointerException("timestamp");
            }
            if (projectId == null) {
                throw new NullPointerException("projectId");
            }
            if (instanceId == null) {
                throw new NullPointerException("instanceId");
            }
            if (clusterId == null) {
                throw new NullPointerException("clusterId");
            }

            if (overloadStep == null) {
                throw new NullPointerException("overloadStep");
            }
            if (errorMessage == null) {
                throw new NullPointerException("errorMessage");
            }

            this.timestamp = timestamp;
            this.projectId = projectId;
            this.instanceId = instanceId;
            this.clusterId = clusterId;
            this.minNodes = minNodes;
            this.maxNodes = maxNodes;
            this.minNodesOverride = minNodesOverride;
            this.cpuTarget = cpuTarget;
            this.storageTarget = storageTarget;
            this.overloadStep = overloadStep;
            this.currentNodes = currentNodes;
            this.targetNodes = targetNodes;
            this.cpuUtilization = cpuUtilization;
            this.storageUtilization = storageUtilization;
            this.success = success;
            this.resizeReason = resizeReason;
            // A null list becomes an empty one, so resizeReasons() on a Value never returns null.
            this.resizeReasons = (resizeReasons != null) ? resizeReasons : Collections.<String>emptyList();
            this.errorMessage = errorMessage;
        }

        @Override
        @AutoMatter.Field
        public Date timestamp() {
            return timestamp;
        }

        @Override
        @AutoMatter.Field
        public String projectId() {
            return projectId;
        }

        @Override
        @AutoMatter.Field
        public String instanceId() {
            return instanceId;
        }

        @Override
        @AutoMatter.Field
        public String clusterId() {
            return clusterId;
        }

        @Override
        @AutoMatter.Field
        public int minNodes() {
            return minNodes;
        }

        @Override
        @AutoMatter.Field
        public int maxNodes() {
            return maxNodes;
        }

        @Override
        @AutoMatter.Field
        public int minNodesOverride() {
            return minNodesOverride;
        }

        @Override
        @AutoMatter.Field
        public double cpuTarget() {
            return cpuTarget;
        }

        @Override
        @AutoMatter.Field
        public double storageTarget() {
            return storageTarget;
        }

        @Override
        @AutoMatter.Field
        public Optional<Integer> overloadStep() {
            return overloadStep;
        }

        @Override
        @AutoMatter.Field
        public int currentNodes() {
            return currentNodes;
        }

        @Override
        @AutoMatter.Field
        public int targetNodes() {
            return targetNodes;
        }

        @Override
        @AutoMatter.Field
        public double cpuUtilization() {
            return cpuUtilization;
        }

        @Override
        @AutoMatter.Field
        public double storageUtilization() {
            return storageUtilization;
        }

        @Override
        @AutoMatter.Field
        public boolean success() {
            return success;
        }

        @Override
        @AutoMatter.Field
        public String resizeReason() {
            return resizeReason;
        }

        @Override
        @AutoMatter.Field
        public List<String> resizeReasons() {
            return resizeReasons;
        }

        @Override
        @AutoMatter.Field
        public Optional<String> errorMessage() {
            return errorMessage;
        }


        /**
         * Returns a new builder holding a copy of this record's values, the same as from(this).
         */
        public ClusterResizeLogBuilder builder() {
            return new ClusterResizeLogBuilder(this);
        }


        /**
         * Equality is defined against the ClusterResizeLog interface, comparing each field with
         * the other object's getters, so a Value can equal another implementation holding the same
         * values; hashCode must stay in step with these checks.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ClusterResizeLog)) {
                return false;
            }
            final ClusterResizeLog that = (ClusterResizeLog) o;
            if (timestamp != null ? !timestamp.equals(that.timestamp())
                    : that.timestamp() != null) {
                return false;
            }
            if (projectId != null ? !projectId.equals(that.projectId()) : that.projectId() != null) {
                return false;
            }
            if (instanceId != null ? !instanceId.equals(that.instanceId())
                    : that.instanceId() != null) {
                return false;
            }
            if (clusterId != null ? !clusterId.equals(that.clusterId())
                    : that.clusterId() != null) {
                return false;
            }
            if (minNodes != that.minNodes()) {
                return false;
            }
            if (maxNodes != that.maxNodes()) {
                return false;
            }
            if (minNodesOverride != that.minNodesOverride()) {
                return false;
            }
            // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0,
            // which agrees with the doubleToLongBits hashing below.
            if (Double.compare(cpuTarget, that.cpuTarget()) != 0) {
                return false;
            }
            if (Double.compare(storageTarget, that.storageTarget()) != 0) {
                return false;
            }
            if (overloadStep != null ? !overloadStep.equals(that.overloadStep())
                    : that.overloadStep() != null) {
                return false;
            }
            if (currentNodes != that.currentNodes()) {
                return false;
            }
            if (targetNodes != that.targetNodes()) {
                return false;
            }
            if (Double.compare(cpuUtilization, that.cpuUtilization()) != 0) {
                return false;
            }
            if (Double.compare(storageUtilization, that.storageUtilization()) != 0) {
                return false;
            }
            if (success != that.success()) {
                return false;
            }
            if (resizeReason != null ? !resizeReason.equals(that.resizeReason())
                    : that.resizeReason() != null) {
                return false;
            }
            // List equality is element by element in order, so the same reasons in a different
            // order make two records unequal.
            if (resizeReasons != null ? !resizeReasons.equals(that.resizeReasons())
                    : that.resizeReasons() != null) {
                return false;
            }
            if (errorMessage != null ? !errorMessage.equals(that.errorMessage())
                    : that.errorMessage() != null) {
                return false;
            }
            return true;
        }


        /**
         * Folds the fields in the same order as equals, multiplying the running result by 31
         * before each one, so records that are equal get the same hash.
         */
        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
            result = 31 * result + (projectId != null ? projectId.hashCode() : 0);
            result = 31 * result + (instanceId != null ? instanceId.hashCode() : 0);
            result = 31 * result + (clusterId != null ? clusterId.hashCode() : 0);
            result = 31 * result + minNodes;
            result = 31 * result + maxNodes;
            result = 31 * result + minNodesOverride;
            long temp;
            // Each double is folded to an int by XOR of its high and low 32 bits. For 0.5 the bits
            // are 0x3FE0000000000000; shifting right by 32 gives 0x3FE00000, the XOR yields
            // 0x3FE000003FE00000, and the int cast keeps 0x3FE00000, which is 1071644672.
            temp = Double.doubleToLongBits(cpuTarget);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(storageTarget);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + (overloadStep != null ? overloadStep.hashCode() : 0);
            result = 31 * result + currentNodes;
            result = 31 * result + targetNodes;
            temp = Double.doubleToLongBits(cpuUtilization);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(storageUtilization);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = 31 * result + (success ? 1231 : 1237);
            result = 31 * result + (resizeReason != null ? resizeReason.hashCode() : 0);
            result = 31 * result + (resizeReasons != null ? resizeReasons.hashCode() : 0);
            result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
            return result;
        }


        @Override
        public String toString() {
            // Lists every field as name=value in declaration order; Optionals print as
            // Optional.empty or Optional[value], and a null resizeReason prints as null, as in
            // ClusterResizeLog{timestamp=..., projectId=p, ...}.
            return "ClusterResizeLog{"
                    + "timestamp="
                    + timestamp
                    + ", projectId="
                    + projectId
                    + ", instanceId="
                    + instanceId
                    + ", clusterId="
                    + clusterId
                    + ", minNodes="
                    + minNodes
                    + ", maxNodes="
                    + maxNodes
                    + ", minNodesOverride="
                    + minNodesOverride
                    + ", cpuTarget="
                    + cpuTarget
                    + ", storageTarget="
                    + storageTarget
                    + ", overloadStep="
                    + overloadStep
                    + ", currentNodes="
                    + currentNodes
                    + ", targetNodes="
                    + targetNodes
                    + ", cpuUtilization="
                    + cpuUtilization
                    + ", storageUtilization="
                    + storageUtilization
                    + ", success="
                    + success
                    + ", resizeReason="
                    + resizeReason
                    + ", resizeReasons="
                    + resizeReasons
                    + ", errorMessage="
                    + errorMessage
                    + '}';
        }
    }
}
