package com.garvevo.mobilesdk.publisher.vast.request;

import com.garvevo.mobilesdk.commons.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequester;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.Wrapper;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.parsing.XMLSAXParserException;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * This class executes HTTP GET request to the given Vast Ad Tag URI that provides
 * the response in vast xml format and unmarshalls it in to a VastResponse object
 * 
 * 
 */
public class VastRequester {
	
	private static final SDKLogger LOGGER = SDKLogger.getInstance(VastRequester.class);
	/**
	 * With a limit of 4, at most three wrappers are followed. If the fourth fetched document is
	 * still a wrapper, the request fails.
	 */
	private final int MAX_REDIRECTS = 4;
	
	private HttpRequester httpRequester;
	
	/**
	 * Constructs a new VastRequester.
	 * 
	 */
	public VastRequester() {
		this.httpRequester = new HttpRequester();
	}
	
	/**
	 * Performs a request to get the Vast Response for the given Vast Tag. In case the given vast tag was a
	 * wrapper for another, it will get the new vast tag/url and follow it, repeating this process as many 
	 * times as necessary. Doing this, it is able to get a VastResponse that results from all of the information
	 * gathered from the wrappers (no Wrappers).
	 *   
	 * @param vastURL
	 * 		The URL of the resource with Vast XML that requests the ad.
	 *      The URL should be properly encoded
	 * @return 
	 *      The VastResponse that contains the ad information
	 * @throws VastRequestException
	 *      Thrown when an error occurs. This might be due to a bad Vast URI. 
	 */
	public VastResponse getVastResponse(String vastURL) throws VastRequestException{
		
		try {
			// This timing covers the whole wrapper chain plus merging. Each fetch is also timed on
			// its own in getVastResponseFromURI.
			long t1 = System.currentTimeMillis();
			VastResponse response = getVastResponseFromURI(vastURL);
			
			boolean stop = false;
			int redirects = 0;
			List<Wrapper> wrappers = new ArrayList<Wrapper>();
			
			/* If response is wrapper (contains wrapper ad), then we treat the given URI as still not being validated,
			and we re-send the request on the wrapped URI to see if another wrapper is received. If it is not,
			end the loop and return the response.
			*/
			
			while (!stop) {
				
				// Only the first ad of each document is examined. An empty ad list at any level of
				// the chain fails the whole request.
				if (response.getAds().size() <= 0)
					throw new VastRequestException("The VAST document contains no ads.");
				
					Ad ad = response.getAds().get(0);
					if (ad.isWrapper()) {
						// Wrappers are collected outermost first. Their data is appended to the
						// inline in that order, after the inline's own entries.
						wrappers.add(ad.getWrapper());
						//On each while iteration, we increase one redirect ('ad IS A WRAPPER')
						redirects ++;
						if (redirects == MAX_REDIRECTS)
							throw new VastRequestException("Too many VAST redirects (Wrapper ads).");
						// Each redirect is a new HTTP request and parse of the wrapped tag.
						response = this.getVastResponseFromURI(ad.getWrapper().getVastAdTagURI());
					}
					else {
						//The first ad MUST be an ad IS NOT A WRAPPER (it's an inline)
						InLine inline = (response.getAds().get(0)).getInLine();
						
						//As a convenience, we include here the information that resides on the Wrapper(s
						//that contains the URI of this inlined response
						for (Wrapper iWrapper : wrappers) {
							
							//Errors
							if(iWrapper.getErrors().size() > 0) {
								for (String iError : iWrapper.getErrors()) {
									inline.getErrors().add(iError);
								}
							}
							
							//Inline impressions
							for (Impression iImpression : iWrapper.getImpressions()) {
								inline.getImpressions().add(iImpression);
							}
							
							//For Linear creatives on the wrapper, the common practice (according to the IAB specification),
							//states that the tracking events from the wrapper should be added to the inline
							for (int i = 0; i < iWrapper.getCreatives().size(); i++) {
								
								//If the creative is also present on the inline (so we have (failsafe) to add tracking events for the same creative Linear element)
								if (inline.getCreatives().size() > i && inline.getCreatives().get(i) instanceof Linear
										&& iWrapper.getCreatives().get(i) instanceof Linear) {
									
									//If the wrapper creative is Linear, we add tracking events.
									//(if the inline non-linear creative is not Linear, it wont have tracking events (in the IAB specification)
									Linear inLinear = (Linear) inline.getCreatives().get(i);
									Linear wcLinear = (Linear) iWrapper.getCreatives().get(i);
									
									//Tracking Events from Wrapper
									for (TrackingEvent iTrackingEvent : wcLinear.getTrackingEvents()) {
										inLinear.getTrackingEvents().add(iTrackingEvent);
									}
									
									//VideoClicks... If they still exist...
									VideoClicks wcClicks = wcLinear.getVideoClicks();
									// A wrapper creative without VideoClicks contributes only its
									// tracking events.
									if (wcClicks != null) {
										if (inLinear.getVideoClicks() == null) {
											inLinear.setVideoClicks(new VideoClicks());
										}
										
										//ClickThroughs from Wrapper
										for (VideoClicks.VideoClick iClickThrough : wcClicks.getClickThroughs()) {
											inLinear.getVideoClicks().getClickThroughs().add(iClickThrough);
										}
										
										//ClickTrackings from Wrapper
										for (VideoClicks.VideoClick iClickTracking : wcClicks.getClickTrackings()) {
											inLinear.getVideoClicks().getClickTrackings().add(iClickTracking);
										}
										
										//CustomClicks from Wrapper
										for (VideoClicks.VideoClick iCustomClick : wcClicks.getCustomClicks()) {
											inLinear.getVideoClicks().getCustomClicks().add(iCustomClick);
										}
									}								
								}
							}
						}
						long t2 = System.currentTimeMillis();
						LOGGER.d("Received and parsed response in: " + (t2 - t1) + "ms.");
						//Don't loop anymore into the wrapper URIs		
						return response;
					}
			}
		} catch (Exception e) {
			// Every failure is rethrown wrapped in a new VastRequestException, so the original is
			// only available as the cause. This includes the empty-ads and redirect-limit
			// exceptions thrown above.
			throw new VastRequestException(e);
		}
		return null;
	}
	
