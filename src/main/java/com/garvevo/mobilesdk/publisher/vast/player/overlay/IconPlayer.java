package com.garvevo.mobilesdk.publisher.vast.player.overlay;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.publisher.monitors.DeviceMonitors;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon;
import com.garvevo.mobilesdk.publisher.vast.model.creatives.Linear;

import java.util.ArrayList;

/**
 * Class encapsulating the display logic of {@link com.garvevo.mobilesdk.publisher.vast.model.creatives.Icon} instances.
 * This class will take an Linear class and will start displaying the valid icons contained by it.
 */
public class IconPlayer implements LinearOverlay {

    /**
     * Only icons that passed isValid() get a view here; if none did, every method below does
     * nothing.
     */
    private ArrayList<IconView> icons = new ArrayList<>();

    public IconPlayer(Context context, Linear linear, DeviceMonitors deviceMonitors) {

        // Invalid icons are dropped without a log, so the number of views can be smaller than the
        // number of icons in the Linear.
        for (Icon icon : linear.getIcons()) {
            if(icon.isValid()){
                icons.add(new IconView(context, icon, deviceMonitors));
            }
        }

    }

    /**
     * Method used to display the icons on the specified relative layout
     * @param parent
     */
    public void addToParent(RelativeLayout parent){

        for (IconView iconView : icons) {
            iconView.addToParent(parent);
        }

    }

    /**
     * All views share the same listener. Passing null clears it on each view, because IconView
     * checks for null before calling it.
     */
    public void setOnIconClickedListener(OnIconClickedListener listener){
        for (IconView iconView : icons) {
            iconView.setOnIconClickedListener(listener);
        }
    }

    /**
     * Method used to dismiss the Icon player. This will completely remove the IconView instances from the parent
     * {@link android.view.ViewGroup}.
     */
    @Override
    public void dismiss() {

        for (IconView iconView : icons) {
            iconView.dismiss();
        }

    }

    /**
     * Method used to dismiss all the loaded icons that are set to be displayed for an indefinite amount of time.
     */
    public void clearTemporaryOverlays(){
        // Only icons already shown and with a duration of Integer.MAX_VALUE are dismissed; icons
        // not yet shown are kept.
        for (IconView iconView : icons) {
            iconView.clearIfTemporary();
        }
    }

    /**
     * Method used to update the state of each of the IconViews contained by this instance. This will cause the
     * appearance of the contained IconViews.
     * @param updateParams
     */
    @Override
    public void update(Bundle updateParams) {
        // Each view decides on its own whether to show or dismiss itself from the progress value.
        for (IconView iconView : icons) {
            iconView.update(updateParams);
        }
    }
}
