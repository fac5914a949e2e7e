/*
 * Stand-in for media3's TrackSelectionParameters (androidx.media3:media3-common, not served here):
 * the set of disabled track types (2 is video), changed through buildUpon.
 */
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    /**
     * This is a mutable HashSet, while media3 exposes an ImmutableSet, so adding to it there
     * throws.
     */
    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Set<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = disabledTrackTypes;
    }

    public Builder buildUpon() {
        return new Builder(disabledTrackTypes);
    }

    public static final class Builder {
        private final Set<Integer> disabled;

        public Builder() {
            this(new HashSet<>());
        }

        private Builder(Set<Integer> disabled) {
            this.disabled = new HashSet<>(disabled);
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType);
            else this.disabled.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(new HashSet<>(disabled));
        }
    }
}
