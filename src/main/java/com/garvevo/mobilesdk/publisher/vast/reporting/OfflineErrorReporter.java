package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;

/**
 * Reports VAST errors to the URLs of the document's Error elements, keeping for a later send the
 * ones that cannot be delivered now. VastReporters hands out the VastErrorReporter that does this.
 */
public interface OfflineErrorReporter {

    void reportErrorForVastResponse(VastResponse vastResponse, VastErrorType errorType);

    void reportErrorForInline(InLine inline, VastErrorType errorType, Integer progress, String assetUri);

    void reportErrorForInline(InLine inline, VastErrorType errorType);

    void reportErrorForWrapper(Wrapper wrapper, VastErrorType errorType);
}
