/*
 * A FrameLayout subclass that adds no behaviour; its three constructors forward to FrameLayout's,
 * so it can be created in code or inflated from XML with attributes and a default style.
 */
package com.garvevo.mobilesdk.publisher.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout used for the expanded frame.
 * 
 * 
 */
public class ExpandedFrameLayout extends FrameLayout {
    
    public ExpandedFrameLayout(final Context context) {
        super(context);
    }
    
    public ExpandedFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ExpandedFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
}
