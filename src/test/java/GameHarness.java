import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host, as a phone does, and plays it with the phone's
 * keys. Reflection only reads the canvas, sets up preconditions and skips waits.
 */
public abstract class GameHarness {
    /**
     * Key codes handed to the display, as the phone's keypad sends them.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, BACK = 35;

    MIDlet midlet;
    Object canvas;
    /** The images that the last screen() drew, in order. */
    List<Image> images = new ArrayList<Image>();

    @Before
    public void start() throws Exception {
        launch(false);
        // Screen state 2 is the main menu, and every test starts from it.
        waitUntil(() -> num("screenState") == 2);
    }

    /**
     * Starts GameMidlet anew, in a new headless host or in the same one, whose record stores stay,
     * and returns once it runs.
     */
    void launch(boolean sameHost) throws Exception {
        // Kept so that the wait below can tell the new MIDlet from the one still registered.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (sameHost) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {"GameMidlet"});
        }
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas is a static field of GameMidlet that is set once the MIDlet runs, which is
        // why it is read with null.
        Field field = midlet.getClass().getDeclaredField("canvas");
        field.setAccessible(true);
        waitUntil(() -> field.get(null) != null);
        canvas = field.get(null);
    }

    /** Waits until the game has ended and the host has destroyed the MIDlet. */
    void waitDestroyed() throws Exception {
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // A false running flag shows that the game loop stopped, and that the host did not only
        // drop the MIDlet.
        assertFalse((Boolean) get("running"));
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Waits for the game thread to finish n ticks. */
    void waitTicks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Waits for any change of the counter, not for a given value, so each pass covers at
            // least one tick.
            long tick = (Long) get("frameCounter");
            waitUntil(() -> (Long) get("frameCounter") != tick);
        }
    }

    /** Presses each key right after a tick, then waits until a whole tick has handled it. */
    void press(int... keys) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            // The tick that is under way may already have read the keys. Waiting one tick first,
            // and two after the press, makes sure a whole tick has handled the key.
            waitTicks(1);
            display.keyPressed(key);
            // Released at once, so the key is never held across ticks.
            display.keyReleased(key);
            waitTicks(2);
        }
    }

    Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of StoryCanvas, of the instance or static. */
    Object get(String name) throws Exception {
        // Static fields work too, because Field.get ignores the instance for them.
        return field(canvas.getClass(), name).get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int[] stats() throws Exception {
        return (int[]) get("stats");
    }

    boolean[] flags() throws Exception {
        return (boolean[]) get("flags");
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** A static field of another class of the suite, as its own class loader has it. */
    Object getStatic(String className, String name) throws Exception {
        // The game's classes are loaded through the canvas's class loader, so a lookup with the
        // test's own loader could reach a second copy with separate statics.
        return field(Class.forName(className, true, canvas.getClass().getClassLoader()), name).get(null);
    }

    /** Calls a method of StoryCanvas by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            // Only name and argument count are matched, and the first match wins. Primitive
            // arguments are unboxed by invoke.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(canvas, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the game's own exception, so that a test sees it and not the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    String text(int index) throws Exception {
        return ((String[]) get("dialogTexts"))[index];
    }

    /** Entry i of the story's text table. */
    String entry(int index) throws Exception {
        // textEnd holds the last character inclusive, hence the +1.
        return ((String) get("textBlob")).substring(((short[]) get("textStart"))[index], ((short[]) get("textEnd"))[index] + 1);
    }

    String message() throws Exception {
        return (String) get("messageText");
    }

    /** Chooses "start game" on the main menu, with the story events marked done, so none fires. */
    void newGame() throws Exception {
        press(FIRE);
        // Marked after FIRE has been handled, so that the new game runs with every story event
        // already done.
        Arrays.fill((boolean[]) get("eventDoneFlags"), true);
    }

    /** Goes out from the player's own room to the map and enters a room there. */
    void enter(int room) throws Exception {
        press(UP, FIRE);
        set("cursor", room);
        // The cursor is set directly rather than walked there through navTable.
        press(FIRE);
    }

    void closeMessage() throws Exception {
        while ((Boolean) get("showingMessage")) {
            // Each FIRE turns one page, so this loops until the last page is gone.
            press(FIRE);
        }
    }

    /** The action ids that the area's menu offers. */
    List<Integer> actions() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (int index : (int[]) get("availableActions")) {
            // availableActions holds indexes into the area's row of actionTable, not action ids.
            ids.add(((int[][]) get("actionTable"))[num("area")][index]);
        }
        return ids;
    }

    Player music() throws Exception {
        return ((Player[]) getStatic("SoundPlayer", "players"))[0];
    }

    /** Paints the canvas and returns the texts that it draws, a line each. */
    String screen() throws Exception {
        StringBuilder texts = new StringBuilder();
        images.clear();
        // Only strings and images are recorded. Every other drawing call does nothing.
        call("paint", new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
            }
            public void drawImage(Image image, int x, int y, int anchor) {
                images.add(image);
            }
            public void setColor(int color) {}
            public void setFont(Font font) {}
            public void setClip(int x, int y, int width, int height) {}
            public void drawLine(int x1, int y1, int x2, int y2) {}
            public void drawRect(int x, int y, int width, int height) {}
            public void fillRect(int x, int y, int width, int height) {}
        });
        return texts.toString();
    }
}
