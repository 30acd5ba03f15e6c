/*
 * Launches GameMidlet without waiting for the menu, so the loading screen, screenState 8, can be
 * caught at loadStep 20 with its text before the menu and the music follow.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class StartTest extends GameHarness {
    @Before
    @Override
    public void start() throws Exception {
        launch(false);
    }

    @Test
    public void loadingFillsItsBarThenTheMenuShowsWithMusic() throws Exception {
        waitUntil(() -> num("screenState") == 8 && num("loadStep") == 20);
        assertTrue(screen().contains("\u6e38\u620f\u8f7d\u5165\u4e2d..."));
        waitUntil(() -> num("screenState") == 2);
        assertTrue(screen().startsWith(((String[]) get("menuItems"))[0] + "\n"));
        waitUntil(() -> music().getState() == Player.STARTED);
    }
}
