/*
 * Builds a MediaFile from each MediaFile element and appends it to the context's media-file list,
 * which LinearHandler later moves into the Linear. All the work is done at the end tag: the
 * trimmed element text becomes the URI, and the attributes are mapped onto typed fields.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import java.util.Locale;

import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

/**
 * Handler for the MediaFile element of the vast document
 * 
 */
public class MediaFileHandler extends AbstractParsingHandler {

    private VastResponseContext context;

    public MediaFileHandler(VastResponseContext context) {
        super("MediaFile");
        this.context = context;
    }

    @Override
    public void endElement(ElementHandler parent, String content) throws Exception {
        MediaFile temp = new MediaFile();
        temp.setUri(content.trim());
        if (attributes != null) {
            temp.setId(attributes.getValue("id"));
            String temporaryValue = attributes.getValue("delivery");
            if (temporaryValue != null) {
                // The value is upper-cased with Locale.ROOT so the result does not depend on the
                // device locale (in a Turkish locale "i" would become a dotted capital).
                // Enum.valueOf then needs an exact constant name and throws
                // IllegalArgumentException when none matches.
                temp.setDelivery(MediaFile.Delivery.valueOf(temporaryValue.toUpperCase(Locale.ROOT)));
            }
            temp.setMimeType(attributes.getValue("type"));
            temporaryValue = attributes.getValue("bitrate");
            if (temporaryValue != null) {
                temp.setBitrate(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("width");
            if (temporaryValue != null) {
                temp.setWidth(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("height");
            if (temporaryValue != null) {
                temp.setHeight(Integer.parseInt(temporaryValue));
            }
            temporaryValue = attributes.getValue("scalable");
            if (temporaryValue != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; "1" or "yes"
                // give false rather than an error, unlike the integer attributes, which throw
                // NumberFormatException on bad text.
                temp.setScalable(Boolean.parseBoolean(temporaryValue));
            }
            temporaryValue = attributes.getValue("maintainAspectRatio");
            if (temporaryValue != null) {
                temp.setMaintainAspectRatio(Boolean.parseBoolean(temporaryValue));
            }
            temp.setApiFramework(attributes.getValue("apiFramework"));
        }
        context.getTemporaryMediaFiles().add(temp);
    }

    @Override
    public void startElement(ElementHandler parent) throws Exception {
    }
}
