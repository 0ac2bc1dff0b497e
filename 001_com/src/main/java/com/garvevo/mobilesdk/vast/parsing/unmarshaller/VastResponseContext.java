/*
 * Holds the mutable state of one parse: the VastResponse being built, the current model objects,
 * and the lists the element handlers append to. A handler for an enclosing element sets a current
 * object or collects a list, and handlers for inner elements fill that object or append to the
 * list in between. Getters return the stored references themselves, so adding to a returned list
 * changes the context. VastResponseUnmarshaller creates one context per call and passes it to all
 * of its handlers.
 */
package com.garvevo.mobilesdk.vast.parsing.unmarshaller;

import com.garvevo.mobilesdk.vast.model.Ad;
import com.garvevo.mobilesdk.vast.model.AdSystem;
import com.garvevo.mobilesdk.vast.model.Impression;
import com.garvevo.mobilesdk.vast.model.InLine;
import com.garvevo.mobilesdk.vast.model.VastResponse;
import com.garvevo.mobilesdk.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.vast.parsing.ParsingContext;

import java.util.ArrayList;
import java.util.List;

public class VastResponseContext implements ParsingContext {

    /**
     * Created once in the constructor and not replaced by any method here, so this is the object
     * returned after parsing. VastHandler sets its version and ads.
     */
    private VastResponse vastResponse;

    /**
     * These single current objects start null. Each getter returns null until its setter is
     * called, so a handler that reads one must run after the handler that sets it.
     */
    private AdSystem temporaryAdSystem;
    private InLine temporaryInlineOrWrapper;
    private Ad temporaryAd;
    private NonLinearAds temporaryNonLinearAds;
    private NonLinear temporaryNonLinear;
    private Linear temporaryLinearCreative;
    private VideoClicks temporaryVideoClicks;

    /**
     * These two lists are created at declaration and the others in the constructor. Either way,
     * every list starts empty rather than null.
     */
    private List<Ad> temporaryAds = new ArrayList<Ad>();
    private List<Impression> temporaryImpressions = new ArrayList<Impression>();
    private List<Creative> temporaryCreatives;
    /**
     * Buffers that VideoClickHandler fills; VideoClicksHandler swaps them for new lists at each
     * VideoClicks end.
     */
    private List<VideoClicks.VideoClick> temporaryClickTrackings;
    private List<VideoClicks.VideoClick> temporaryCustomClicks;
    private List<MediaFile> temporaryMediaFiles;
    private List<TrackingEvent> temporaryTrackingEvents;
    /**
     * NonLinearHandler appends the current NonLinear here each time a NonLinear element ends.
     */
    private List<NonLinear> temporaryNonLinears;
    /**
     * A single current object like those above, so it also starts null.
     */
    private Creative temporaryCreative;

    public VastResponseContext() {
        temporaryCreatives = new ArrayList<Creative>();
        temporaryTrackingEvents = new ArrayList<TrackingEvent>();
        temporaryClickTrackings = new ArrayList<VideoClicks.VideoClick>();
        temporaryCustomClicks = new ArrayList<VideoClicks.VideoClick>();
        temporaryMediaFiles = new ArrayList<MediaFile>();
        temporaryNonLinears = new ArrayList<NonLinear>();
        // The response exists before parsing begins, so getVastResponse never returns null even if
        // no VAST element is seen.
        vastResponse = new VastResponse();
    }

    public Ad getTemporaryAd() {
        return temporaryAd;
    }

    public AdSystem getTemporaryAdSystem() {
        return temporaryAdSystem;
    }

    /**
     * VastHandler hands this same list to the response, so Ads added later through this getter go
     * into the same list object.
     */
    public List<Ad> getTemporaryAds() {
        return temporaryAds;
    }

    public List<VideoClicks.VideoClick> getTemporaryClickTrackings() {
        return temporaryClickTrackings;
    }

    public Creative getTemporaryCreative() {
        return temporaryCreative;
    }

