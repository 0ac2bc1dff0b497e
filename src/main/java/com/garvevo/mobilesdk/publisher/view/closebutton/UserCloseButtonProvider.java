/*
 * Hands out a close button supplied by the app.
 */
package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashSet;

/**
 * The CloseButtonProvider. It provides a close button that can be used by the landing page of an interstitial or an MRAID view.
 */
public class UserCloseButtonProvider extends CloseButtonProvider {

    /**
     * Shared by every instance and never cleared, so a second provider built with a button whose
     * hash code is already stored throws IllegalArgumentException for the rest of the process.
     */
    private static HashSet<Integer> closeButtonHashcodes = new HashSet<Integer>();

    private Button userCloseButton;

    public UserCloseButtonProvider(Button closeButton) {
        if (closeButtonHashcodes.contains(closeButton.hashCode())) {
            throw new IllegalArgumentException("You can not use the same close button in multiple configurations.");
        }
        closeButtonHashcodes.add(closeButton.hashCode());
        this.userCloseButton = closeButton;
    }

    @Override
    public Button getCloseButton(Context activityContext) {
        // The same button instance is returned on every call. A view that still has a parent
        // cannot be added to another layout, so it is detached first.
        removeFromPreviousParent();
        return userCloseButton;
    }

    private void removeFromPreviousParent() {
        if (userCloseButton.getParent() != null) {
            ViewGroup parent = (ViewGroup) userCloseButton.getParent();
            parent.removeView(userCloseButton);
        }
    }
}
