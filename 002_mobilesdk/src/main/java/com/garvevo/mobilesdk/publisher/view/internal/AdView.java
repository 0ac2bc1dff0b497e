package com.garvevo.mobilesdk.publisher.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.publisher.model.AdAnimation;
import com.garvevo.mobilesdk.publisher.model.internal.Ad;
import com.garvevo.mobilesdk.publisher.model.internal.AdStatus;
import com.garvevo.mobilesdk.publisher.model.internal.AdType;

/**
 * AdView interface
 * 
 *
 */
public interface AdView {
    
    /**
     * Setter for {@link AdViewCallback}
     * 
     * @param adViewCallback
     */
    public abstract void setAdViewCallback(AdViewCallback adViewCallback);
    
    /**
     * Getter for {@link AdViewCallback}
     * 
     * @return
     */
    public abstract AdViewCallback getAdViewCallback();
    
    /**
     * Method for loading ad content
     * 
     * @param loadContentTimeout
     */
    public abstract void loadContent(int loadContentTimeout);
    
    /**
     * Getter for {@link AdAnimation}
     * 
     * @return
     */
    public abstract AdAnimation getAdAnimation();
    
    /**
     * Getter for the refresh interval
     * 
     * @return
     */
    public abstract Integer getRefreshInterval();
    
    /**
     * Getter for {@link AdStatus}
     * 
     * @return
     */
    public abstract AdStatus getAdStatus();
    
    /**
     * Getter for {@link AdType}
     * 
     * @return
     */
    public abstract AdType getAdType();
    
    /**
     * Getter for {@link Ad}
     * @return
     */
    public abstract Ad getAd();
    
    /**
     * Setter for visibility
     * 
     * @param visible
     * 
     */
    public abstract void setViewable(boolean visible);
    
    /**
     * Checker for visibility
     * 
     * @return
     */
    public abstract boolean isViewable();
    
    /**
     * Method called when ad-view is added to the parent view group (such as RelativeLayout)
     * 
     * @param parentViewGroup
     */
    public abstract void onAddedToParent(ViewGroup parentViewGroup);
    
    /**
     * Setter for enabling the ad clicks AFTER the view is added to the window (after {@link #onAddedToParent}.
     * 
     * @param enabledClickingOnSingleAdView
     */
    public abstract void setClickingEnabled(boolean enabledClickingOnSingleAdView);
    
    /**
     * Setter for enabling expanding (for MRAID), marking that the view has expand capabilities.
     * 
     * @param enabled
     */
    public abstract void setExpandingEnabled(boolean enabled);
    
    /**
     * Method for refreshing the {@link Ad} set as parameter
     * 
     * @param ad
     */
    public abstract void refresh(Ad ad);
    
    /**
     * Method called when the view is removed from the ad container.
     * 
     */
    public abstract void onRemovedFromAdContainer();
    
    /**
     * Determines whether current ad can stop.
     * 
     * @return true if the ad can be stopped
     */
    public abstract boolean canStop();
    
    /**
     * Called when the position of the ad container changes.
     * 
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public abstract void onContainerPositionChanged(final int left, final int top, final int right, final int bottom);
    
    /**
     * This must be called when loading ad-view is not needed anymore.
     */
    public abstract void dismiss();
}
