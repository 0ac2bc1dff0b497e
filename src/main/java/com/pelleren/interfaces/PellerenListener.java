package com.pelleren.interfaces;

import com.pelleren.utils.PellerenError;

/**
 * Tells the app how a Pelleren action (such as sending feedback) ended.
 */
public interface PellerenListener {

	void onPellerenError(PellerenError error);

	void onPellerenActionCompleted();
}
