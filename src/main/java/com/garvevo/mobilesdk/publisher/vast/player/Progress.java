package com.garvevo.mobilesdk.publisher.vast.player;

/**
 * Holds the information about the progress of a media file in terms of elapsed time,
 * and in terms of a percentage of the total duration.
 */
public class Progress {
  private static final float DEFAULT_PERCENTAGE = 0f;
  private static final float PERCENTAGE_MAXIMUM_VALUE = 100f;
  private final long elapsedTime;
  private final long duration;

  /**
   * A duration of 0 marks indefinite media.
   */
  public static final int INDEFINITE_DURATION = 0;

  public Progress(long elapsedTime, long duration) {
    this.elapsedTime = elapsedTime;
    this.duration = duration;
  }

  /**
   * Calculates the percentage of the total duration that has already elapsed.
   * <p>
   * In the case of an indefinite {@link #duration duration}, the return will always be
   * {@link #DEFAULT_PERCENTAGE} . Similarly a maximum return value of {@link #PERCENTAGE_MAXIMUM_VALUE} will always be
   * returned, even if the {@link #elapsedTime elapsedTime} is found to exceed the {@link #duration duration} of the
   * media file.
   * @return the normalised percentage value (0-100).
   */
  public float getPercentage() {
    // An indefinite duration yields 0 and avoids dividing by zero.
    if(duration == INDEFINITE_DURATION) {
      return DEFAULT_PERCENTAGE;
    }
    // Float math: 15000 elapsed of 60000 gives 25.0. Results above 100 are capped at 100.
    float percentage = (PERCENTAGE_MAXIMUM_VALUE * elapsedTime) / duration;
    return percentage > PERCENTAGE_MAXIMUM_VALUE ? PERCENTAGE_MAXIMUM_VALUE : percentage;
  }
}