	/**
	 * Performs a HTTP Rest call to retrieve and parse the resulting Vast
	 * document into an object.
	 * @param requestURI
	 *            The HTTP URI to request The URL should be properly encoded
	 * @return The VastResponse object representing the result HTTP response
	 *         containing the Vast Data
	 * @throws IOException
	 * 		   Thrown if there is an error communicating with the Vast Ad source.
	 * @throws IllegalStateException 
	 * @throws HttpRequesterException
	 * 		   Thrown if there is an error sending the HTTP request
	 * @throws XMLSAXParserException 
	 *             Thrown if the response body is not properly formed or cannot
	 *             be parsed
	 */
	private VastResponse getVastResponseFromURI(String requestURI) throws HttpRequesterException, IllegalStateException, XMLSAXParserException, IOException
	{
		final HttpResponse response;
		// Fetch time and parse time are logged separately.
		long t1 = System.currentTimeMillis();
		response = this.httpRequester.performHttpGet(requestURI, null);
		long t2 = System.currentTimeMillis();
		LOGGER.d("Received response in: " + (t2 - t1) + "ms.");
		//We parse the Vast Response
		t1 = System.currentTimeMillis();
		VastResponseUnmarshaller vrUnmarshaller = new VastResponseUnmarshaller();
		// A new unmarshaller is created for every document, and it reads the HTTP body stream
		// directly.
		VastResponse vastResponse = vrUnmarshaller.unmarshall(response.getEntity().getContent());
		t2 = System.currentTimeMillis();
		LOGGER.d("Parsed the response in: " + (t2 - t1) + "ms.");
		return vastResponse;
	}
	
}
