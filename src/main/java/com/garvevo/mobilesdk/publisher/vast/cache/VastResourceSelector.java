package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.FollowRedirectHttpRequest;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpRequesterException;
import com.garvevo.mobilesdk.publisher.adprovider.net.request.http.HttpResponse;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.HTMLResource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.StaticResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Selects the resources which must be used for caching itself. HTML resources are converted into static
 * resources where this is possible, and the first static resource found ends the selection.
 */
public class VastResourceSelector {

    // region variables
    /* logger */
    private static final SDKLogger LOGGER = SDKLogger.getInstance(VastResourceSelector.class);
    // endregion

    /**
     * Selects the resources most relevant for caching from all the resources in the ad set.
     *
     * @param inputResources the received resources
     * @return the selected, most relevant resources for caching
     */
    public ArrayList<Resource> selectResourceForCache(ArrayList<Resource> inputResources) {
        // Since HTML extraction always yields null, the result is empty or holds just the first
        // StaticResource; resources after it are never examined.
        ArrayList<Resource> selectedResource = new ArrayList<>();
        for (Resource toEvaluate : inputResources) {
            if (toEvaluate instanceof HTMLResource) {
                HTMLResource castHtml = (HTMLResource) toEvaluate;
                StaticResource staticResourceAddedFromHtml = extractStaticResourceFromHtml(castHtml);
                if (staticResourceAddedFromHtml != null) {
                    selectedResource.add(staticResourceAddedFromHtml);
                }
            }
            if (toEvaluate instanceof StaticResource) {
                // A static resource ends the selection
                selectedResource.add(toEvaluate);
                return selectedResource;
            }
        }

        return selectedResource;
    }

    /**
     * Builds a static resource from an html resource. No extraction is performed at the moment.
     *
     * @param toEvaluate the html resource to evaluate for extraction
     * @return always {@code null}
     */
    private StaticResource extractStaticResourceFromHtml(HTMLResource toEvaluate) {
        return null;
    }

    /**
     * Tries to extract a valid image url from the content of the html resource. This is done
     * via followings redirects which contain the image information.
     *
     * @param cdata the resource content which may contain an url for download through redirects
     */
    private String extractImageUrlFromCData(String cdata) throws HttpRequesterException, IOException {
        // Look for the start "src=" link to follow
        int positionOfStartOfLinkLowercase = cdata.indexOf("src=\"");
        int positionOfStartOfLinkUppercase = cdata.indexOf("SRC=\"");
        // The lowercase form wins when both occur; the 5 added below is the length of the searched
        // text src=", so the link starts right after the quote.
        int positionOfStartOfLink =
                positionOfStartOfLinkLowercase >= 0 ? positionOfStartOfLinkLowercase : positionOfStartOfLinkUppercase;

        // And the end "\">"
        int positionOfEndOfLink = cdata.indexOf("\">");

        // Extract the link in between
        String linkToFollow = cdata.substring(positionOfStartOfLink + 5, positionOfEndOfLink);
        LOGGER.d("linkToFollow = " + linkToFollow);

        // Create the redirect HTTP request. This will follow any other valid redirects until an url is obtained
        FollowRedirectHttpRequest httpGetRequest = new FollowRedirectHttpRequest(linkToFollow);
        HttpResponse httpResponse = httpGetRequest.performHttpGet(null);
        LOGGER.d("HTTP GET was performed");

        // If everything went alright, take the result and parse it
        if (httpResponse.isSuccessful()) {
            // Read the result from the http response
            // noinspection ConstantConditions
            InputStream inputStream = httpResponse.getResponseInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // The whole body is read into memory in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, bytesRead);
            }

            // ByteArrayOutputStream.toString decodes with the platform default charset.
            String htmlContent = result.toString();
            LOGGER.d("htmlContent is " + htmlContent);

            result.close();
            inputStream.close();

            return extractImageUrlFromReadContent(htmlContent);
        } else {
            return null;
        }
    }

    private String extractImageUrlFromReadContent(String htmlContent) {
        // 10 is the length of the searched text img src=\" so the link starts right after the
        // escaped quote; it ends at the next plain quote.
        int imageLinkStart = 10 + htmlContent.indexOf("img src=\\\"");
        String withoutPrependingText = htmlContent.substring(imageLinkStart);
        return withoutPrependingText.substring(0, withoutPrependingText.indexOf("\""));
    }
}
