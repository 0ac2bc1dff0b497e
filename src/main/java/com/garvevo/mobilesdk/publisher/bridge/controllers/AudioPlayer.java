/*
 * Plays an audio URL for the bridge in one of two ways. Inline, it uses a MediaPlayer on the music
 * stream. Otherwise, it sends an ACTION_VIEW intent with an audio type, so another app plays it.
 * If inline setup fails, the player is released and an AudioPlaybackException is thrown.
 */
package com.garvevo.mobilesdk.publisher.bridge.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.garvevo.mobilesdk.publisher.BaseException;
import com.garvevo.mobilesdk.publisher.ErrorCause;
import com.garvevo.mobilesdk.publisher.log.SDKLogger;

import java.io.IOException;

public class AudioPlayer {

  private static final SDKLogger LOGGER = SDKLogger.getInstance(AudioPlayer.class);

  private Context context;

  /**
   * Every constructor tags the exception with ErrorCause.UNDEFINED.
   */
  public static class AudioPlaybackException extends BaseException {
    public AudioPlaybackException() {
      super(ErrorCause.UNDEFINED);
    }

    public AudioPlaybackException(String detailMessage) {
      super(ErrorCause.UNDEFINED, detailMessage);
    }

    public AudioPlaybackException(String message, Throwable throwable) {
      super(ErrorCause.UNDEFINED, message, throwable);
    }

    public AudioPlaybackException(Throwable throwable) {
      super(ErrorCause.UNDEFINED, throwable);
    }
  }

  public AudioPlayer(Context context_) {
    context = context_;
  }

  /**
   * The prepared listener is set before prepare and starts playback.
   */
  private void playInline(String url) throws AudioPlaybackException {
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

    try {
      mediaPlayer.setDataSource(url);

      mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
          mp.start();
        }
      });

      // prepare blocks the calling thread until the source is ready, or throws IOException for an
      // unreadable source.
      mediaPlayer.prepare();
    } catch (IllegalArgumentException ex) {
      // Each failure path releases the native player before throwing, since no reference to it
      // outlives this method.
      mediaPlayer.release();
      throw new AudioPlaybackException("Cannot play audio.", ex);
    } catch (IllegalStateException e) {
      mediaPlayer.release();
      throw new AudioPlaybackException("Media player action called in wrong state. ", e);
    } catch (IOException e) {
      mediaPlayer.release();
      throw new AudioPlaybackException("Cannot play audio.", e);
    }

    // The player releases itself when playback ends. Nothing else holds it, so this is where its
    // resources are freed.
    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
  }

  public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop,
      boolean inline, String startStyle, String stopStyle) throws AudioPlaybackException {
    LOGGER.d(
        "playAudio: url: " + url + " autoPlay: " + autoPlay + " controls: " + controls + " loop: "
            + loop + " inline: " + inline + " startStyle: " + startStyle + " stopStyle: "
            + stopStyle);

    // inline alone chooses the route. The other flags only appear in the log line above.
    if (inline) {
      playInline(url);
    } else {
      Intent startMediaPlayer = new Intent();
      startMediaPlayer.setAction(android.content.Intent.ACTION_VIEW);
      startMediaPlayer.setDataAndType(Uri.parse(url), "audio/*");
      context.startActivity(startMediaPlayer);
    }
  }
}
