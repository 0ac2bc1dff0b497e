package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.BaseConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds configuration information for VideoView.
 */
public abstract class BaseVideoConfiguration extends BaseConfiguration {

    /**
     * Version ID for serialization.
     */
    private static final long serialVersionUID = 2832424207059314152L;

    /**
     * The maximum redirects
     */
    public final static int DEFAULT_MAX_REDIRECTS = 3;

    /**
     * A hash set, so repeated types collapse and insertion order is lost. Code needing a stable
     * order walks AdType declaration order instead.
     */
    private Set<AdType> adTypes = new HashSet<AdType>();

    /**
     * If the countdown is enabled by the app through override
     */
    private boolean countDownEnabled = false;

    /**
     * Handed to VastRequester on each fetch. No range check is done here.
     */
    private int maxRedirects = DEFAULT_MAX_REDIRECTS;

    /**
     * Specific URI we should use for the requests. This prevents any other URI creation process from being executed.
     */
    public String privateRequestURI;

    /**
     * Gets a set of {@link AdType} linear ad types that may be played during content playback.
     *
     * @return A set of {@link AdType} object that indicates a linear AdType to be played
     */
    public Set<AdType> getLinearAdTypes() {
        // A read-only view over the live set. It reflects later changes, and attempts to modify it
        // throw UnsupportedOperationException.
        return Collections.unmodifiableSet(adTypes);
    }

    /**
     * Clears linear {@link AdType} configuration.
     */
    public void clearLienarAdTypes() {
        adTypes.clear();
    }

    /**
     * Sets a list of linear adTypes to run during the video view session.
     *
     * @param adTypes A set of {@link AdType} object that indicates a linear AdType to be played
     */
    public void setLinearAdTypes(AdType... adTypes) {
        // Replaces the set rather than adding to it. Calling with no arguments leaves it empty,
        // which fails isValid in both concrete configurations.
        this.adTypes.clear();
        for (AdType type : adTypes) {
            this.adTypes.add(type);
        }
    }

    /**
     * Sets the maximum amount of redirects to not abort while querying for the VAST Model
     * {@link GarvevoVastModelProvider}. Default is {@link #DEFAULT_MAX_REDIRECTS} (3).
     *
     * @param maxRedirects A integer representing the redirect count.
     */
    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    /**
     * Sets if the linear ad countdown timer should or not be displayed.
     *
     * @param countDownEnabled If the countdown is enabled by the app through override.
     */
    public void setLinearAdCountdownEnabled(boolean countDownEnabled) {
        this.countDownEnabled = countDownEnabled;
    }

    /**
     * Gets if the linear ad countdown timer is enable or not.
     *
     * @return If the countdown is enabled by the app through override.
     */
    public boolean isLinearAdCountDownEnabled() {
        return this.countDownEnabled;
    }

    /**
     * Gets the maximum amount of redirects to not abort while querying for the VAST Model
     *
     * @return A integer representing the redirect count.
     */
    public int getMaxRedirects() {
        return maxRedirects;
    }
}
