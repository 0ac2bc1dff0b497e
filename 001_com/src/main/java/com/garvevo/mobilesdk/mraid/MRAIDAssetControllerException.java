/*
 * Checked exception type for MRAID asset controller errors, built with no details, a message, a
 * cause, or both, through the matching Exception constructors.
 */
package com.garvevo.mobilesdk.mraid;

public class MRAIDAssetControllerException extends Exception {

  private static final long serialVersionUID = -7560139099326060859L;

  public MRAIDAssetControllerException() {
  }

  public MRAIDAssetControllerException(String detailMessage) {
    super(detailMessage);
  }

  public MRAIDAssetControllerException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public MRAIDAssetControllerException(Throwable throwable) {
    super(throwable);
  }
}
