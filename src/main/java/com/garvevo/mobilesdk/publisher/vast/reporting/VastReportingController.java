package com.garvevo.mobilesdk.publisher.vast.reporting;

import com.garvevo.mobilesdk.publisher.offlinetracking.OfflineTrackingService;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEventType;

import java.util.Map;

/**
 * Class that abstracts the reporting of various VAST events and errors.
 */
public class VastReportingController {
	private OfflineTrackingService offlineTrackingService;

	/**
	 * Creates a new instance with tracking expected to be handled offline
	 * 
	 * @param offlineTrackingService
	 *            {@link OfflineTrackingService}
	 */
	public VastReportingController(final OfflineTrackingService offlineTrackingService) {
		this.offlineTrackingService = offlineTrackingService;
	}

	/**
	 * The reporter is looked up from VastReporters on every call rather than kept in a field, so
	 * each report uses the service passed to the constructor.
	 */
	public void reportError(final VastResponse vastResponse, final VastErrorType errorType) {
		final OfflineErrorReporter errorReporter = VastReporters.getOfflineErrorReporterForAds(offlineTrackingService);
		errorReporter.reportErrorForVastResponse(vastResponse, errorType);
	}

	public void reportError(final InLine inline, final VastErrorType errorType, Integer lastKnownProgress,
			MediaFile mediaFile) {
		final OfflineErrorReporter errorReporter = VastReporters.getOfflineErrorReporterForAds(offlineTrackingService);
		// mediaFile is dereferenced before reporting, so a null media file throws
		// NullPointerException and nothing is reported.
		errorReporter.reportErrorForInline(inline, errorType, lastKnownProgress, mediaFile.getOriginalUrl());
	}

	public void reportError(final InLine inline, final VastErrorType errorType) {
		// A Wrapper is handed to the reporter as an InLine, so the subtype check picks
		// wrapper-specific reporting; every other instance takes the inline path.
		if (inline instanceof Wrapper) {
			final OfflineErrorReporter errorReporter = VastReporters
					.getOfflineErrorReporterForAds(offlineTrackingService);
			errorReporter.reportErrorForWrapper((Wrapper) inline, errorType);
		} else {
			final OfflineErrorReporter errorReporter = VastReporters
					.getOfflineErrorReporterForAds(offlineTrackingService);
			errorReporter.reportErrorForInline(inline, errorType);
		}
	}

	/**
	 * Reports an Impression
	 * 
	 * @param ad
	 *            The current VAST Ad being played
	 * @param currentPosition
	 *            Current playback position which is to be used for any
	 *            parameters/macros defined in the reporter
	 */
	public void reportImpression(final Ad ad, int currentPosition, MediaFile mediaFile) {
		// The reporter depends on the ad. currentPosition is passed through unchanged, and a null
		// mediaFile throws before anything is sent.
		ImpressionReporter reporter = VastReporters.getImpressionReporterForAd(ad, offlineTrackingService);
		reporter.reportImpression(currentPosition, mediaFile.getOriginalUrl());
	}

	public void reportTrackingEvent(final Ad ad, final Linear linear, final MediaFile mediaFile,
			final Integer lastKnownProgress,
			final Map<TrackingEventReporter.TrackingEventParams, Object> customTrackingParams,
			final TrackingEventType eventType) {
		// get the appropriate tracking reporter for this ad
		final TrackingEventReporter trackingEventReporter = VastReporters.getTrackingEventReporterForAd(ad,
				offlineTrackingService);
		// customTrackingParams and lastKnownProgress are passed as given; null handling is left to
		// the reporter.
		trackingEventReporter.reportTrackingEvent(linear, eventType, customTrackingParams, lastKnownProgress,
				mediaFile.getOriginalUrl());
	}

	public void reportClick(Ad ad, Integer lastKnownProgress, MediaFile mediaFile) {
		// get the reporter responsible for linear click events
		final LinearClickEventReporter linearClickReporter = VastReporters.getLinearClickEventReporter(ad,
				offlineTrackingService);
		// A null mediaFile throws here, after the reporter has been obtained.
		linearClickReporter.reportClickEvent(lastKnownProgress, mediaFile.getOriginalUrl());

	}

}
