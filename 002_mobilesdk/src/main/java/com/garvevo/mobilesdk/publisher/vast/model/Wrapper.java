/*
 * A wrapper ad model that adds the URI of the next VAST tag to all the fields inherited from
 * InLine.
 */
package com.garvevo.mobilesdk.publisher.vast.model;

public class Wrapper extends InLine {
    
    private String vastAdTagURI;
    
    public String getVastAdTagURI() {
        return vastAdTagURI;
    }

    public void setVastAdTagURI(String vastAdTagURI) {
        this.vastAdTagURI = vastAdTagURI;
    }

    @Override
    public String toString() {
        // Lists the inherited fields along with the URI.
        return "Wrapper [vastAdTagURI=" + vastAdTagURI + ", adSystem=" + adSystem + ", adTitle=" + adTitle + ", description=" + description + ", survey=" + survey
                        + ", errors=" + errors + ", impressions=" + impressions + ", creatives=" + creatives + ", garvevoExtension=" + garvevoExtension + "]";
    }
}
