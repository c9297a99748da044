/*
 * Plays the game's sounds through one MMAPI Player per resource, each created up front from a path
 * and MIME table indexed by sound number. playSound is gated by the canvas's volume step, a
 * per-sound cooldown and the local volume. When it plays, it stops whatever was started last,
 * starts the new sound, and records that sound's cooldown and whether it counts as music.
 * remainingTime is only set here; nothing in this class counts it down.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    /**
     * Row i holds the resource path and MIME type for sound index i, the index that playSound and
     * loadSound take.
     */
    private String[][] soundPaths = 
    {
        {"/res/snd/snd_msel.wav","audio/x-wav"},{"/res/snd/snd_move.wav","audio/x-wav"},{"/res/snd/snd_bubble.wav","audio/x-wav"},{"/res/snd/snd_bonus.wav","audio/x-wav"},
        {"/res/snd/snd_start.mid","audio/midi"},{"/res/snd/snd_over.mid","audio/midi"},{"/res/snd/snd_event.mid","audio/midi"},{"/res/snd/snd_title.mid","audio/midi"},
        {"/res/snd/snd_bgm0.wav","audio/x-wav"},{"/res/snd/snd_bgm1.wav","audio/x-wav"},{"/res/snd/snd_bgm2.mid","audio/midi"},{"/res/snd/snd_bgm3.mid","audio/midi"},
        {"/res/snd/snd_bgm4.mid","audio/midi"},{"/res/snd/snd_bgm5.mid","audio/midi"},{"/res/snd/snd_bgm6.mid","audio/midi"},{"/res/snd/snd_bgm7.mid","audio/midi"},
        {"/res/snd/snd_bgm8.mid","audio/midi"},{"/res/snd/snd_bgm9.mid","audio/midi"}
    };
    /**
     * Cooldown per sound index, copied into remainingTime on play; after index 4 plays,
     * remainingTime starts at 4000 and blocks further playSound calls while it stays above 0.
     */
    public int[] durations = 
    {
        0,200,320,682,4000,4000,4200,0,0,0,0,0,0,0,0,0,0,0,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,1000
    };
    int remainingTime = 0;
    GameCanvas canvas = null;
    /**
     * One player slot per table row, 18 here.
     */
    Player[] players = new Player[soundPaths.length];
    int currentSound = -1;
    int volume = 50;
    int musicState = 0;
    public boolean loop = false;
    
    

    public SoundPlayer(GameCanvas canvas) {
        try {
        	// A resource that fails to open throws out of the whole loop, leaving that slot and
        	// all later slots null.
        	for(int i = 0; i<soundPaths.length;i++){
        		players[i] = Manager.createPlayer(
                        getClass().getResourceAsStream(soundPaths[i][0]), 
                        soundPaths[i][1]);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.canvas = canvas;
    }

    public final void loadSound(int index) {
        try {
        	// Indices 8 and 9 are reopened as WAV and every other index as MIDI, whatever the
        	// table's type column says.
        	if (index == 8 || index == 9) {
        		players[index] = Manager.createPlayer(
        				getClass().getResourceAsStream(soundPaths[index][0]),
        				"audio/x-wav");
        	} else {
        		players[index] = Manager.createPlayer(
                        getClass().getResourceAsStream(soundPaths[index][0]),
                        "audio/midi");
        	}
        } catch (Exception e) {
        	System.out.println("loadsound");
        }
    }

    void playSound(int soundType, int reserved, boolean loop) {
        try {
            // Any one of these keeps the call silent: sound switched off in the player data, the
            // previous sound's cooldown still above 0, or volume 0.
            if (canvas.playerData.volumeStep == 0 || remainingTime > 0 || volume == 0) {
                return;
            }
            // Indices 0 to 3 are never played by this method.
            if (soundType == 0 || soundType == 1 || soundType == 2 || soundType == 3) {
                return;
            }
            // Only the last started player is stopped, so one sound plays at a time.
            stopSound();
            currentSound = soundType;
            canvas.soundNum = soundType;
            // Realize and prefetch acquire the player's resources before its volume control is
            // fetched and the level is applied.
            players[soundType].realize();
	    players[soundType].prefetch();
            ((VolumeControl) ((Controllable) players[soundType]).getControl("VolumeControl")).setLevel(volume);
            // -1 loops until stopped, 1 plays once.
            players[soundType].setLoopCount(loop ? -1 : 1);
            players[soundType].start();
            this.loop = loop;
            remainingTime = durations[soundType];
            // Indices 7 to 17 count as music, so getMusicState returns 1 for them.
            if (soundType >= 7 && soundType <= 17) {
                musicState = 1;
            } else {
                musicState = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopSound() {
        try {
            // Cleared even when nothing has been played yet.
            musicState = 0;
            if (currentSound < 0) {
                return;
            }
            if (players[currentSound] != null) {
            	System.out.println("ds");
                players[currentSound].stop();
                System.out.println("dddddddddd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int getMusicState() {
        return musicState;
    }

    void setVolume(int volume) {
        this.volume = volume;
    }
}