    public List<Creative> getTemporaryCreatives() {
        return temporaryCreatives;
    }

    public List<VideoClicks.VideoClick> getTemporaryCustomClicks() {
        return temporaryCustomClicks;
    }

    public List<Impression> getTemporaryImpressions() {
        return temporaryImpressions;
    }

    public InLine getTemporaryInlineOrWrapper() {
        return temporaryInlineOrWrapper;
    }

    public Linear getTemporaryLinearCreative() {
        return temporaryLinearCreative;
    }

    public List<MediaFile> getTemporaryMediaFiles() {
        return temporaryMediaFiles;
    }

    /**
     * NonLinearContentHandler writes into this object, which is null until
     * NonLinearHandler.startElement sets it.
     */
    public NonLinear getTemporaryNonLinear() {
        return temporaryNonLinear;
    }

    public NonLinearAds getTemporaryNonLinearAds() {
        return temporaryNonLinearAds;
    }

    public List<NonLinear> getTemporaryNonLinears() {
        return temporaryNonLinears;
    }

    public List<TrackingEvent> getTemporaryTrackingEvents() {
        return temporaryTrackingEvents;
    }

    /**
     * VideoClickHandler adds click-throughs to this object directly, so it must be set before any
     * ClickThrough ends.
     */
    public VideoClicks getTemporaryVideoClicks() {
        return temporaryVideoClicks;
    }

    public VastResponse getVastResponse() {
        return vastResponse;
    }

    public void setTemporaryAd(Ad temporaryAd) {
        this.temporaryAd = temporaryAd;
    }

    public void setTemporaryAdSystem(AdSystem temporaryAdSystem) {
        this.temporaryAdSystem = temporaryAdSystem;
    }

    /**
     * Setters store the given reference without copying it, so the context and the caller then
     * share the same list.
     */
    public void setTemporaryClickTrackings(List<VideoClicks.VideoClick> temporaryClickTrackings) {
        this.temporaryClickTrackings = temporaryClickTrackings;
    }

    public void setTemporaryCreative(Creative temporaryCreative) {
        this.temporaryCreative = temporaryCreative;
    }

    public void setTemporaryCreatives(List<Creative> temporaryCreatives) {
        this.temporaryCreatives = temporaryCreatives;
    }

    public void setTemporaryCustomClicks(List<VideoClicks.VideoClick> temporaryCustomClicks) {
        this.temporaryCustomClicks = temporaryCustomClicks;
    }

    public void setTemporaryImpressions(List<Impression> temporaryImpressions) {
        this.temporaryImpressions = temporaryImpressions;
    }

    public void setTemporaryInlineOrWrapper(InLine temporaryInlineOrWrapper) {
        this.temporaryInlineOrWrapper = temporaryInlineOrWrapper;
    }

    public void setTemporaryLinearCreative(Linear temporaryLinearCreative) {
        this.temporaryLinearCreative = temporaryLinearCreative;
    }

    public void setTemporaryMediaFiles(List<MediaFile> temporaryMediaFiles) {
        this.temporaryMediaFiles = temporaryMediaFiles;
    }

    public void setTemporaryNonLinear(NonLinear temporaryNonLinear) {
        this.temporaryNonLinear = temporaryNonLinear;
    }

    public void setTemporaryNonLinearAds(NonLinearAds temporaryNonLinearAds) {
        this.temporaryNonLinearAds = temporaryNonLinearAds;
    }

    public void setTemporaryNonLinears(List<NonLinear> temporaryNonLinears) {
        this.temporaryNonLinears = temporaryNonLinears;
    }

    public void setTemporaryTrackingEvents(List<TrackingEvent> temporaryTrackingEvents) {
        this.temporaryTrackingEvents = temporaryTrackingEvents;
    }

    public void setTemporaryVideoClicks(VideoClicks temporaryVideoClicks) {
        this.temporaryVideoClicks = temporaryVideoClicks;
    }

}
