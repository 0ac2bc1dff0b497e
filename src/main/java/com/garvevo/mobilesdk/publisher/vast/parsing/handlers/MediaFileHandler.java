/*
 * Turns each MediaFile element into a MediaFile object and appends it to the context's temporary
 * media-file list, which LinearHandler.endElement later attaches to the enclosing Linear before
 * swapping in a fresh list. All the work happens in endElement, once the element's text (the file
 * URI) is known, while startElement does nothing. Attributes are copied by type: strings as given,
 * enums and integers only when they pass a check, and booleans whenever they are present.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.utils.NumberCheck;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.Locale;

/**
 * Implementation for MediaFile element
 */
public class MediaFileHandler extends AbstractParsingHandler {
    private static final String ATTR_CODEC = "codec";
    private static final String ATTR_MAX_BITRATE = "maxBitrate";
    private static final String ATTR_MIN_BITRATE = "minBitrate";
    private static final String ATTR_API_FRAMEWORK = "apiFramework";
    private static final String ATTR_MAINTAIN_ASPECT_RATIO = "maintainAspectRatio";
    private static final String ATTR_SCALABLE = "scalable";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_BITRATE = "bitrate";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_DELIVERY = "delivery";
    private static final String ATTR_ID = "id";

    private VastResponseContext context;

    /**
     * Create handler for MediaFile elements
     *
     * @param context context holding temporary and final data of the document
     */
    public MediaFileHandler(VastResponseContext context) {
        super("MediaFile");

        this.context = context;
    }

    /**
     * Called when end of element is reached
     *
     * @param parent parent handler
     * @param value  data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String value) throws Exception {
        // The object is built at the end tag because the URI is the element's text content, which
        // is stored trimmed, e.g. "  a.mp4\n" becomes "a.mp4".
        MediaFile mediaFile = new MediaFile();
        mediaFile.setUri(value.trim());
        // Both uri and originalUrl start with the same trimmed text.
        mediaFile.setOriginalUrl(mediaFile.getUri());

        if (attributes != null) {
            // ID
            mediaFile.setId(attributes.getValue(ATTR_ID));

            // Delivery type
            String deliveryStr = attributes.getValue(ATTR_DELIVERY);
            // The value is upper-cased with Locale.ENGLISH so the case mapping does not depend on
            // the device locale, e.g. "streaming" is looked up as "STREAMING". Checking
            // canCreateEnumFromValue first keeps valueOf from throwing IllegalArgumentException on
            // an unknown name, which instead leaves delivery unset.
            if (deliveryStr != null && canCreateEnumFromValue(MediaFile.Delivery.class, deliveryStr.toUpperCase(Locale.ENGLISH))) {
                mediaFile.setDelivery(MediaFile.Delivery.valueOf(deliveryStr.toUpperCase(Locale.ENGLISH)));
            }

            // File type
            mediaFile.setMimeType(attributes.getValue(ATTR_TYPE));

            // Bitrate
            String bitrateStr = attributes.getValue(ATTR_BITRATE);
            // Integer attributes are parsed only when NumberCheck.isInteger accepts the string, so
            // a value such as "high" is skipped and the field keeps its default. Width, height,
            // minBitrate and maxBitrate follow the same pattern.
            if (NumberCheck.isInteger(bitrateStr)) {
                mediaFile.setBitrate(Integer.parseInt(bitrateStr));
            }

            // Width
            String widthStr = attributes.getValue(ATTR_WIDTH);
            if (NumberCheck.isInteger(widthStr)) {
                mediaFile.setWidth(Integer.parseInt(widthStr));
            }

            // Height
            String heightStr = attributes.getValue(ATTR_HEIGHT);
            if (NumberCheck.isInteger(heightStr)) {
                mediaFile.setHeight(Integer.parseInt(heightStr));
            }

            // Scalable
            String scalableStr = attributes.getValue(ATTR_SCALABLE);
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a present
            // value such as "1" or "yes" sets false, while an absent attribute leaves the default.
            if ((scalableStr != null)) {
                mediaFile.setScalable(Boolean.parseBoolean(scalableStr));
            }

            // Maintain Aspect ratio
            String maintainAspectRatioStr = attributes.getValue(ATTR_MAINTAIN_ASPECT_RATIO);
            if (maintainAspectRatioStr != null) {
                mediaFile.setMaintainAspectRatio(Boolean.parseBoolean(maintainAspectRatioStr));
            }

            // API Framework
            mediaFile.setApiFramework(attributes.getValue(ATTR_API_FRAMEWORK));

            // Min Bitrate
            String minBitrateStr = attributes.getValue(ATTR_MIN_BITRATE);
            if (NumberCheck.isInteger(minBitrateStr)) {
                mediaFile.setMinBitrate(Integer.parseInt(minBitrateStr));
            }

            // Max Bitrate
            String maxBitrateStr = attributes.getValue(ATTR_MAX_BITRATE);
            if (NumberCheck.isInteger(maxBitrateStr)) {
                mediaFile.setMaxBitrate(Integer.parseInt(maxBitrateStr));
            }

            // Codec
            mediaFile.setCodec(attributes.getValue(ATTR_CODEC));
        }

        // One entry is appended per end tag, so sibling MediaFile elements accumulate in the
        // shared list in document order.
        context.getTemporaryMediaFiles().add(mediaFile);
    }

    /**
     * Called when beginning of tag is reached
     *
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {

    }
}
