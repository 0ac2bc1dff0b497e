package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.io.IOUtils;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.GarvevoExtension;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.parsing.VASTTimeFormat;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshaller;
import com.garvevo.mobilesdk.publisher.vast.reporting.InvalidAdListener;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastErrorType;
import com.garvevo.mobilesdk.publisher.vast.reporting.VastReporters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a VAST request. Processes all elements in the VAST document.
 */
public class VastRequester {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastRequester.class);

    /**
     * Static and shared by every VastRequester. injectSource replaces it for all instances,
     * including ones already built.
     */
    private static volatile VastSource vastSource;

    private List<InvalidAdListener> invalidAdListeners;

    /**
     * Compared with a redirect count that starts at 1 for the top-level document.
     */
    private int maxRedirects = 3;

    public VastRequester() {
        this.invalidAdListeners = new ArrayList<InvalidAdListener>();
        // The default is created only when nothing was injected before, so a source injected
        // earlier is kept.
        if (vastSource == null) {
            vastSource = new VastHttpSource();
        }
    }

    /**
     * Adds a listener which will be notified when an invalid Ad shall be reported.
     */
    public void addInvalidAdListener(InvalidAdListener invalidAdListener) {
        this.invalidAdListeners.add(invalidAdListener);
    }

    public void addInvalidAdListeners(List<InvalidAdListener> invalidAdListeners) {
        // Throws if the given list is null.
        this.invalidAdListeners.addAll(invalidAdListeners);
    }

    /**
     * Allows to set a maximum of VastTag redirects.
     */
    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    /**
     * Allows to override the default VastSource with a custom one.
     */
    public static void injectSource(VastSource aVastSource) {
        vastSource = aVastSource;
    }

    /**
     * Makes a VAST request to a VastTag URI and processes the resulted InLine and Wrapper ads.
     * If any of the required VAST elements as well as their required attributes or elements are not present an error will be reported.
     * @param vastTagURI the URI of the VastTag
     */
    public VastResponse getVastResponse(String vastTagURI) throws HttpRequesterException, IOException, XMLSAXParserException, VastRequestException {
        long start = System.currentTimeMillis();
        VastResponse response = getVastResponseFromURI(vastTagURI);
        // If there are no ads (neither InLine nor WrapperAd), return error.
        if (response.getAds().size() == 0) {
            VastReporters.getOnlineErrorReporterForAds().reportErrorForVastResponse(response, VastErrorType.NO_ADS_FOUND_FOLLOWING_WRAPPER_ERROR);
            throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document contains no ads.");
        }

        startProcessingVastResponse(response);
        // An unsupported version, or Wrappers that all led nowhere, leave no ads to return.
        if (response.getAds() == null || response.getAds().isEmpty()) {
            throw new VastRequestException(ErrorCause.AD_NOT_RECEIVED, "The VAST document led to no ads.");
        }

        // This is the elapsed time, and it includes every nested Wrapper fetch made during
        // processing.
        long end = System.currentTimeMillis() - start;
        LOGGER.d("Received and parsed response in: " + end + "ms.");

        return response;
    }

    private void startProcessingVastResponse(VastResponse response) {
        // The top-level document counts as redirect 1, and all of its ads are processed.
        List<Ad> finalAdList = processAds(response, new ArrayList<Wrapper>(), 1, true);
        // The ad list is replaced by the flattened, merged InLines, so Wrapper ads never remain in
        // the returned response.
        response.setAds(finalAdList);
    }

    /**
     * Processes the Ads from a VAST response.
     * The Wrapper ads will be unwrapped by requesting the VastTag URI and the InLine ads will be merged with their Wrapper ads.
     * If some of the ads do not contain the required attributes or elements, and error will be reported.
     * @param vastResponse the processed vast response.
     * @param wrappers the wrappers for which the corresponding VastTags have already been requested.
     * @param redirectNo the number of Wrappers that have already been processed (this is to avoid infinite redirects).
     * @param processAll true if all the ads shall be processed. False if the processing should stop as soon as one InLine ad has been processed.
     */
    public List<Ad> processAds(VastResponse vastResponse, List<Wrapper> wrappers, int redirectNo, boolean processAll) {
        // A null response is what a failed Wrapper fetch passes in.
        if (vastResponse == null) {
            return null;
        }

        if (!vastResponse.isVersionSupported()) {
            notifyInvalidResponse(vastResponse, VastErrorType.VAST_VERSION_NOT_SUPPORTED_ERROR);
            return null;
        }

        // If there are no ads (neither InLine nor WrapperAd), return error.
        if (vastResponse.getAds().size() == 0) {
            notifyInvalidResponse(vastResponse, VastErrorType.NO_ADS_FOUND_FOLLOWING_WRAPPER_ERROR);
            return null;
        }

        List<Ad> inlines = new ArrayList<Ad>();
        List<Ad> wrappedAds = new ArrayList<Ad>();
        for (Ad currentAd : vastResponse.getAds()) {
            // Inline ads will be added to the list of ads to be returned after processing.
            if (!currentAd.isWrapper()) {
                // Merge InLine element with all the Wrappers that have been received so far.
                InLine currentInLine = currentAd.getInLine();
                InLine mergedInLine = mergeInlineWithWrappers(currentInLine,  wrappers);
                currentAd.setInLine(mergedInLine);

                inlines.add(currentAd);

                // When processAll is false, processing stops at the first InLine. Wrappers
                // collected before it, or listed after it, are not unwrapped.
                if (!processAll) {
                    return inlines;
                }
            }
            else {
                wrappedAds.add(currentAd);
            }
        }

        // Unwrap each Wrapper ad by requesting its VastTag URI, until the redirect limit is exceeded.
        for (Ad currentAd : wrappedAds) {
            // redirectNo stays the same for the whole loop, so once the limit is passed only the
            // first remaining Wrapper gets WRAPPER_LIMIT_EXCEEDED_ERROR and the rest are dropped
            // without notice. With the default of 3, the top level runs at 1 and nested responses
            // at 2, 3 and 4, so three chained Wrapper fetches happen and Wrappers found at depth 4
            // stop here.
            if (redirectNo > maxRedirects) {
                LOGGER.d("Too many VAST redirects for processing all wrapper ads.");
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.WRAPPER_LIMIT_EXCEEDED_ERROR);
                break;
            }

            // Each Wrapper gets its own copy of the chain, so sibling Wrappers never see each
            // other. The list runs from the outermost Wrapper to the innermost.
            List<Wrapper> newWrappers = new ArrayList<Wrapper>();
            newWrappers.addAll(wrappers); // Copy the old Wrappers to the new list of wrappers.
            newWrappers.add(currentAd.getWrapper());

            // Request the VastTag URI from the Wrapper
            VastResponse response = null;
            // Any failure leaves response null, so processAds below returns null and this Wrapper
            // is reported twice: first with the specific error, then with
            // NO_ADS_FOUND_FOLLOWING_WRAPPER_ERROR.
            try {
                response = getVastResponseFromURI(currentAd.getWrapper().getVastAdTagURI());
            } catch (HttpRequesterException e) {
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.WRAPPER_TIMEOUT_ERROR);
            } catch (IOException e) {
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.WRAPPER_TIMEOUT_ERROR);
            } catch (XMLSAXParserException e) {
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.XML_PARSING_ERROR);
            } catch (Exception e) {
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.GENERAL_WRAPPER_ERROR);
            }

            int newRedirects = redirectNo + 1;
            // Don't follow the Wrappers of the received VastTag URI, if not explicitly stated by the VastWrapper.
            if (!currentAd.getWrapper().followAdditonalWrappers()) {
                // The nested response is then processed beyond the limit, so its InLines are kept
                // and its own Wrappers are not fetched.
                newRedirects = maxRedirects + 1;
            }
            // The Wrapper's allowMultipleAds decides whether the nested response returns every
            // InLine or only its first one.
            List<Ad> wrapperInlines = processAds(response, newWrappers, newRedirects, currentAd.getWrapper().allowMultipleAds());
            // A null result covers an unsupported version, an empty ad list and a failed fetch.
            if (wrapperInlines == null || wrapperInlines.size() == 0) {
                notifyInvalidWrapper(currentAd.getWrapper(), VastErrorType.NO_ADS_FOUND_FOLLOWING_WRAPPER_ERROR);
             } else {
                // Add all the Ads of the Wrapper to the list of final ads which will be returned.
                inlines.addAll(wrapperInlines);
            }
        }

        return inlines;
    }

    private void notifyInvalidResponse(VastResponse vastResponse, VastErrorType errorType) {
        // Listeners are called synchronously, in the order they were added.
        for (InvalidAdListener invalidAdListener : invalidAdListeners) {
            invalidAdListener.onInvalidAd(vastResponse, errorType);
        }
    }

    private void notifyInvalidWrapper(Wrapper wrapper, VastErrorType errorType) {
        for (InvalidAdListener invalidAdListener : invalidAdListeners) {
            invalidAdListener.onInvalidAd(wrapper, errorType);
        }
    }


    /**
     * Merges an InLine element wit a list of Wrappers
     */
    public InLine mergeInlineWithWrappers(InLine inline, List<Wrapper> wrappers) {
        // inline must be non-null whenever wrappers is non-empty. The null check further down only
        // covers the case of an empty wrapper list.
        for (Wrapper currentOldWrapper : wrappers) {
            // Add each error from the old wrapper to the new inline
            if (currentOldWrapper.getErrors().size() > 0) {
                for (String error : currentOldWrapper.getErrors()) {
                    inline.getErrors().add(error);
                }
            }

            // Add each impression from the old wrapper to the new inline
             for (Impression impression : currentOldWrapper.getImpressions()) {
                 inline.getImpressions().add(impression);
             }

            // Move every companion with an available resource to the inline creatives
            for (int i = 0; i < currentOldWrapper.getCreatives().size(); i++) {
                Creative currentWrapperCreative = currentOldWrapper.getCreatives().get(i);
                if (currentWrapperCreative instanceof CompanionAds) {
                    CompanionAds companionAds = ((CompanionAds) currentWrapperCreative);
                    if (!companionAds.hasResourceAvailable()) {
                        continue;
                    }
                    inline.getCreatives().add(currentWrapperCreative);
                    // This takes the CompanionAds out of the shared Wrapper for good. When several
                    // InLines are merged with the same Wrapper list, only the first one merged
                    // receives these companions.
                    currentOldWrapper.getCreatives().remove(currentWrapperCreative);
                    // After the removal the next element shifts into index i, so the index steps
                    // back to avoid skipping it.
                    i--;
                }
            }

            // This pass runs after the companion move, so the index fallback below pairs positions
            // in the Wrapper list without the moved companions, while the InLine list now holds
            // them at its end.
            for (int i = 0; i < currentOldWrapper.getCreatives().size(); i++) {
                Creative currentWrapperCreative = currentOldWrapper.getCreatives().get(i);
                String wrapperCurrentId = currentWrapperCreative.getId();

                // A creative is matched by id first and falls back to the same position in the
                // InLine. When the two types differ, nothing is merged.
                Creative inlineCreative = inline.getCreativeById(wrapperCurrentId);

                if (inlineCreative == null) {
                    // Check if there is any inline creative for this wrapper that is spatially on
                    // the same position as in the InLine
                    if (i < inline.getCreatives().size()) {
                        inlineCreative = inline.getCreatives().get(i);
                    } else {
                        // Nothing to merge with if there is no InLine creative at this index.
                        continue;
                    }
                }

                if (currentWrapperCreative instanceof Linear) {
                    if (inlineCreative instanceof Linear) {
                        // Merge the trackingEvents and VideoClick elements.
                        mergeLinears((Linear) inlineCreative, (Linear) currentWrapperCreative);
                    }
                }

                if (currentWrapperCreative instanceof CompanionAds) {
                    if (inlineCreative instanceof CompanionAds) {
                        // Merge companion Ads based on the count and index.
                        mergeCompanionAds((CompanionAds) inlineCreative, (CompanionAds) currentWrapperCreative);
                    }
                }

                if (currentWrapperCreative instanceof NonLinearAds) {
                    if (inlineCreative instanceof NonLinearAds) {
                        // Merge NonLinear Ads based on the count and index.
                        mergeNonLinearAds((NonLinearAds) inlineCreative, (NonLinearAds) currentWrapperCreative);
                    }
                }
            }
        }

        if (inline != null) {
            mergeExtensions(inline, wrappers);
            mergeSkipOffsets(inline, wrappers);
        }

        return inline;
    }

    private void mergeSkipOffsets(InLine inline, List<Wrapper> wrappers) {
        VASTTimeFormat wrappersSkipOffset = null;
        for (Wrapper currentWrapper : wrappers) {
            for (int i = 0; i < currentWrapper.getCreatives().size(); i++) {
                Creative currentWrapperCreative = currentWrapper.getCreatives().get(i);
                if (currentWrapperCreative instanceof Linear) {
                    Linear currentWrapperLinearCreative = (Linear) currentWrapperCreative;
                    if (currentWrapperLinearCreative.getSkipOffset() != null) {
                        // Later Wrappers in the chain overwrite earlier ones, so the innermost
                        // Wrapper with a skip offset wins. Within one Wrapper, the last Linear
                        // wins.
                        wrappersSkipOffset = currentWrapperLinearCreative.getSkipOffset();
                    }
                }
            }
        }

        for (int i = 0; i < inline.getCreatives().size(); i++) {
            Creative inlineCreative = inline.getCreatives().get(i);
            if (inlineCreative instanceof Linear) {
                Linear inlineLinearCreative = (Linear) inlineCreative;
                // The InLine's own skip offset always takes precedence. When no Wrapper has one,
                // null is written over null.
                if (inlineLinearCreative.getSkipOffset() == null) {
                    inlineLinearCreative.setSkipOffset(wrappersSkipOffset);
                }
            }
        }
    }

    /**
     * Merges the extensions in the InLine element.
     */
    private void mergeExtensions(InLine inline, List<Wrapper> wrappers) {
        // -1 means "not set" for both values. The innermost Wrapper that sets a value wins.
        int wrappersExtensionLinearSkipTime = -1;
        int wrappersExtensionMidRollStartTime = -1;
        for (Wrapper currentWrapper : wrappers) {
            GarvevoExtension currentWrapperExtension = currentWrapper.getGarvevoExtension();
            if (currentWrapperExtension != null) {
                int currentWrapperExtensionLinearSkipTime = currentWrapperExtension.getLinearSkipTime();
                if (currentWrapperExtensionLinearSkipTime != -1) {
                    wrappersExtensionLinearSkipTime = currentWrapperExtensionLinearSkipTime;
                }

                int currentWrapperExtensionMidRollStartTime = currentWrapperExtension.getMidRollStartTime();
                if (currentWrapperExtensionMidRollStartTime != -1) {
                    wrappersExtensionMidRollStartTime = currentWrapperExtensionMidRollStartTime;
                }
            }
        }
        // Every merged InLine ends up with an GarvevoExtension, even when neither it nor any
        // Wrapper had one.
        if (inline.getGarvevoExtension() == null) {
            inline.setGarvevoExtension(new GarvevoExtension());
        }

        // Use the extensions from the Wrapper ads only if there are any.
        // This will also set them to -1 is there are no other values except -1.
        if (inline.getGarvevoExtension().getLinearSkipTime() == -1) {
            inline.getGarvevoExtension().setLinearSkipTime(wrappersExtensionLinearSkipTime);
        }
        if (inline.getGarvevoExtension().getMidRollStartTime() == -1) {
            inline.getGarvevoExtension().setMidRollStartTime(wrappersExtensionMidRollStartTime);
        }
    }

    /**
     * Merges the tracking events and the video clicks of two Linear creatives.
     * The first one is the <code>Linear</code> creative which result from the <code>InLine</code> ad.
     * The second one is the one which is being merged - from the <code>Wrapper</code> tag.
     * @param initial the initial <code>Linear</code> creative - from the <code>InLine</code> ad.
     * @param toBeMerged the <code>Linear</code> creative that is being merged - from the <code>Wrapper</code> tag.
     */
    private void mergeLinears(Linear initial, Linear toBeMerged) {
        // Tracking events and clicks are appended without removing duplicates.
        for (TrackingEvent trackingEvent : toBeMerged.getTrackingEvents()) {
            initial.getTrackingEvents().add(trackingEvent);
        }
        VideoClicks wrapperClicks = toBeMerged.getVideoClicks();
        if (wrapperClicks != null) {
            if (initial.getVideoClicks() == null) {
                // Created only when the Wrapper has clicks to add, so an InLine without clicks
                // stays without them otherwise.
                initial.setVideoClicks(new VideoClicks());
            }
            for (VideoClicks.VideoClick click : wrapperClicks.getClickThroughs()) {
                initial.getVideoClicks().getClickThroughs().add(click);
            }
            for (VideoClicks.VideoClick click : wrapperClicks.getClickTrackings()) {
                initial.getVideoClicks().getClickTrackings().add(click);
            }
            for (VideoClicks.VideoClick click : wrapperClicks.getCustomClicks()) {
                initial.getVideoClicks().getCustomClicks().add(click);
            }
        }
    }

    /**
     * Merges the tracking events, click trackings and resources of two CompanionAds creatives.
     * The first one is the <code>CompanionAds</code> creative which result from the <code>InLine</code> ad.
     * The second one is the one which is being merged - from the <code>Wrapper</code> tag.
     * @param initial the initial <code>CompanionAds</code> creative - from the <code>InLine</code> ad.
     * @param toBeMerged the <code>CompanionAds</code> creative that is being merged - from the <code>Wrapper</code> tag.
     */
    private void mergeCompanionAds(CompanionAds initial, CompanionAds toBeMerged) {
        // Companions are paired by index, starting at the beginning of each list.
        for (int i = 0; i < initial.getCompanions().size() && i < toBeMerged.getCompanions().size(); i++) {
            Companion initialCompanion = initial.getCompanions().get(i);
            Companion toBeMergedCompanion = toBeMerged.getCompanions().get(i);
            for (TrackingEvent trackingEvent : toBeMergedCompanion.getTrackingEvents()) {
                initialCompanion.getTrackingEvents().add(trackingEvent);
            }
            for (String companionClickTracking : toBeMergedCompanion.getCompanionClickTrackings()) {
                initialCompanion.getCompanionClickTrackings().add(companionClickTracking);
            }
            for (Resource resource : toBeMergedCompanion.getResources()) {
                // Only resources are de-duplicated, using equals. Tracking events and click
                // trackings are appended as they are.
                if (!initialCompanion.getResources().contains(resource)) {
                    initialCompanion.getResources().add(resource);
                }
            }
        }
    }

    /**
     * Merges the tracking events and clickTracking elements of two nonLinearAds creatives.
     * The first one is the <code>nonLinearAds</code> creative which result from the <code>InLine</code> ad.
     * The second one is the one which is being merged - from the <code>Wrapper</code> tag.
     * @param initial The initial <code>nonLinearAds</code> creative - from the <code>InLine</code> ad.
     * @param toBeMerged The <code>nonLinearAds</code> creative that is being merged - from the <code>Wrapper</code> tag.
     */
    private void mergeNonLinearAds(NonLinearAds initial, NonLinearAds toBeMerged) {
        // For each NonLinear in the InLine tag there can be 0 or more clickTracking elements.
        // If there are any in the Wrapper, add them all to the initial NonLinear Ad.
        for (int i = 0; i < initial.getNonLinears().size() && i < toBeMerged.getNonLinears().size(); i++) {
            // Pairing stops at the shorter list. NonLinears beyond it in either creative are left
            // unmerged.
            NonLinear initialNonLinear = initial.getNonLinears().get(i);
            NonLinear toBeMergedNonLinear = toBeMerged.getNonLinears().get(i);
            for (String clickTracking : toBeMergedNonLinear.getNonLinearClickTrackings()) {
                initialNonLinear.getNonLinearClickTrackings().add(clickTracking);
            }
        }
        // Creative-level tracking events are appended even when the two NonLinear counts differ.
        for (TrackingEvent trackingEvent : toBeMerged.getTrackingEvents()) {
            initial.getTrackingEvents().add(trackingEvent);
        }
    }

    private VastResponse getVastResponseFromURI(String vastRequestUrl) throws HttpRequesterException, XMLSAXParserException, IOException {

        long start = System.currentTimeMillis();
        VastResponseUnmarshaller unmarshaller = new VastResponseUnmarshaller();

        // Goes through the static source, so an injected VastSource also serves every nested
        // Wrapper request.
        InputStream response = vastSource.obtainVASTDocument(vastRequestUrl);

        // The body is fully buffered as text so it can be logged after parsing. getBytes()
        // re-encodes it with the platform default charset before it is unmarshalled.
        String responseAsText = IOUtils.toString(response);

        ByteArrayInputStream newStream = new ByteArrayInputStream(responseAsText.getBytes());

        VastResponse vastResponse = unmarshaller.unmarshall(newStream);

        long end = System.currentTimeMillis() - start;
        LOGGER.d("Parsed the response in: " + end + "ms.");
        LOGGER.a("Full VAST response: " + responseAsText);

        return vastResponse;
    }
}
