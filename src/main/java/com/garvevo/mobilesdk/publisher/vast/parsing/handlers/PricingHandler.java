package com.garvevo.mobilesdk.publisher.vast.parsing.handlers;

import com.garvevo.mobilesdk.publisher.vast.model.Pricing;
import com.garvevo.mobilesdk.publisher.vast.parsing.AbstractParsingHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.ElementHandler;
import com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller.VastResponseContext;

import java.util.Locale;

/**
 * Implementation for Pricing element
 *
 */
public class PricingHandler extends AbstractParsingHandler {
    private static final String ATTR_CURRENCY = "currency";
    private static final String ATTR_MODEL = "model";

    private static final String XML_TAG_PRICING = "Pricing";

    private VastResponseContext context;
    /**
     * Carries the model and currency from startElement to endElement.
     */
    private Pricing pricing;

    /**
     * Create handler for Pricing element
     * @param context context holding temporary and final data of the document
     */
    public PricingHandler(VastResponseContext context) {
        super(XML_TAG_PRICING);

        this.context = context;
    }

    /**
     * Called when start of element is reached
     * @param parent parent handler
     * @throws Exception in case of something errorneous
     */
    @Override
    public void startElement(ElementHandler parent) throws Exception {
        pricing = new Pricing();

        if (attributes != null) {
            // Model
            String model = attributes.getValue(ATTR_MODEL);
            // Upper-casing uses Locale.ENGLISH so it does not depend on the device locale. An
            // unknown model is left unset rather than letting valueOf throw.
            if (model != null && canCreateEnumFromValue(Pricing.PricingModel.class, model.toUpperCase(Locale.ENGLISH))) {
                pricing.setModel(Pricing.PricingModel.valueOf(model.toUpperCase(Locale.ENGLISH)));
            }

            // Currency
            pricing.setCurrency(attributes.getValue(ATTR_CURRENCY));
        }
    }

    /**
     * Called when end of element is reached
     * @param parent parent handler
     * @param data data of this element
     * @throws Exception in case of something errorneous
     */
    @Override
    public void endElement(ElementHandler parent, String data) throws Exception {
        // The text must be a number after trimming, for example " 2.5 " gives 2.5. Empty or other
        // text throws NumberFormatException. A second Pricing replaces the first on the same
        // InLine or Wrapper.
        pricing.setValue(Float.parseFloat(data.trim()));
        context.getTemporaryInlineOrWrapper().setPricing(pricing);
    }
}
