/*
 * Fetches a VAST document with an HTTP GET, parses it, and follows Wrapper ads: while the first ad
 * of a document is a wrapper, its ad tag URI is fetched next, up to a fixed limit. When an inline
 * ad is reached, the errors, impressions, tracking events and video clicks gathered from the
 * wrappers are appended onto that inline ad. The returned response therefore carries the tracking
 * of the whole chain. getVastResponseFromURI does one fetch and parse, getVastResponse drives the
 * loop, and any failure comes out as a VastRequestException.
 */
package com.garvevo.mobilesdk.vast.request;

import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.log.LogUtil;
import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.Impression;
import com.garvevo.mobilesdk.vast.model.InLine;
import com.garvevo.mobilesdk.vast.model.VastResponse;
import com.garvevo.mobilesdk.vast.model.Wrapper;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.vast.parsing.unmarshaller.VastResponseUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * This class is a helper for performing basic operations with Vast Wrapper ads, like
 * retrieving and validating the VAST document being wrapped.
 *
 */
public class VastRequester {

    private static final LogUtil LOGGER = LogUtil.getInstance(VastRequester.class);
    private HttpRequester httpRequester;
    /**
     * Counts wrappers, not fetches. If the first, second and third documents are wrappers, count
     * goes 1, 2, 3 and the fourth document is fetched. If that one is also a wrapper, count
     * reaches 4 and the call throws, so at most four documents are fetched.
     */
    private final int MAX_REDIRECTS = 4;

    public VastRequester() {
        this.httpRequester = new HttpRequester();
    }

    private VastResponse getVastResponseFromURI(String uri) throws HttpRequesterException,
                                                                IllegalStateException, XMLSAXParserException, IOException {
        // get the vast xml through a GET http request
        long start = System.currentTimeMillis();
        HttpResponse response = httpRequester.performHttpGet(uri, null);
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.d("Received response in: " + elapsed + "ms.");

        // parse the xml and build the model objects
        start = System.currentTimeMillis();
        // The parser reads straight from the response entity stream. Parse and I/O errors
        // propagate to getVastResponse, which wraps them.
        InputStream inputStream = response.getEntity().getContent();
        VastResponse vastResponse = new VastResponseUnmarshaller().unmarshall(inputStream);
        elapsed = System.currentTimeMillis() - start;
        LOGGER.d("Parsed the response in: " + elapsed + "ms.");

        return vastResponse;
    }

    public VastResponse getVastResponse(String vastURL) throws VastRequestException {
        try {
            long start = System.currentTimeMillis();
            // retrieve the first envelope
            VastResponse response = getVastResponseFromURI(vastURL);
            int count = 0;
            List<Wrapper> wrappers = new ArrayList<Wrapper>();
            while (true) {
                // Checked for every document in the chain, the final inline one included.
                if (response.getAds().size() <= 0)
                    throw new VastRequestException("The VAST document contains no ads.");

                // Only the first ad of each document is looked at; any further ads are ignored.
                Ad ad = response.getAds().get(0);
                if (!ad.isWrapper())
                    break;

                // Wrappers are kept outermost first, so outer wrappers' items are appended to the
                // inline ad before inner ones.
                wrappers.add(ad.getWrapper());

                if (++count == MAX_REDIRECTS)
                    throw new VastRequestException("Too many VAST redirects (Wrapper ads).");

                response = getVastResponseFromURI(ad.getWrapper().getVastAdTagURI());
            }
            InLine inLine = response.getAds().get(0).getInLine();

            for (Wrapper wrapper : wrappers) {
                if (wrapper.getErrors().size() > 0) {
                    for (String error : wrapper.getErrors())
                        inLine.getErrors().add(error);
                }

                for (Impression impression : wrapper.getImpressions())
                    inLine.getImpressions().add(impression);

                // Creatives are paired by index. Wrapper creative x merges into inline creative x,
                // and wrapper creatives past the inline count are dropped. Both sides are cast to
                // Linear, so a different creative type at a paired index raises
                // ClassCastException, which the catch below wraps.
                for (int x = 0; x < wrapper.getCreatives().size(); x++) {
                    if (inLine.getCreatives().size() > x) {
                        // Despite the names, linearWrapper is the inline ad's creative (the merge
                        // target) and linearNonWrapper is the wrapper's creative (the source).
                        Linear linearWrapper = (Linear) inLine.getCreatives().get(x);
                        Linear linearNonWrapper = (Linear) wrapper.getCreatives().get(x);

                        for (TrackingEvent event : linearNonWrapper.getTrackingEvents())
                            linearWrapper.getTrackingEvents().add(event);

                        VideoClicks videoClicks = linearNonWrapper.getVideoClicks();
                        if (videoClicks != null) {
                            // Created on demand so the inline creative can receive the wrapper's
                            // clicks even when it had none of its own.
                            if (linearWrapper.getVideoClicks() == null)
                                linearWrapper.setVideoClicks(new VideoClicks());
                            for (VideoClicks.VideoClick click : videoClicks.getClickThroughs())
                                linearWrapper.getVideoClicks().getClickThroughs().add(click);

                            for (VideoClicks.VideoClick click : videoClicks.getClickTrackings())
                                linearWrapper.getVideoClicks().getClickTrackings().add(click);

                            for (VideoClicks.VideoClick click : videoClicks.getCustomClicks())
                                linearWrapper.getVideoClicks().getCustomClicks().add(click);
                        }
                    }
                }
            }

            long elapsed = System.currentTimeMillis() - start;
            LOGGER.d("Received and parsed response in: " + elapsed + "ms.");

            // This is the last document fetched, whose inline ad now holds the merged data; the
            // wrapper documents are discarded.
            return response;

        } catch (Exception e) {
            // Catches everything, including the VastRequestExceptions thrown inside the try, so
            // those arrive as the cause of a new VastRequestException.
            throw new VastRequestException(e);
        }
    }
}
