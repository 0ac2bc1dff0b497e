/*
 * Holds the mutable state that all VAST element handlers of one parse share: the VastResponse
 * being built, plus temporary slots and lists for elements that are still open. Child handlers add
 * to a list or fill a slot; the handler of the enclosing element reads them when it ends, attaches
 * them to its own object, and installs a fresh list or object so the next sibling starts empty.
 * VideoClicksHandler does this with the click lists. One context is created per unmarshall call,
 * and its lists start empty and non-null, while single-object slots stay null until a handler sets
 * them.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdSystem;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.AdParameters;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.MediaFile;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinear;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.NonLinearAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.TrackingEvent;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.VideoClicks;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.resources.Resource;
import com.garvevo.mobilesdk.publisher.vast.parsing.ParsingContext;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the parsing context for VAST XML resources
 * 
 * This context and the VAST XML parsing handlers allow any complex, rather nested
 * XML to be parsed with a SAX listener with minimum effort. It works like this:
 * When handling a XML Element it's attributes and text are saved somewhere (here),
 * and when the Element ends, then we create a POJO and organize the data by putting 
 * it in the parents which will be in this context.
 * 
 */
public class VastResponseContext implements ParsingContext {
	/**
	 * Created once in the constructor and never replaced, since there is no setter; it is the
	 * object the unmarshaller returns.
	 */
	private VastResponse vastResponse;

	//Native Ads
	private List<Ad> temporaryAds = new ArrayList<Ad>();
	/**
	 * The ad currently being built. The list of all ads above it has no setter and so stays the
	 * same list object for the whole parse.
	 */
	private Ad temporaryAd;
	private InLine temporaryInlineOrWrapper;
	private List<Impression> temporaryImpressions = new ArrayList<Impression>();

	/**
	 * The getter returns this live list, so anything added through it is seen by whoever later
	 * reads or replaces it.
	 */
	private List<Creative> temporaryCreatives = new ArrayList<Creative>();

	// Linear Ads
	private Linear temporaryLinearCreative;
	private NonLinearAds temporaryNonLinearAds;
	private CompanionAds temporaryCompanionAds;
	private AdSystem temporaryAdSystem;
	// Tracking Events
	private ArrayList<TrackingEvent> temporaryTrackingEvents = new ArrayList<TrackingEvent>();
	// Video Clicks
	private VideoClicks temporaryVideoClicks;
	/**
	 * Filled by VideoClickHandler and moved into temporaryVideoClicks by VideoClicksHandler, which
	 * then installs a new list.
	 */
	private List<VideoClicks.VideoClick> temporaryClickTrackings = new ArrayList<VideoClicks.VideoClick>();
	/**
	 * Same life cycle as the click trackings list, but for CustomClick elements.
	 */
	private List<VideoClicks.VideoClick> temporaryCustomClicks = new ArrayList<VideoClicks.VideoClick>();
	//Media Files
	private List<MediaFile> temporaryMediaFiles = new ArrayList<MediaFile>();

	/**
	 * Non linears ad type temporal variables
	 */
	private List<NonLinear> temporaryNonLinears = new ArrayList<NonLinear>();
	private ArrayList<Companion> temporaryCompanions = new ArrayList<Companion>();
	private NonLinear temporaryNonLinear;
	private Companion temporaryCompanion;

	// Universal Ad Package
	private Creative temporaryCreative;
	/**
	 * Changed only by appending through addTemporaryResource and by replacement through
	 * resetTemporaryResources; there is no setter.
	 */
	private ArrayList<Resource> temporaryResources = new ArrayList<Resource>();
	private AdParameters temporaryAdParameters;
	
	private Icon temporaryIcon;

	/**
	 * Only the response is built here, and every other field keeps its initializer.
	 */
	public VastResponseContext() {
		vastResponse = new VastResponse();
	}

	public Creative getTemporaryCreative() {
		return temporaryCreative;
	}

	public void setTemporaryCreative(Creative temporaryCreative) {
		this.temporaryCreative = temporaryCreative;
	}

	public NonLinear getTemporaryNonLinear() {
		return temporaryNonLinear;
	}

	public void setTemporaryNonLinear(NonLinear temporaryNonLinear) {
		this.temporaryNonLinear = temporaryNonLinear;
	}

	public Companion getTemporaryCompanion() {
		return temporaryCompanion;
	}

	public void setTemporaryCompanion(Companion temporaryCompanion) {
		this.temporaryCompanion = temporaryCompanion;
	}

	public List<NonLinear> getTemporaryNonLinears() {
		return temporaryNonLinears;
	}

	public void setTemporaryNonLinears(List<NonLinear> temporaryNonLinears) {
		this.temporaryNonLinears = temporaryNonLinears;
	}

	public ArrayList<Companion> getTemporaryCompanions() {
		return temporaryCompanions;
	}

	public void setTemporaryCompanions(ArrayList<Companion> temporaryCompanions) {
		this.temporaryCompanions = temporaryCompanions;
	}

	public List<VideoClicks.VideoClick> getTemporaryClickTrackings() {
		return temporaryClickTrackings;
	}

