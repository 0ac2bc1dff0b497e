/*
 * Static helpers that build the loading indicator for VideoPlayer.setLoadingView: either a default
 * progress spinner or a caller's view, both given wrap-content layout params centred in a
 * RelativeLayout parent.
 */
package com.garvevo.mobilesdk.publisher.vast.player;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class VideoPlayerProgressView {

    /**
     * The private constructor leaves only the static methods.
     */
    private VideoPlayerProgressView() {}

    public static View getDefaultLoadingView(Context context) {
        ProgressBar loadingView = new ProgressBar(context);
        // The minimum size is 50 by 50 pixels.
        loadingView.setMinimumWidth(50);
        loadingView.setMinimumHeight(50);
        loadingView.setLayoutParams(getDefaultLayoutParams());

        return loadingView;
    }

    /**
     * A null view is returned unchanged.
     */
    public static View getCustomLoadingView(View loadingView) {
        if (loadingView != null) {
            loadingView.setLayoutParams(getDefaultLayoutParams());
        }

        return loadingView;
    }

    private static RelativeLayout.LayoutParams getDefaultLayoutParams() {
        // aligning it in the middle of the parent (where we add it)
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        return lp;
    }
}
