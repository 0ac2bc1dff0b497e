/*
 * Shows an ad's expanded state as a full-screen overlay on top of the activity's content frame.
 * The overlay holds a new WebView that loads the expand URL, with a close region stacked above it.
 * expand() builds and attaches the overlay, tells the ad's script the state is expanded with the
 * content frame's pixel size, and updates the rich media view. closeExpand(), run from the close
 * button, detaches the overlay and destroys its WebView. It then reports the default state with
 * the rich media view's own size. Both methods share overlayWebView and expandedAdContainer, which
 * only expand() fills.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.bridge.JSBridgeInjectionBuilder;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitFactory;
import com.garvevo.mobilesdk.publisher.bridge.sizeunit.SizeUnitType;
import com.garvevo.mobilesdk.publisher.model.internal.ExpandProperties;
import com.garvevo.mobilesdk.publisher.view.closebutton.CloseButtonFactory;

/**
 * Class wrapping WebView with a Button that closes it. Instances of this
 * class are used only internally.
 */
public class ExpandedWebView implements Expandable {

    /**
     * The ad view whose script and state are updated on expand and close; the overlay is attached
     * to its root view's content frame.
     */
    private RichMediaView richMediaView;
    /**
     * Separate WebView shown in the overlay; set to null once destroyed, so a repeated close skips
     * destroy().
     */
    private WebView overlayWebView;

    /**
     * Full-size container added to the content frame; removing it takes down both the WebView and
     * the close region.
     */
    private ExpandedFrameLayout expandedAdContainer;

    /**
     * Private, so instances come only from expand(), which fills the fields that closeExpand()
     * relies on.
     */
    private ExpandedWebView(RichMediaView richMediaView) {
        this.richMediaView = richMediaView;
    }