	/**
	 * Replacing the list leaves the previous one untouched, which is how VideoClicksHandler hands
	 * a finished list over.
	 */
	public void setTemporaryClickTrackings(List<VideoClicks.VideoClick> temporaryClickTrackings) {
		this.temporaryClickTrackings = temporaryClickTrackings;
	}

	public List<VideoClicks.VideoClick> getTemporaryCustomClicks() {
		return temporaryCustomClicks;
	}

	public void setTemporaryCustomClicks(List<VideoClicks.VideoClick> temporaryCustomClicks) {
		this.temporaryCustomClicks = temporaryCustomClicks;
	}

	/**
	 * Returned by reference; TrackingEventHandler appends to it directly.
	 */
	public ArrayList<TrackingEvent> getTemporaryTrackingEvents() {
		return temporaryTrackingEvents;
	}

	public void setTemporaryTrackingEvents(ArrayList<TrackingEvent> temporaryTrackingEvents) {
		this.temporaryTrackingEvents = temporaryTrackingEvents;
	}

	/**
	 * Null until VideoClicksHandler.startElement sets it, and it must be set before
	 * VideoClickHandler handles a ClickThrough.
	 */
	public VideoClicks getTemporaryVideoClicks() {
		return temporaryVideoClicks;
	}

	public void setTemporaryVideoClicks(VideoClicks temporaryVideoClicks) {
		this.temporaryVideoClicks = temporaryVideoClicks;
	}

	public List<MediaFile> getTemporaryMediaFiles() {
		return temporaryMediaFiles;
	}

	public void setTemporaryMediaFiles(List<MediaFile> temporaryMediaFiles) {
		this.temporaryMediaFiles = temporaryMediaFiles;
	}

	public Linear getTemporaryLinearCreative() {
		return temporaryLinearCreative;
	}

	public void setTemporaryLinearCreative(Linear temporaryLinearCreative) {
		this.temporaryLinearCreative = temporaryLinearCreative;
	}

	public NonLinearAds getTemporaryNonLinearAds() {
		return temporaryNonLinearAds;
	}

	public void setTemporaryNonLinearAds(NonLinearAds temporaryNonLinearAds) {
		this.temporaryNonLinearAds = temporaryNonLinearAds;
	}

	public CompanionAds getTemporaryCompanionAds() {
		return temporaryCompanionAds;
	}

	public void setTemporaryCompanionAds(CompanionAds temporaryCompanionAds) {
		this.temporaryCompanionAds = temporaryCompanionAds;
	}

	public AdSystem getTemporaryAdSystem() {
		return temporaryAdSystem;
	}

	public void setTemporaryAdSystem(AdSystem temporaryAdSystem) {
		this.temporaryAdSystem = temporaryAdSystem;
	}

	public List<Impression> getTemporaryImpressions() {
		return temporaryImpressions;
	}

	public void setTemporaryImpressions(List<Impression> temporaryImpressions) {
		this.temporaryImpressions = temporaryImpressions;
	}

	public List<Creative> getTemporaryCreatives() {
		return temporaryCreatives;
	}

	public void setTemporaryCreatives(List<Creative> tempoCreatives) {
		this.temporaryCreatives = tempoCreatives;
	}

	/**
	 * The same instance for the whole parse; VastHandler sets its version and ads when the VAST
	 * element ends.
	 */
	public VastResponse getVastResponse() {
		return this.vastResponse;
	}

	/**
	 * With no setter, this list object is the one VastHandler attaches to the response at the end.
	 */
	public List<Ad> getTemporaryAds() {
		return temporaryAds;
	}

	public Ad getTemporaryAd() {
		return temporaryAd;
	}

	public void setTemporaryAd(Ad temporaryAd) {
		this.temporaryAd = temporaryAd;
	}

	public InLine getTemporaryInlineOrWrapper() {
		return temporaryInlineOrWrapper;
	}

	public void setTemporaryInlineOrWrapper(InLine temporaryInlineOrWrapper) {
		this.temporaryInlineOrWrapper = temporaryInlineOrWrapper;
	}

	public ArrayList<Resource> getTemporaryResources() {
		return temporaryResources;
	}

	public void addTemporaryResource(Resource temporaryResource) {
		this.temporaryResources.add(temporaryResource);
	}

	/**
	 * CleansUp the temporaryResources. Removes unnecessary Resource creative
	 * data.
	 */
	public void resetTemporaryResources() {
		// A new list replaces the old one rather than clearing it, so a list already handed out
		// through getTemporaryResources keeps its contents.
		this.temporaryResources = new ArrayList<Resource>();
	}

	public void setTemporaryAdParameters(AdParameters temporaryAdParameters) {
		this.temporaryAdParameters = temporaryAdParameters;
	}

	public AdParameters getTemporaryAdParameters() {
		return this.temporaryAdParameters;
	}

	public Icon getTemporaryIcon() {
		return temporaryIcon;
	}

	public void setTemporaryIcon(Icon temporaryIcon) {
		this.temporaryIcon = temporaryIcon;
	}
}
