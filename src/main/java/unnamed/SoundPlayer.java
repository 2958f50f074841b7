/*
 * Plays sounds through Mobile Media API players and keeps at most one player alive, tracked by the
 * shared current field. Each SoundPlayer buffers its resource bytes once. play rewinds that buffer
 * and creates a player on demand, closing the previous sound's player first. The static stop,
 * setPaused and suspend act on current: pausing closes its player, resuming restarts or recreates
 * it, and suspend stops playback but keeps current set. playerUpdate tracks the playing flag from
 * player events and passes end-of-media to an optional listener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {

   public volatile Player player;
   private VolumeControl volume;
   public int loops;
   /**
    * Shared level passed to VolumeControl.setLevel, which takes values from 0 to 100.
    */
   public static int volumeLevel = 20;
   public String locator;
   public String mimeType;
   public ByteArrayInputStream dataStream;
   public static SoundPlayer current;
   public static boolean paused;
   /**
    * Raised by suspend. While it is nonzero, stop does not rewind and setPaused leaves the player
    * alone.
    */
   public static int suspendCount;
   public static boolean vibrationEnabled = true;
   public static boolean musicEnabled = false;
   public static boolean restartOnResume = false;
   public SoundListener listener;
   private static boolean playing = false;

   public static SoundPlayer loadSound(String name) throws IOException {
      return loadSoundWithType(name, null);
   }

   public static SoundPlayer loadSoundWithType(String name, String contentType) throws IOException {
      SoundPlayer sound = new SoundPlayer();
      // With no content type the sound is treated as MIDI. Read errors are swallowed, so a
      // SoundPlayer is returned even if its resource could not be read.
      sound.mimeType = contentType == null?"audio/midi":contentType;

      try {
         sound.locator = name;
         sound.dataStream = GameStorage.readResourceBytes(name);
      } catch (Throwable e) {
      }

      return sound;
   }

   public void play(int loops) {
      try {
         // While paused nothing is created or started. current and loops are still recorded below,
         // so resuming can pick this sound up.
         if(!paused) {
            if(current != null && current.player != null) {
               // Any other sound's player is closed so only one
               // device player stays allocated.
               if(current.player.getState() == Player.STARTED) {
                  current.player.stop();
               }

               if(current != this) {
                  current.player.close();
                  current.player = null;
               }
            }

            if(player == null) {
               if(!mimeType.equals("video/3gpp") && !this.mimeType.equals("audio/3gpp")) {
                  // Rewinds the buffer to its start so each new player gets the full data.
                  this.dataStream.reset();
                  this.player = Manager.createPlayer(this.dataStream, this.mimeType);
                  this.player.addPlayerListener(this);
               } else {
                  this.dataStream.reset();

                  // some devices only accept one of the two 3GPP content types
                  try {
                     this.player = Manager.createPlayer(this.dataStream, this.mimeType);
                  } catch (MediaException e) {
                     if(this.mimeType.equals("video/3gpp")) {
                        this.mimeType = "audio/3gpp";
                     } else {
                        this.mimeType = "video/3gpp";
                     }

                     // If the second type also fails, the exception reaches the outer catch and
                     // the sound stays silent. The failed attempt may have read part of the stream.
                     this.dataStream.reset();
                     this.player = Manager.createPlayer(this.dataStream, this.mimeType);
                  }

                  this.player.realize();
                  this.player.addPlayerListener(this);
               }
            }

            if(this.player != null) {
               // A player not yet PREFETCHED is new, so the volume control is fetched only
               // the first time; the current level is applied on every play.
               if(this.player.getState() < Player.PREFETCHED) {
                  this.player.prefetch();

                  try {
                     this.volume = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
                  } catch (Exception e) {
                     this.volume = null;
                  }
               }

               this.applyVolume();

               // Starts from the beginning even when the same player is reused.
               this.player.setMediaTime(0L);
               // A loop count of 0 means loop forever and is passed as -1, while play(3) plays the
               // sound three times.
               this.player.setLoopCount(loops == 0?-1:loops);
               this.player.start();
            }
         }
      } catch (Throwable e) {
      }

      current = this;
      this.loops = loops;
   }

   public static void stop() {
      if(current != null) {
         try {
            if(current.player != null) {
               if(current.player.getState() == Player.STARTED) {
                  current.player.stop();
                  if(suspendCount == 0) {
                     // Rewinds only outside a suspend; the player is closed either way.
                     current.player.setMediaTime(0L);
                  }
               }

               current.player.close();
               current.player = null;
            }
         } catch (Throwable e) {
            current.player = null;
         }

         current = null;
      }
   }

   public static void setPaused(boolean pause) {
      // Calls that repeat the current state do nothing.
      if(paused != pause) {
         paused = pause;
         if(suspendCount == 0) {
            try {
               if(current != null) {
                  if(pause) {
                     if(current.player.getState() == Player.STARTED) {
                        current.player.stop();
                     }

                     current.player.close();
                     current.player = null;
                  } else if(current.player != null) {
                     if(current.player.getState() < Player.PREFETCHED) {
                        current.player.prefetch();
                     }

                     current.player.setLoopCount(current.loops == 0?-1:current.loops);
                     current.player.start();
                  } else if(current.loops == 0 && restartOnResume) {
                     current.play(current.loops);
                  }
               }
            } catch (Exception e) {
            }

         }
      }
   }

   public static void suspend() {
      ++suspendCount;
      if(current != null) {
         // Keeps a reference to the sound because stop clears current, so a later resume still
         // knows what was playing.
         SoundPlayer sound = current;
         stop();
         current = sound;
      }

   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }

   public static void vibrate(int duration) {
      if(vibrationEnabled) {
         GameCanvas.display.vibrate(duration);
      }

   }

   public void playerUpdate(Player player, String event, Object eventData) {
      // At end of media, a sound that loops forever still counts as playing because the player
      // starts again. A sound with a finite loop count counts as stopped.
      if(event == PlayerListener.END_OF_MEDIA) {
         if(this.loops == 0) {
            setPlaying(true);
         } else {
            setPlaying(false);
         }
      }

      if(event == PlayerListener.STARTED) {
         setPlaying(true);
      }

      if(event == PlayerListener.STOPPED) {
         setPlaying(false);
      }

      // The listener receives the locator, which is the resource name, each time media ends.
      if(event == PlayerListener.END_OF_MEDIA && this.listener != null) {
         this.listener.onEnd(this.locator);
      }

   }

   private void applyVolume() {
      if(this.volume != null) {
         this.volume.setLevel(volumeLevel);
      }

   }

   /**
    * The new level applies now only to a started player; others pick it up at their next play.
    */
   public static void setVolume(int vol) {
      volumeLevel = vol;
      if(current != null && current.player != null && current.player.getState() == Player.STARTED) {
         current.applyVolume();
      }

   }

   private static void setPlaying(boolean p) {
      playing = p;
   }

   /**
    * Instances come only from loadSoundWithType.
    */
   private SoundPlayer() {
   }
}
