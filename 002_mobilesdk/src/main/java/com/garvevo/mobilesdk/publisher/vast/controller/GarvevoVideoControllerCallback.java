/*
 * Declares the operations a controller calls on the hosting player: moving between ad and content
 * playback, starting, pausing and stopping each, registering listeners for both players, opening
 * click URLs, driving fullscreen, progress and skip controls, and reporting ad start, stop and
 * progress.
 */
package com.garvevo.mobilesdk.publisher.vast.controller;

import com.garvevo.mobilesdk.publisher.vast.AdType;
import com.garvevo.mobilesdk.publisher.vast.CompanionView;
import com.garvevo.mobilesdk.publisher.vast.model.Ad;
import com.garvevo.mobilesdk.publisher.vast.player.AdPlayer;
import com.garvevo.mobilesdk.publisher.vast.player.VideoPlayerListener;

import java.util.List;
import java.util.Map;

/**
 * An interface used by {@link GarvevoVideoController} to communicate about its status and ask for
 * proper actions in the player.
 */
public interface GarvevoVideoControllerCallback {

    void registerAdVideoListener(AdPlayer.AdPlayerListener adPlayerListener);

    void switchToAd(Ad midrollAd);

    void switchToContent(boolean pauseContent);

    void registerContentVideoListener(VideoPlayerListener contentPlayerListener);

    void playContent();

    void pauseContent();

    void stopContent();

    void stopAd();

    void playAd();

    /**
     * The interval is a plain int next to the on/off flag; this interface fixes no unit or range
     * for it.
     */
    void setMidrollConfigs(boolean listenForMidroll, int midrollInterval);

    void launchBrowser(String clickUrl);

    void onPrepared();

    void onCompletion();

    void onError();

    void showProgress();

    void hideProgress();

    void triggerFullscreen(boolean showProgress);

    /**
     * Non-linear ads arrive grouped under Long keys, and one key can carry several ads in its
     * list.
     */
    void setNonLinearAds(Map<Long, List<Ad>> nonLinearAds);

    void onAdFullscreenStateChanged(boolean fullscreen);

    void showSkipControl(boolean b);

    /**
     * Companion views are keyed by ad type, so at most one view per type is delivered.
     */
    void onAdStarted(AdType adType, Map<AdType, CompanionView> companionViews);

    void onAdStopped(AdType linear);

    void pauseAd();

    void setNextAd(Ad nextAd);

    void onAdProgressChanged(AdType adType, int currentPosition, int duration);
}
