import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void leavesTheLoadingScreenForTheMainMenu() throws Exception {
        assertEquals(2, num("screenState"));
    }
}
