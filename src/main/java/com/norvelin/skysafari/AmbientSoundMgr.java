/*
 * Plays one looping background sound through a single static MediaPlayer and remembers which file
 * is loaded. playAmbientSound resumes the current player when it is asked for the same file, and
 * otherwise releases it and builds a new one. The new player reads from the documents directory
 * for names prefixed with "${Documents}/", and otherwise from app assets or the OBB file. The
 * pausedByUser flag separates an explicit pause from the one-second delayed pause, so
 * cancelDelayedPauseAmbientSound only restarts sound that the user did not pause. duck switches
 * the volume between the normal level and the ducked level.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AmbientSoundMgr {
    static String AMBIENT_SOUNDS_DIR = "AmbientSounds/";
    private static MediaPlayer ambientSoundPlayer = null;
    private static String currentSoundFile;
    private static float normalVolume, duckedVolume;
    private static boolean pausedByUser = false;
    private static Handler pauseTimer = null;
    private static Runnable pauseRunnable = null;

    /**
     * Releases the player and clears the timer and the user-pause flag. currentSoundFile is left
     * as it is, but the player is now null, so the next play call goes down the reload path.
     */
    public static void init() {
        if(ambientSoundPlayer != null) {
            ambientSoundPlayer.stop();
            ambientSoundPlayer.release();
            ambientSoundPlayer = null;
            pauseTimer = null;
            pauseRunnable = null;
            pausedByUser = false;
        }
    }

    public static void playAmbientSound(Context context, String soundFile) {
        // The same file with a live player resumes from its current position without loading
        // again.
        if(ambientSoundPlayer != null && soundFile.equals(currentSoundFile)) {
            ambientSoundPlayer.start();
            pausedByUser = false;
        }
        else {
            if(ambientSoundPlayer != null) {
                ambientSoundPlayer.stop();
                ambientSoundPlayer.release();
                ambientSoundPlayer = null;
                currentSoundFile = "";
            }
            // An empty name only stops playback: the old player is released, no new one is
            // created, and the name is recorded.
            if(!soundFile.equals("")) {
                try {
                    ambientSoundPlayer = new MediaPlayer();
                    String fullPath = "";
                    // For example, "${Documents}/Rain.mp3" becomes the docs directory plus
                    // "/Rain.mp3".
                    String documents = "${Documents}/";
                    if(soundFile.startsWith(documents)) {
                        fullPath = Utility.getDocsDir() + File.separator + soundFile.substring(documents.length());
                        ambientSoundPlayer.setDataSource(fullPath);
                    } else {
                        final AssetFileDescriptor afd;
                        if(CommonActivity.PLUTO_SAFARI) {
                            afd = context.getAssets().openFd(soundFile);
                        } else {
                            afd = Utility.getOBBFileDescriptor(AMBIENT_SOUNDS_DIR+soundFile);
                        }
                        // When no descriptor is found, no data source is set. prepare() then
                        // throws IllegalStateException, which is caught below, and the player is
                        // released.
                        if(afd != null) {
                            ambientSoundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        }
                    }

                    // Both levels are reset each time a file loads. duck only switches between
                    // these two values.
                    normalVolume = 0.75f;
                    duckedVolume = 0.15f;

                    ambientSoundPlayer.setLooping(true);
                    ambientSoundPlayer.setVolume(normalVolume, normalVolume);
                    ambientSoundPlayer.prepare();
                    ambientSoundPlayer.start();
                    pausedByUser = false;
                }
                catch (IllegalArgumentException e) {
                    // Each failure releases the player and sets it to null, so hasAmbientSound
                    // returns false. currentSoundFile is still set to the requested name below,
                    // and because the first test needs a live player, a later call with the same
                    // name tries loading again.
                    System.out.println(e);
                    ambientSoundPlayer.release();
                    ambientSoundPlayer = null;
                }
                catch (IllegalStateException e) {
                    System.out.println(e);
                    ambientSoundPlayer.release();
                    ambientSoundPlayer = null;
                }
                catch (IOException e) {
                    System.out.println(e);
                    ambientSoundPlayer.release();
                    ambientSoundPlayer = null;
                }
            }
            currentSoundFile = soundFile;
        }
    }

    public static void pauseAmbientSound() {
        // Setting the flag stops cancelDelayedPauseAmbientSound from restarting sound that the
        // user paused.
        pausedByUser = true;
        ambientSoundPlayer.pause();
    }

    /**
     * Pauses after 1 s unless cancelled first. Each call replaces the stored Handler and Runnable,
     * removing the pause still pending.
     */
    public static void delayedPauseAmbientSound() {
        if ((pauseTimer != null) && (pauseRunnable != null))
            pauseTimer.removeCallbacks(pauseRunnable);
        pauseRunnable = new Runnable() {
            public void run() {
                if (ambientSoundPlayer != null) {
                    ambientSoundPlayer.pause();
                }
            }
        };
        pauseTimer = new Handler();
        pauseTimer.postDelayed(pauseRunnable, 1000);
    }

    public static void cancelDelayedPauseAmbientSound() {
        if ((pauseTimer != null) && (pauseRunnable != null)) {
            pauseTimer.removeCallbacks(pauseRunnable);
            pauseTimer = null;
            pauseRunnable = null;
        }
        // Restarts playback if the delayed pause has already fired. A pause made by the user is
        // left alone.
        if(ambientSoundPlayer != null && !ambientSoundPlayer.isPlaying() && !pausedByUser) {
            ambientSoundPlayer.start();
        }
    }

    public static boolean hasAmbientSound() {
        return (ambientSoundPlayer != null);
    }

    public static void duck(boolean isDucked) {
        // Nothing changes unless sound is playing, so a paused player keeps its current volume.
        if(ambientSoundPlayer != null && ambientSoundPlayer.isPlaying()) {
            if(isDucked) {
                Log.i("AmbientSoundMgr", "lowering volume");
                ambientSoundPlayer.setVolume(duckedVolume, duckedVolume);
            }
            else {
                Log.i("AmbientSoundMgr", "restoring volume");
                ambientSoundPlayer.setVolume(normalVolume, normalVolume);
            }
        }
    }
}