    /**
     * Expands RichMediaView within WebView with a Close button.
     *
     * @param url               Expand URL.
     * @param richMediaView The view to be expanded.
     * @param expandProps       Expand properties.
     * @return Instance of an ExpandedWebView.
     */
    public static ExpandedWebView expand(String url, RichMediaView richMediaView, ExpandProperties expandProps) {
        final ExpandedWebView expandedWebView = new ExpandedWebView(richMediaView);

        expandedWebView.overlayWebView = new WebView(richMediaView.getContext());
        expandedWebView.overlayWebView.getSettings().setJavaScriptEnabled(true);
        expandedWebView.overlayWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Caching is turned off both ways: no HTTP cache is used, and the app cache is disabled
        // with a maximum size of zero.
        expandedWebView.overlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        expandedWebView.overlayWebView.getSettings().setAppCacheEnabled(false);
        expandedWebView.overlayWebView.getSettings().setAppCacheMaxSize(0L);
        
        expandedWebView.overlayWebView.setScrollContainer(true);
        // Returning false lets the overlay WebView load every navigation itself instead of handing
        // links to another app.
        expandedWebView.overlayWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            };
        });
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip it;
        // on newer ones media may autoplay.
        if (Build.VERSION.SDK_INT >= 17) {
            expandedWebView.overlayWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        
        // The window's content frame; the cast requires it to be a FrameLayout.
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams expandedLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        expandedWebView.expandedAdContainer = new ExpandedFrameLayout(richMediaView.getContext());
        contentView.addView(expandedWebView.expandedAdContainer, expandedLayoutParams);

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The WebView is added first and the close region second, so the close region draws on top
        // and stays clickable.
        expandedWebView.expandedAdContainer.addView(expandedWebView.overlayWebView, webViewParams);
        expandedWebView.expandedAdContainer.addView(expandedWebView.createCloseRegion(richMediaView.getContext(), expandProps));
        expandedWebView.overlayWebView.loadUrl(url);

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = richMediaView.getJsBridgeInjectionBuilderFactory()
                .createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        // The size reported is the content frame's current width and height, the area the
        // MATCH_PARENT container fills.
        String jsInjection = jsBridgeInjectionBuilder
                .appendState(ViewState.EXPANDED)
                .appendSize(sizeUnitFactory.getNewSizeUnit(contentView.getWidth(), SizeUnitType.PIXEL),
                        sizeUnitFactory.getNewSizeUnit(contentView.getHeight(), SizeUnitType.PIXEL))
                .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(jsInjection);

        // Expanded bounds start at the content frame's origin (0, 0) and span its full size.
        richMediaView.setExpandedDimensions(0, 0, contentView.getWidth(),
                contentView.getHeight());
        richMediaView.adViewDidExpand();
        richMediaView.setViewState(ViewState.EXPANDED);

        return expandedWebView;
    }

    /**
     * Returns invisible region with visible close button.
     *
     * @param context Context used to create a view instances
     * @param expandProps Expand properties
     * @return Returns invisible region with visible close button.
     */
    private View createCloseRegion(Context context, ExpandProperties expandProps) {
        RelativeLayout closeBtnLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        closeBtnLayout.setLayoutParams(closeBtnLayoutParams);

        // Adding close button
        CloseButtonFactory closeButtonFactory = new CloseButtonFactory(richMediaView.getAdConfiguration().getCloseButtonConfiguration());
        Button closeBtn;
        // A custom close gets the close-area variant from the factory, otherwise the regular close
        // button; both sit at the top right with margins.
        if (expandProps.useCustomClose()) {
            closeBtn = closeButtonFactory.getTopRightCloseAreaWithMargins(context);
        } else {
            closeBtn = closeButtonFactory.getTopRightCloseButtonWithMargins(context);
        }
        // A click on either variant runs the same close path as an external closeExpand() call.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeExpand();
            }
        });
        closeBtnLayout.addView(closeBtn);

        return closeBtnLayout;
    }

    /**
     * Closes the expanded view and returns the layout params of the rich media
     * view, which are used to calculate layout for DefaultView.
     *
     * @return instance of a Layout params.
     */
    @Override
    public android.view.ViewGroup.LayoutParams closeExpand() {
        // The content frame is looked up again from the rich media view rather than kept from
        // expand().
        FrameLayout contentView = (FrameLayout) richMediaView.getRootView().findViewById(android.R.id.content);

        // If removal throws, the container is hidden instead; the finally block destroys the
        // WebView in either case.
        try {
            contentView.removeView(expandedAdContainer);
        } catch (Exception e) {
            expandedAdContainer.setVisibility(View.GONE);
        } finally {
        	if (overlayWebView != null) { 
                overlayWebView.destroy();
            }
        	overlayWebView = null;
        }

        // The view state is set to default before the script is told, matching the order in the
        // injected string.
        richMediaView.setViewState(ViewState.DEFAULT);

        JSBridgeInjectionBuilder jsBridgeInjectionBuilder = richMediaView.getJsBridgeInjectionBuilderFactory()
                .createJsBridgeInjectionBuilder();
        SizeUnitFactory sizeUnitFactory = SizeUnitFactory.getInstance();
        // Here the size comes from the rich media view itself, not the content frame used in
        // expand().
        String jsInjection = jsBridgeInjectionBuilder
                .appendState(ViewState.DEFAULT)
                .appendSize(sizeUnitFactory.getNewSizeUnit(richMediaView.getWidth(), SizeUnitType.PIXEL),
                        sizeUnitFactory.getNewSizeUnit(richMediaView.getHeight(),SizeUnitType.PIXEL))
                .buildInjectionString();
        richMediaView.injectJavaScriptIntoWebView(jsInjection);

        richMediaView.adViewDidClose();
        // Returns the rich media view's current layout params, for the caller to lay out the
        // default view.
        return richMediaView.getLayoutParams();
    }

    /**
     * @see com.garvevo.mobilesdk.publisher.view.internal.Expandable#onOrientationChanged(int)
     */
    @Override
    public void onOrientationChanged(int orientation) throws ResizeException {
    }

}
