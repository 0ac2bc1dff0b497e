package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;

/**
 * Receives the result of {@link GarvevoVastModelProvider#fetchVastModel}. Both methods are called on
 * a background thread.
 */
public interface GarvevoVastModelProviderCallback {

    /**
     * The VAST document was fetched, its wrappers followed and merged, and parsed into a model.
     */
    void onVastModelProvided(VastResponse vastResponse);

    /**
     * No model could be provided (bad configuration or option, request or parse failure).
     */
    void onError();
}
