/*
 * Loads each listed audio resource into a realized and prefetched player, then starts and stops
 * those players by index while tracking which one is playing. loadPlayers must run before play,
 * because play reads the players array it fills.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    static boolean enabled = true;

    static String[] resources = {"/u.mid"};

    private static Player[] players;
    /**
     * Pairs of file suffix and MIME subtype, with the suffix at even indices.
     */
    private static final String[] mimeTypes = {"amr", "amr", "mid", "midi", "ton", "x-tone-seq", "wav", "x-wav"};
    private static int current;

    static final void loadPlayers() throws Exception {
        if (players == null) {
            players = new Player[resources.length];
        }

        InputStream in = null;
        String contentType = null;
        for (int i = 0; i < resources.length; ++i) {
            try {
                in = resources.getClass().getResourceAsStream(resources[i]);
                // Suffixes are tried from the last pair down; for /u.mid, wav and ton miss and mid
                // matches, giving audio/midi.
                for (int j = 6; j >= 0; j -= 2) {
                    if (resources[i].toLowerCase().endsWith(mimeTypes[j])) {
                        contentType = "audio/" + mimeTypes[j + 1];
                        break;
                    }
                }

                players[i] = Manager.createPlayer(in, contentType);
                players[i].realize();
                players[i].prefetch();
                in.close();
            } catch (Exception e) {
                // A failed resource leaves its slot null, and play skips null slots.
                System.out.println(resources[i]);
                e.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ce) {}
                }
            }
        }
        // -1 means no player is counted as playing.
        current = -1;
        
        System.gc();
    }

    static final void play(int no, boolean looping) {
        if (enabled && players[no] != null) {
            try {
                if (current != -1) {
                    stopPlayback();
                } 
                
                try {
                    // Rewinds so a replay starts from the beginning; if seeking fails, the player
                    // is still started.
                    players[no].setMediaTime(0);
                } catch (MediaException e) {}

                // A loop count of -1 repeats endlessly.
                players[no].setLoopCount(looping ? -1 : 1);
                players[no].start();
                
                current = no;
            } catch (MediaException e) {}
        }
    }

    static final void stopPlayback() {
        if (current != -1 && players[current].getState() == Player.STARTED) {
            try {
                players[current].stop();

                current = -1;
            } catch (MediaException e) {}
        }
    }
}
