package com.garvevo.mobilesdk.publisher.view.closebutton;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.configuration.CloseButtonConfiguration;

/**
 * The CloseButtonFactory. It provides close buttons for various usages.
 */
public class CloseButtonFactory {
    private CloseButtonConfiguration closeButtonConfiguration;

    public CloseButtonFactory(CloseButtonConfiguration closeButtonConfiguration) {
        this.closeButtonConfiguration = closeButtonConfiguration;
    }

    /**
     * In MRAID 2.0 the close area is an invisible control.
     * @param context The android application context.
     * @return A button without a visible background, 50x50 dp in size, placed in the top right corner.
     */
    public Button getTopRightCloseAreaWithMargins(Context context) {
        // This ignores the configured provider and always returns an invisible MRAID area.
        return new MRAIDCloseArea(context);
    }

    public Button getTopRightCloseButtonWithMargins(Context context) {
        Button closeButton = closeButtonConfiguration.getCloseButtonProvider().getCloseButton(context);

        // If the provider's button already has layout params, copying them keeps its width and
        // height; otherwise the button wraps its content.
        RelativeLayout.LayoutParams topRightCornerLP = closeButton.getLayoutParams() != null
                ? new RelativeLayout.LayoutParams(closeButton.getLayoutParams())
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns the rule on.
        topRightCornerLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        topRightCornerLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        closeButton.setLayoutParams(topRightCornerLP);

        return closeButton;
    }

    /**
     * This builds the same top-right placement as getTopRightCloseButtonWithMargins.
     */
    public Button getTopRightCloseButton(Context context) {

        Button closeButton = closeButtonConfiguration.getCloseButtonProvider().getCloseButton(context);

        RelativeLayout.LayoutParams topRightCornerLP = closeButton.getLayoutParams() != null
                ? new RelativeLayout.LayoutParams(closeButton.getLayoutParams())
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        topRightCornerLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        topRightCornerLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        closeButton.setLayoutParams(topRightCornerLP);

        return closeButton;
    }
}
