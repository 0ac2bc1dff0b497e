/*
 * Holds the mutable state shared by the parsing handlers during one parse of a VAST response. A
 * handler's startElement usually creates an object and stores it here as the current one, and
 * handlers for nested elements set fields on it or append to the lists here. The enclosing
 * handler's endElement then moves those values into its object and resets the slot to null or to a
 * new empty list. The VastResponse created here is filled by VastHandler when the VAST element
 * closes.
 */
package com.garvevo.mobilesdk.publisher.vast.parsing.unmarshaller;

import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.model.AdSystem;
import com.garvevo.mobilesdk.publisher.vast.model.Impression;
import com.garvevo.mobilesdk.publisher.vast.model.InLine;
import com.garvevo.mobilesdk.publisher.vast.model.VastResponse;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Companion;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.CompanionAds;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Creative;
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

public class VastResponseContext implements ParsingContext {

  /**
   * Created once in the constructor and never replaced, since there is no setter; VastHandler
   * writes the version and ads into it.
   */
  private VastResponse vastResponse;

  /**
   * There is no setter, so the same list stays in place for the whole parse; VastHandler hands
   * this list to the response.
   */
  private List<Ad> temporaryAds = new ArrayList<Ad>();
  private Ad temporaryAd;
  private InLine temporaryInlineOrWrapper;
  private List<Impression> temporaryImpressions = new ArrayList<Impression>();
  /**
   * NonLinearAdsHandler appends each finished NonLinearAds here.
   */
  private List<Creative> temporaryCreatives = new ArrayList<Creative>();
  private Linear temporaryLinearCreative;
  /**
   * Non-null only between the start and end of a NonLinearAds element.
   */
  private NonLinearAds temporaryNonLinearAds;
  private CompanionAds temporaryCompanionAds;
  private AdSystem temporaryAdSystem;
  /**
   * Declared as ArrayList, so its getter and setter use ArrayList rather than List.
   * TrackingEventHandler appends here, and NonLinearAdsHandler hands the list over and then
   * installs a new one.
   */
  private ArrayList<TrackingEvent> temporaryTrackingEvents = new ArrayList<TrackingEvent>();
  /**
   * Replaced by VideoClicksHandler at each start and not cleared at the end, so it still points to
   * the last VideoClicks after that element closes.
   */
  private VideoClicks temporaryVideoClicks;
  /**
   * Both click lists are filled by VideoClickHandler and swapped for new lists by
   * VideoClicksHandler at its close.
   */
  private List<VideoClicks.VideoClick> temporaryClickTrackings = new ArrayList<VideoClicks.VideoClick>();
  private List<VideoClicks.VideoClick> temporaryCustomClicks = new ArrayList<VideoClicks.VideoClick>();

  private List<MediaFile> temporaryMediaFiles = new ArrayList<MediaFile>();

  /**
   * NonLinearHandler appends each finished NonLinear, and NonLinearAdsHandler attaches the list
   * and replaces it.
   */
  private List<NonLinear> temporaryNonLinears = new ArrayList<NonLinear>();

  private ArrayList<Companion> temporaryCompanions = new ArrayList<Companion>();
  /**
   * The current NonLinear, set at NonLinear start and reset to null at its end;
   * NonLinearContentHandler writes its click-through here.
   */
  private NonLinear temporaryNonLinear;
  private Companion temporaryCompanion;
  /**
   * NonLinearAdsHandler copies this creative's ad id, id and sequence, so it must be set before a
   * NonLinearAds element closes.
   */
  private Creative temporaryCreative;

  // generic resource
  private Resource temporaryResource;

  /**
   * Collected while a NonLinear is open and cleared to null by NonLinearHandler once it has been
   * moved into that NonLinear.
   */
  private String temporaryAdParameters;

  /**
   * Only the response is built here. Every list field is already initialised at its declaration,
   * while the single-object slots start as null.
   */
  public VastResponseContext() {
    this.vastResponse = new VastResponse();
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

  /**
   * Swaps the list reference without copying; the list given becomes the one later handlers append
   * to.
   */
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

  public void setTemporaryClickTrackings(List<VideoClicks.VideoClick> temporaryVideoClick) {
    this.temporaryClickTrackings = temporaryVideoClick;
  }

  public List<VideoClicks.VideoClick> getTemporaryCustomClicks() {
    return temporaryCustomClicks;
  }

  public void setTemporaryCustomClicks(List<VideoClicks.VideoClick> temporaryCustomClicks) {
    this.temporaryCustomClicks = temporaryCustomClicks;
  }

  public ArrayList<TrackingEvent> getTemporaryTrackingEvents() {
    return temporaryTrackingEvents;
  }

  public void setTemporaryTrackingEvents(ArrayList<TrackingEvent> temporaryTrackingEvents) {
    this.temporaryTrackingEvents = temporaryTrackingEvents;
  }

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

  public VastResponse getVastResponse() {
    return vastResponse;
  }

  /**
   * Returns the live list, so appending through it changes what VastHandler hands to the response.
   */
  public List<Ad> getTemporaryAds() {
    return this.temporaryAds;
  }

  public Ad getTemporaryAd() {
    return temporaryAd;
  }

  public void setTemporaryAd(Ad ad) {
    this.temporaryAd = ad;
  }

  public InLine getTemporaryInlineOrWrapper() {
    return temporaryInlineOrWrapper;
  }

  public void setTemporaryInlineOrWrapper(InLine inLine) {
    this.temporaryInlineOrWrapper = inLine;
  }

  public Resource getTemporaryResource() {
    return temporaryResource;
  }

  /**
   * StaticResourceHandler sets a StaticResource here, and NonLinearHandler reads it and resets it
   * to null at the NonLinear close.
   */
  public void setTemporaryResource(Resource temporaryResource) {
    this.temporaryResource = temporaryResource;
  }

  public void setTemporaryAdParameters(String adParametersAsString) {
    this.temporaryAdParameters = adParametersAsString;
  }

  public String getTemporaryAdParameters() {
    return this.temporaryAdParameters;
  }
}
