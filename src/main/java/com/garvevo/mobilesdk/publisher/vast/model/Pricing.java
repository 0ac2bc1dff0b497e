package com.garvevo.mobilesdk.publisher.vast.model;

import java.io.Serializable;

/**
 * The Pricing element of an InLine or Wrapper: the price of the ad, its pricing model and currency.
 */
public class Pricing implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The pricing models VAST 3 names (upper case; the handler upper-cases the attribute).
     */
    public enum PricingModel {
        CPM, CPC, CPE, CPV
    }

    /**
     * Null when the model attribute is missing or names no known model.
     */
    private PricingModel model;
    private String currency;
    private float value;

    public PricingModel getModel() {
        return model;
    }

    public void setModel(PricingModel model) {
        this.model = model;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Pricing pricing = (Pricing) o;

        if (Float.compare(pricing.value, value) != 0)
            return false;
        if (model != pricing.model)
            return false;
        return currency != null ? currency.equals(pricing.currency) : pricing.currency == null;
    }

    @Override
    public int hashCode() {
        int result = model != null ? model.hashCode() : 0;
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + Float.floatToIntBits(value);
        return result;
    }
}
