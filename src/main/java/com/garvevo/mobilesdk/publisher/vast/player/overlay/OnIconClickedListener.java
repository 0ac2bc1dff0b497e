/*
 * Single-method listener that is handed a URL string when an icon is clicked.
 */
package com.garvevo.mobilesdk.publisher.vast.player.overlay;

public interface OnIconClickedListener {

    void onIconClicked(String url);
}
