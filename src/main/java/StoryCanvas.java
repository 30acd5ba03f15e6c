/*
 * Runs a MIDP story game on one Canvas: a background thread ticks updateState every 125 ms and
 * then paints, while paint draws whichever screen screenState selects. Key callbacks only record a
 * slot number in lastKey and a bit in keyMask. Each tick consumes lastKey and routes it to the
 * loading, menu, gallery or help logic or, in play, to handleKey, whose gameMode picks the map, an
 * area's action list, an event picture, a status page or one of several mini-games. Story events
 * come from script and text tables unpacked from a chunked resource: triggerEvents matches event
 * headers against flags, date, stats and location, and runScript steps through their opcodes,
 * pausing for messages and choices. Progress and unlocked gallery pictures are kept in two
 * RecordStores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the drawing surface and the game thread's body. Nearly all game state lives in
 * fields that updateState writes on the game thread and paint reads. flush makes each tick wait
 * for its paint to finish, so a frame always shows the state of the tick that just ran.
 */
public final class StoryCanvas extends Canvas implements Runnable {

    /**
     * Held only so run can call notifyDestroyed once its loop stops.
     */
    GameMidlet midlet;

    /**
     * Set on the Graphics at the start of every paint. drawOverlayMenu also measures item widths
     * with it, so changing it changes the centring there.
     */
    static final Font textFont = Font.getFont ( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Entries 0 and 1 are the two headings of the gallery screen: the unlocked count goes after
     * the first and the current entry number after the second. Entry 2 replaces the description of
     * any entry not yet unlocked.
     */
    static final String[] eventLabels = {"\u4e8b\u4ef6\u5b8c\u6210","\u5f53\u524d\u4e8b\u4ef6","- - - - - - - -"};
    /**
     * Order matters: updateState's main-menu switch treats index 0 as a new game, 1 as loading the
     * save (stepped over when none exists), 2 as the gallery, 3 as the music toggle, 4 as help and
     * 5 as exit. The %s% token is filled in by withSoundLabel.
     */
    static final String[] menuItems = {"\u5f00\u59cb\u6e38\u620f","\u7ee7\u7eed\u6e38\u620f","\u4e8b\u4ef6\u56fe\u9274","\u6e38\u620f\u97f3\u4e50\uff1a%s%","\u5e2e\u52a9\u8bf4\u660e","\u9000\u51fa\u6e38\u620f"};
    /**
     * Pause overlay opened by key slot 11 during play. handleKey reads index 0 as resume, 1 as
     * save and return to the main menu, 2 as the music toggle and 3 as exit. Its length sets the
     * overlay panel height in drawOverlayMenu.
     */
    static final String[] saveMenuItems = {"\u7ee7\u7eed\u6e38\u620f","\u5b58\u76d8\u8fd4\u56de","\u6e38\u620f\u97f3\u4e50\uff1a%s%","\u9000\u51fa\u6e38\u620f"};
    /**
     * Indexed 1 when SoundPlayer.enabled is true and 0 otherwise, and put in place of %s% in menu
     * labels.
     */
    static final String[] onOffLabels = {"\u5173","\u5f00"};
    /**
     * drawHelp shows eight lines at a time starting at menuIndex, so the scroll range is 0 to
     * length - 8. A line whose first character is not a space is drawn in the highlight colour as
     * a heading.
     */
    static final String[] helpLines = {"\u3010\u6e38\u620f\u4ecb\u7ecd\u3011",
            " \u3000\u3000\u300a\u7ea2\u697c\u68a6\u300b\u662f\u4e00",
            " \u6b3e\u4ee5\u6211\u56fd\u56db\u5927\u53e4\u5178\u540d",
            " \u8457\u4e4b\u9996\u7684\u7ea2\u697c\u68a6\u4e3a\u80cc",
            " \u666f\u7684\u53e4\u5178\u6587\u5316\u6e38\u620f\u3002",
            " \u3000\u3000\u6e38\u620f\u901a\u8fc7\u5b9d\u7389\u7684",
            " \u89c6\u89d2\uff0c\u529b\u56fe\u771f\u5b9e\u518d\u73b0",
            " \u5305\u62ec\u201c\u9edb\u7389\u846c\u82b1\u201d\u3001",
            " \u201c\u6d77\u68e0\u7ed3\u793e\u201d\u3001\u201c\u96c5",
            " \u5236\u706f\u8c1c\u201d\u3001\u201c\u9edb\u7389\u711a",
            " \u7a3f\u201d\u7b49\u5728\u5185\u7684\u4e66\u4e2d\u4e8b",
            " \u4ef6\u3002\u89e6\u53d1\u4e8b\u4ef6\u540e\u8fd8\u6709",
            " \u7cbe\u7f8e\u56fe\u9274\u4f9b\u73a9\u5bb6\u968f\u65f6", " \u89c2\u8d4f\u3002",
            " \u3000\u3000\u6e38\u620f\u540c\u65f6\u5305\u542b\u591a",
            " \u4e2a\u5999\u8da3\u6a2a\u751f\u4e14\u5145\u6ee1\u6587",
            " \u5316\u5185\u6db5\u7684\u5c0f\u6e38\u620f\uff0c\u5305",
            " \u62ec\u624b\u8c08\uff0c\u7b54\u9898\uff0c\u586b\u8bd7",
            " \uff0c\u8d5b\u9a6c\uff0c\u914d\u836f\uff0c\u8bc6\u4eba",
            " \u7b49\u3002\u753b\u9762\u7cbe\u7f8e\uff0c\u5bf9\u767d",
            " \u7cbe\u5f69\uff0c\u5b9e\u5c5e\u4fee\u8eab\u517b\u6027",
            " \uff0c\u4f11\u95f2\u5a31\u4e50\u4e4b\u4f73\u54c1\u3002", " ", "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",
            " \u3000\u3000\u5728\u83dc\u5355\u64cd\u4f5c\u65f6\uff0c",
            " \u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\u3001", " 4\u30016\u30018\u6765\u79fb\u52a8\u83dc\u5355",
            " \u9009\u9879\u5185\u5bb9\uff0c\u786e\u5b9a\u952e\u6216",
            " \u6570\u5b57\u952e5\u9009\u62e9\u83dc\u5355\u9009",
            " \u9879\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de\u4e0a\u4e00",
            " \u7ea7\u83dc\u5355\u3002\u6e38\u620f\u8fdb\u884c\u8fc7",
            " \u7a0b\u4e2d\uff0c\u901a\u8fc7\u5de6\u8f6f\u952e\u5f39",
            " \u51fa\u83dc\u5355\uff0c\u65b9\u5411\u952e\u6216\u6570", " \u5b57\u952e2\u30014\u30016\u30018\u6765",
            " \u79fb\u52a8\uff0c\u786e\u5b9a\u952e\u6216\u6570\u5b57", " \u952e5\u8868\u793a\u786e\u5b9a\u3002",
            " ", "\u3010\u5ba2\u670d\u4fe1\u606f\u3011", " \u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c",
            " portal.example", " \u5ba2\u670d\u7535\u8bdd", " 000-00000000", " \u5ba2\u670d\u90ae\u4ef6",
            " support@", " mail.example", " ", "\u3010\u7248\u6743\u6240\u6709\u3011",
            " \u793a\u4f8b\u5de5\u4f5c\u5ba4", " www.studio.example"};
    /**
     * Entries 0..3 are picked by the byte a go board stores at offset 120. Entry 4 is appended after
     * it as a suffix.
     */
    static final String[] goTexts = {"\u9ed1\u5148\u6d3b","\u767d\u5148\u6d3b","\u9ed1\u5148\u6740","\u767d\u5148\u6740","\uff0c\u8be5\u5728\u54ea\u91cc\u843d\u5b50\uff1f"};
    /**
     * Picked by drawStatPanel from energy (stats[5]): above 800 gives entry 0, above 500 entry 1,
     * above 200 entry 2, anything else entry 3.
     */
    static final String[] energyTexts = {"\u795e\u91c7\u98de\u626c","\u7cbe\u529b\u5145\u6c9b","\u7cbe\u795e\u5026\u6020","\u7cbe\u75b2\u529b\u5c3d"};

    /**
     * buildDateText reads these by character position. String 0 gives the month character at index
     * month - 1, string 1 supplies the day characters and tens prefixes, and string 2 follows the
     * month.
     */
    static final String[] calendarTexts = {"\u6b63\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u51ac\u814a","\u5341\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u521d\u5341\u5eff\u5345","\u6708","\u65e5"};

    /**
     * Indexed by the map cursor (0..6). This also matches the row count of navTable and the pair
     * count in mapCursorPos.
     */
    static final String[] roomNames = {"\u6021\u7ea2\u9662","\u6f47\u6e58\u9986","\u8605\u829c\u9662","\u680a\u7fe0\u5eb5","\u79cb\u723d\u658b","\u6696\u9999\u575e","\u7261\u4e39\u4ead"};
    /**
     * Indexed by the role argument of showMessage, which for script messages is the opcode type
     * minus 20. The chosen name and a full-width colon are put in front of the message, and
     * drawMessageBox highlights that prefix.
     */
    static final String[] characterNames = {"\u8d3e\u5b9d\u7389","\u6797\u9edb\u7389","\u859b\u5b9d\u9497","\u5999\u7389","\u53f2\u6e58\u4e91","\u88ad\u4eba","\u6674\u96ef","\u8b66\u5e7b\u4ed9\u59d1","\u83ba\u513f","\u8d3e\u653f","\u6e05\u5ba2","\u8d3e\u6bcd","\u63a2\u6625","\u674e\u7ea8","\u859b\u5b9d\u7434","\u7d2b\u9e43","\u5c0f\u4e2b\u73af"};
    /**
     * Indexed by action id, the values stored in actionTable rows, so it must cover ids 0..18 used
     * there.
     */
    static final String[] actionNames = {"\u804a\u5929","\u73a9\u800d","\u4eb2\u6635","\u5b66\u4e60","\u51fa\u95e8","\u4f11\u606f","\u627e\u88ad\u4eba","\u627e\u6674\u96ef","\u627e\u53f2\u6e58\u4e91","\u627e\u6797\u9edb\u7389","\u627e\u859b\u5b9d\u9497","\u67e5\u770b\u72b6\u6001","\u67e5\u770b\u597d\u611f","\u5fc3\u6709\u7075\u7280","\u624b\u8c08","\u56de\u81ea\u5df1\u5c4b","\u8d5b\u9a6c","\u914d\u836f","\u586b\u8bd7"};
    /**
     * The first five label the status bars for stats[0..4] on page 0 of drawStatPanel.
     */
    static final String[] statNames = {"\u7075\u6c14","\u5b66\u4e1a","\u8c6a\u6c14","\u624d\u534e","\u4eba\u7f18","\u4f53\u529b"};

    /**
     * Fixed lines referenced by index from handleKey. A '%' inside an entry splits it into
     * separate pages when countDoubleSlots counts it, and entry 41 carries a %% token that
     * handleKey replaces with a character name.
     */
    static final String[] dialogTexts = {"\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u5728\u7761\u89c9\uff1f%\u6797\u9edb\u7389\uff1a\u8d77\u5148\u6709\u4e9b\u4e0d\u9002\uff0c\u5982\u4eca\u5df2\u5927\u597d\u4e86\uff0c\u4f60\u4e14\u5750\u4e0b\u6162\u6162\u804a\u3002",
            "\u6797\u9edb\u7389\uff1a\u6211\u7565\u7565\u6b47\u4f1a\u513f\uff0c\u4f60\u4e14\u53bb\u522b\u5904\u95f9\u4f1a\u513f\u518d\u6765\u3002%\u8d3e\u5b9d\u7389\uff1a\u6211\u5f80\u54ea\u91cc\u53bb\u5462\uff0c\u89c1\u4e86\u522b\u4eba\u5c31\u602a\u817b\u7684\u3002%\u6797\u9edb\u7389\uff1a\u4f60\u65e2\u8981\u5728\u8fd9\u91cc\uff0c\u90a3\u8fb9\u53bb\u8001\u8001\u5b9e\u5b9e\u7684\u5750\u7740\uff0c\u54b1\u4eec\u8bf4\u8bdd\u513f\u3002",
            "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\uff0c\u6211\u5c31\u662f\u4e2a\u201c\u591a\u6101\u591a\u75c5\u7684\u8eab\u201d\uff0c\u4f60\u5c31\u662f\u90a3\u201c\u503e\u56fd\u503e\u57ce\u7684\u8c8c\u201d\u3002%\u6797\u9edb\u7389\uff1a\u4f60\u8fd9\u8be5\u6b7b\u7684\uff0c\u53c8\u80e1\u8bf4\u6b3a\u8d1f\u6211\u4e86\uff01%\u8d3e\u5b9d\u7389\uff1a\u597d\u59b9\u59b9\uff0c\u5343\u4e07\u9976\u6211\u8fd9\u4e00\u906d\u513f\u7f62\uff01",
            "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u8fd9\u4e24\u5929\u8eab\u5b50\u53ef\u597d\u4e86\u4e9b\uff1f\u6c14\u8272\u5012\u89c9\u9759\u4e9b\uff0c\u53ea\u662f\u4e3a\u4f55\u53c8\u4f24\u5fc3\u4e86\uff1f%\u6797\u9edb\u7389\uff1a\u53ef\u662f\u4f60\u6ca1\u7684\u8bf4\u4e86\u3002\u597d\u597d\u7684\uff0c\u6211\u5982\u4f55\u53c8\u4f24\u5fc3\u4e86\uff1f%\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u8138\u4e0a\u73b0\u6709\u6cea\u75d5\uff0c\u5982\u4f55\u8fd8\u54c4\u6211\u5462\uff1f\u53ea\u662f\u6211\u60f3\u59b9\u59b9\u7d20\u65e5\u672c\u6765\u591a\u75c5\uff0c\u51e1\u4e8b\u5f53\u5404\u81ea\u5bbd\u89e3\uff0c\u4e0d\u53ef\u8fc7\u4f5c\u65e0\u76ca\u4e4b\u60b2\u3002\u82e5\u4f5c\u8df5\u574f\u4e86\u8eab\u5b50\uff0c\u4f7f\u6211\u2014\u2014",
            "\u859b\u5b9d\u9497\uff1a\u5b9d\u5144\u5f1f\u53c8\u8fc7\u6765\u73a9\u4e86\uff1f\u53ef\u4e0d\u8981\u8d2a\u73a9\u8bef\u4e86\u5b66\u4e1a\u554a\u3002%\u8d3e\u5b9d\u7389\uff1a\u59d0\u59d0\u4f55\u5fc5\u63d0\u8fd9\u4e9b\u52b3\u4ec0\u5b50\uff0c\u7aef\u7684\u626b\u5174\u3002%\u859b\u5b9d\u9497\uff1a\u4eca\u65e5\u4e0d\u63d0\u4e5f\u7f62\uff0c\u5b9d\u5144\u5f1f\u4e14\u5750\u4e0b\u8bf4\u8bdd\u3002",
            "\u8d3e\u5b9d\u7389\uff1a\u602a\u4e0d\u5f97\u4ed6\u4eec\u62ff\u59d0\u59d0\u6bd4\u6768\u5983\uff0c\u539f\u4e5f\u5bcc\u80ce\u4e9b\u3002%\u859b\u5b9d\u9497\uff1a\u6211\u5012\u50cf\u6768\u5983\uff0c\u53ea\u662f\u6ca1\u4e2a\u597d\u54e5\u54e5\u597d\u5144\u5f1f\u53ef\u4ee5\u505a\u5f97\u6768\u56fd\u5fe0\u7684\uff01%\u8d3e\u5b9d\u7389\uff1a\u4e00\u65f6\u5931\u8a00\uff0c\u59d0\u59d0\u83ab\u602a\u83ab\u602a\u3002",
            "\u859b\u5b9d\u9497\uff1a\u5b9d\u5144\u5f1f\u4eca\u65e5\u600e\u4e48\u6709\u95f2\u5fc3\u8fc7\u6765\uff1f%\u8d3e\u5b9d\u7389\uff1a\u5de6\u53f3\u65e0\u4e8b\uff0c\u8fc7\u6765\u770b\u770b\u59d0\u59d0\u3002%\u859b\u5b9d\u9497\uff1a\u65e2\u6765\u4e86\uff0c\u4e14\u5750\u4e0b\u6211\u8003\u4f60\u4e00\u8003\uff0c\u770b\u4f60\u8bd7\u8bcd\u5b66\u5f97\u5982\u4f55\u3002",
            "\u53f2\u6e58\u4e91\uff1a\u7231\u54e5\u54e5\uff0c\u4eca\u5929\u600e\u4e48\u6709\u7a7a\u966a\u6211\u804a\u5929\uff1f\u6ca1\u53bb\u627e\u6797\u59d0\u59d0\uff1f",
            "\u8d3e\u5b9d\u7389\uff1a\u597d\u59b9\u59b9\uff0c\u6765\u5e2e\u6211\u6376\u6376\u80cc\u5427\u3002%\u53f2\u6e58\u4e91\uff1a\u5982\u4eca\u53ef\u4e0d\u80fd\u4e86\u3002%\u8d3e\u5b9d\u7389\uff1a\u5c0f\u7684\u65f6\u5019\u4f60\u4e0d\u662f\u7ecf\u5e38\u5e2e\u6211\u6376\u80cc\u7684\u5417\uff1f\u600e\u4e48\u73b0\u5728\u53c8\u4e0d\u80fd\u4e86\uff1f%\u53f2\u6e58\u4e91\uff1a\u5982\u4eca\u53ef\u6bd4\u4e0d\u5f97\u5c0f\u65f6\u5019\u4e86\u3002\u4f55\u51b5\u8fd9\u6837\u88ab\u6797\u59d0\u59d0\u5b9d\u59d0\u59d0\u770b\u5230\u4e86\uff0c\u7ec8\u4e0d\u5927\u597d\u3002",
            "\u5999\u7389\uff1a\u4ece\u4f55\u5904\u6765\uff1f%\u8d3e\u5b9d\u7389\uff1a\u4ece\u6765\u5904\u6765\u3002%\u5999\u7389\uff1a\u4f60\u4eca\u65e5\u6709\u5584\u7f18\uff0c\u5750\u3002",
            "\u6674\u96ef\uff1a\u53bb\u53bb\u53bb\uff0c\u53c8\u6765\u54c4\u6211\u73a9\u4e86\uff0c\u8fd8\u4e0d\u53bb\u966a\u4f60\u90a3\u4e9b\u59b9\u59b9\u4eec\u53bb\u3002",
            "\u6674\u96ef\uff1a\u53ef\u522b\u8ba9\u4f60\u7684\u90a3\u4e9b\u59b9\u59b9\u4eec\u770b\u5230\u54e6\uff01",
            "\u88ad\u4eba\uff1a\u5c0f\u7956\u5b97\u83ab\u5149\u987e\u7740\u8d2a\u987d\uff0c\u8fd8\u662f\u6e29\u4e60\u6e29\u4e60\u529f\u8bfe\u7684\u597d\u3002\u5230\u65f6\u5019\u8001\u7237\u5b50\u95ee\u8d77\u6765\uff0c\u4e5f\u597d\u6709\u4e2a\u4ea4\u4ee3\u3002",
            "\u88ad\u4eba\uff1a\u5c0f\u7956\u5b97\u8fd9\u662f\u505a\u4ec0\u4e48\uff1f\u4e14\u5feb\u8d77\u6765\uff0c\u8ba9\u4eba\u770b\u5230\u4e86\u4e0d\u597d\u3002",
            "\u6211\u521a\u60f3\u5230\u4e86\u4e00\u4e2a\u6709\u610f\u601d\u7684\u9898\u76ee\uff0c\u4f60\u8981\u4e0d\u8981\u770b\u770b\uff1f",
            "\u4e0d\u9519\uff0c\u8fd8\u7b97\u6709\u4e9b\u89c1\u8bc6\u3002",
            "\u679c\u7136\u662f\u5934\u5446\u96c1\u3002",
            "\u5b9d\u5144\u5f1f\u6765\u7684\u6b63\u597d\uff0c\u529f\u8bfe\u6e29\u4e60\u7684\u5982\u4f55\u4e86\uff1f\u6211\u4e14\u8003\u4f60\u4e00\u8003\u3002",
            "\u7b54\u5f97\u4e0d\u9519\uff0c\u4f60\u5929\u5206\u672c\u662f\u9ad8\u7684\uff0c\u5982\u80fd\u7528\u529f\uff0c\u4e0d\u6101\u6ca1\u6709\u91d1\u699c\u9898\u540d\u4e4b\u65e5\u3002",
            "\u7b54\u9519\u4e86\uff0c\u770b\u6765\u8fd8\u9700\u7ee7\u7eed\u7528\u529f\u554a\u3002",
            "\u6709\u4e00\u9898\u8003\u4f60\u4e00\u8003\u3002", "\u5bf9\u3002", "\u9519\u3002",
            "\u7231\u54e5\u54e5\uff0c\u6765\u5e2e\u6211\u770b\u770b\u8fd9\u9053\u9898\u600e\u4e48\u7b54\u3002",
            "\u7b54\u5bf9\u4e86\uff01",
            "\u54ce\u5440\uff0c\u597d\u8c61\u4e0d\u5bf9\uff0c\u4f60\u518d\u60f3\u60f3\uff1f",
            "\u5f85\u6211\u6446\u4e00\u68cb\u5c40\uff0c\u770b\u770b\u4f60\u7684\u68cb\u827a\u53ef\u6709\u957f\u8fdb\u3002",
            "\u597d\u68cb\u3002",
            "\u82e5\u662f\u6211\u5982\u6b64\u5982\u6b64\uff0c\u4f60\u53c8\u5982\u4f55\u5e94\u4ed8\uff1f%\u8d3e\u5b9d\u7389\uff1a\u54ce\u5440\u3002",
            "\u5728\u8fd9\u513f\u4f60\u53ef\u4ee5\u63d0\u9ad8\u4f60\u7684\u4eba\u7f18\u54e6\uff0c\u4eba\u7f18\u9ad8\u4e86\u7684\u8bdd\u548c\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\u641e\u597d\u5173\u7cfb\u5c31\u5bb9\u6613\u5566\u3002\u65b9\u6cd5\u4e5f\u5f88\u7b80\u5355\uff0c\u4f60\u5148\u770b\u5f20\u8fd9\u4e9b\u59d0\u59d0\u59b9\u59b9\u7684\u753b\u50cf\uff0c\u518d\u4ece\u56db\u5f20\u56fe\u91cc\u6311\u51fa\u4f60\u521a\u624d\u770b\u5230\u7684\u90a3\u5f20\u5c31\u884c\u4e86\u3002",
            "\u773c\u529b\u4e0d\u9519\uff01",
            "\u600e\u4e48\u641e\u5f97\uff0c\u8fde\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\u90fd\u4e0d\u8ba4\u8bc6\u4e86\uff1f",
            "\u7231\u54e5\u54e5\uff0c\u54b1\u4eec\u6765\u6bd4\u8d5b\u9a91\u9a6c\u597d\u4e0d\u597d\uff1f\u89c4\u5219\u5f88\u7b80\u5355\u7684\uff0c\u4e00\u5171\u4e09\u4e2a\u56de\u5408\uff0c\u4f60\u53ea\u8981\u6bcf\u4e2a\u56de\u5408\u7ffb\u5f00\u4e00\u5f20\u5361\u7247\uff0c\u4f60\u7684\u9a6c\u5c31\u4f1a\u6309\u7167\u5361\u7247\u4e0a\u7684\u6307\u793a\u884c\u52a8\u4e86\u3002\u6700\u540e\u8c01\u5148\u5230\u7ec8\u70b9\uff0c\u8c01\u5c31\u7b97\u8d62\u4e86\uff01",
            "\u7231\u54e5\u54e5\uff0c\u60f3\u4e0d\u5230\u4f60\u9a91\u672f\u5982\u6b64\u4e4b\u9ad8\u660e\uff01",
            "\u600e\u6837\uff0c\u5dfe\u5e3c\u4e0d\u8ba9\u987b\u7709\u5427\uff01",
            "\u4e09\u59b9\u59b9\u4e0d\u5728\uff0c\u8fd8\u662f\u6539\u65e5\u518d\u6765\u5427\u3002",
            "\u7a7a\u8361\u8361\u7684\u8fde\u4e2a\u4eba\u4e5f\u6ca1\u6709\uff0c\u6211\u8fd8\u662f\u53bb\u522b\u5904\u597d\u4e86\u3002",
            "\u597d\u5026\u554a\u2026\u2026\u770b\u6765\u9700\u8981\u56de\u53bb\u4f11\u606f\u4f1a\u513f\u4e86\u3002",
            "\u597d\u7761\u554a\u597d\u7761\u2026\u2026\u4e00\u89c9\u9192\u6765\u771f\u662f\u795e\u6e05\u6c14\u723d\uff0c\u4e14\u51fa\u53bb\u8d70\u8d70\u3002",
            "\u55ef\uff0c\u5b9d\u59d1\u5a18\u548c\u6797\u59d1\u5a18\u5bf9\u5c0f\u7956\u5b97\u7684\u770b\u6cd5\u662f\u8fd9\u6837\u7684",
            "\u5c0f\u7956\u5b97\u5982\u4eca\u4e5f\u5927\u4e86\uff0c\u548c\u4f60\u90a3\u4e9b\u59d0\u59d0\u59b9\u59b9\uff0c\u8fd8\u662f\u907f\u4e9b\u5acc\u7591\u7684\u597d\u3002\u514d\u5f97\u4eba\u5bb6\u98ce\u8a00\u98ce\u8bed\u3002",
            "\u65f6\u5149\u98de\u901d\uff0c\u4f60\u548c%%\u5f00\u5fc3\u7684\u73a9\u800d\u7740\uff0c\u4e0d\u89c9\u5df2\u662f\u7ea2\u65e5\u897f\u6c89\u3002",
            "\u7b54\u5f97\u4e0d\u9519\uff0c\u4f60\u5929\u5206\u672c\u662f\u9ad8\u7684\uff0c\u5982\u80fd\u7528\u529f\uff0c\u4e0d\u6101\u6ca1\u6709\u91d1\u699c\u9898\u540d\u4e4b\u65e5\u3002",
            "\u9a6c\u9a6c\u864e\u864e\uff0c\u5bf9\u4e86\u4e24\u4e2a\uff0c\u8fd8\u8981\u7ee7\u7eed\u52aa\u529b\u3002",
            "\u7b54\u9519\u4e86\u4e24\u4e2a\uff0c\u770b\u6765\u8fd8\u9700\u7ee7\u7eed\u7528\u529f\u554a\u3002",
            "\u5168\u90fd\u9519\u4e86\uff0c\u4f60\u6700\u8fd1\u53c8\u6ca1\u597d\u597d\u770b\u4e66\u3002",
            "\u8d3e\u5b9d\u7389\uff1a\u59b9\u59b9\u53c8\u8981\u5403\u836f\uff1f\u4e0d\u5982\u6211\u6765\u5e2e\u4f60\u714e\u836f\u5427\u3002%\u7d2b\u9e43\uff1a\u96be\u5f97\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\uff0c\u4f60\u5148\u770b\u6211\u914d\u4e00\u904d\u836f\uff0c\u7136\u540e\u987a\u5e8f\u4f9d\u6837\u846b\u82a6\u5c31\u53ef\u4ee5\u4e86\u3002%\u8d3e\u5b9d\u7389\uff1a\u597d\u3002",
            "\u7d2b\u9e43\uff1a\u4e0d\u9519\u3002\u4e8c\u7237\u771f\u662f\u5929\u8d4b\u8fc7\u4eba\uff0c\u5a62\u5b50\u8fd9\u5c31\u7ed9\u59d1\u5a18\u7aef\u53bb\u3002",
            "\u7d2b\u9e43\uff1a\u4e0d\u6210\uff0c\u8fd8\u662f\u5a62\u5b50\u6765\u5427\uff0c\u4e8c\u7237\u6709\u8fd9\u4efd\u5fc3\u59d1\u5a18\u5c31\u5f88\u9ad8\u5174\u4e86\u3002"};
    /**
     * Entries 0..4 are the endings chosen through endingIndex. The last entry is the closing line
     * that drawEndingText shows once the text is scrolled to its end. Each '%' starts a new line,
     * and lines are wrapped further at 9 characters by substringSlot.
     */
    static final String[] endingTexts = {"\u3000\u3000\u8fd9\u4e00\u65e5\u5b9d\u7389\u6b63\u5728\u9edb\u7389\u623f\u4e2d\u95f2\u5750\uff0c\u5ffd\u7136\u9053\u201c\u597d\u59b9\u59b9\uff0c\u6211\u4eec\u4e00\u751f\u4e00\u4e16\u4e5f\u4e0d\u8981\u5206\u79bb\uff0c\u597d\u4e0d\u597d\uff1f\u201d%\u3000\u3000\u9edb\u7389\u8fd8\u672a\u7b54\u8bdd\uff0c\u5ffd\u7136\u5929\u7a7a\u4e2d\u4f20\u6765\u4e00\u9635\u7f25\u7f08\u7684\u4ed9\u4e50\uff0c\u82e5\u6709\u82e5\u65e0\u3002%\u3000\u3000\u5b9d\u7389\u5374\u8df3\u4e86\u8d77\u6765\uff0c\u5bf9\u7740\u7a7a\u4e2d\u558a\u9053\u201c\u795e\u4ed9\u59d0\u59d0\uff0c\u662f\u4f60\u4e48\uff1f\u201d%\u3000\u3000\u201c\u4e00\u4e2a\u662f\u9606\u82d1\u4ed9\u8469\uff0c\u4e00\u4e2a\u662f\u7f8e\u7389\u65e0\u7455\u3002\u82e5\u8bf4\u6ca1\u5947\u7f18\uff0c\u4eca\u751f\u504f\u53c8\u9047\u7740\u4ed6\uff0c\u82e5\u8bf4\u6709\u5947\u7f18\uff0c\u5982\u4f55\u5fc3\u4e8b\u7ec8\u865a\u5316\uff1f\u4e00\u4e2a\u6789\u81ea\u55df\u5440\uff0c\u4e00\u4e2a\u7a7a\u52b3\u7275\u6302\u3002\u4e00\u4e2a\u662f\u6c34\u4e2d\u6708\uff0c\u4e00\u4e2a\u662f\u955c\u4e2d\u82b1\u3002\u60f3\u773c\u4e2d\u80fd\u6709\u591a\u5c11\u6cea\u73e0\u513f\uff0c\u600e\u7ecf\u5f97\u79cb\u6d41\u5230\u51ac\u5c3d\uff0c\u6625\u6d41\u5230\u590f\uff01\u201d\u7a7a\u4e2d\u5e76\u65e0\u4eba\u7b54\u8bdd\uff0c\u5374\u4f20\u6765\u8fd9\u4e48\u4e00\u6bb5\u3002%\u3000\u3000\u4e00\u66f2\u300a\u6789\u51dd\u7709\u300b\u7f62\uff0c\u4e8c\u4eba\u7686\u90fd\u6d41\u4e0b\u6cea\u6765\u3002\u90a3\u4ed9\u4e50\u5374\u8fd8\u4e0d\u80af\u505c\uff0c\u5ffd\u53c8\u4e00\u4eba\u65a5\u9053\u201c\u788c\u788c\u7ea2\u5c18\uff0c\u604b\u65e0\u53ef\u604b\uff0c\u4f55\u4e0d\u901f\u5f52\uff01\u201d%\u3000\u3000\u7b2c\u4e8c\u65e5\uff0c\u56ed\u5185\u904d\u5bfb\u4e0d\u89c1\u5b9d\u9edb\u4e8c\u4eba\u7684\u8e2a\u5f71\uff0c\u95ee\u8d77\u7d2b\u9e43\uff0c\u8bf4\u9053\u4e8c\u4eba\u643a\u624b\u98de\u5347\u53bb\u4e86\uff0c\u4f17\u4eba\u867d\u4e0d\u80af\u4fe1\uff0c\u4f46\u8fd9\u7d2b\u9e43\u662f\u4e2a\u4e0d\u80af\u8bf4\u8c0e\u7684\uff0c\u53c8\u51e0\u65e5\u5bfb\u4e0d\u5230\uff0c\u53ea\u5f97\u7531\u5b83\u53bb\u4e86\u3002",
            "\u3000\u3000\u5374\u8bf4\u8fd9\u5b9d\u7389\u548c\u5b9d\u9497\u611f\u60c5\u65e5\u6df1\uff0c\u8d3e\u6bcd\u770b\u5728\u5fc3\u91cc\uff0c\u5e73\u65e5\u4e5f\u6b22\u559c\u8fd9\u5b9d\u9497\u7684\u6301\u91cd\uff0c\u4e8e\u662f\u62e9\u4e86\u4e2a\u65e5\u5b50\uff0c\u4fbf\u8981\u4ee4\u4e8c\u4eba\u5b8c\u5a5a\u3002%\u3000\u3000\u4f17\u4eba\u8d77\u521d\u8fd8\u62c5\u5fc3\u90a3\u9edb\u7389\uff0c\u8c01\u77e5\u5979\u542c\u4e86\u4e4b\u540e\uff0c\u53ea\u6de1\u6de1\u9053\u4e86\u58f0\u8d3a\u559c\uff0c\u4fbf\u4e0d\u518d\u6709\u5176\u4ed6\u8868\u793a\u3002%\u3000\u3000\u8fd9\u65e5\u4e8c\u4eba\u5f85\u5165\u6d1e\u623f\u4e4b\u9645\uff0c\u5ffd\u7136\u4e0d\u77e5\u4f55\u5904\u4f20\u6765\u4e00\u9635\u4e50\u58f0\uff0c\u4f3c\u6709\u4eba\u4f4e\u58f0\u541f\u5531\u201c\u90fd\u9053\u662f\u91d1\u7389\u826f\u59fb\uff0c\u4ffa\u53ea\u5ff5\u6728\u77f3\u524d\u76df\u3002\u7a7a\u5bf9\u7740\uff0c\u5c71\u4e2d\u9ad8\u58eb\u6676\u83b9\u96ea\uff0c\u7ec8\u4e0d\u5fd8\uff0c\u4e16\u5916\u4ed9\u59dd\u5bc2\u5bde\u6797\u3002\u53f9\u4eba\u95f4\uff0c\u7f8e\u4e2d\u4e0d\u8db3\u4eca\u65b9\u4fe1\u3002\u7eb5\u7136\u662f\u9f50\u7709\u4e3e\u6848\uff0c\u5230\u5e95\u610f\u96be\u5e73\u3002\u201d%\u3000\u3000\u5b9d\u9497\u770b\u90a3\u5b9d\u7389\u65f6\uff0c\u5df2\u662f\u75f4\u75f4\u542c\u5f97\u5165\u4e86\u795e\uff0c\u5fc3\u5934\u4e5f\u96be\u514d\u60c6\u6005\u201c\u5728\u4ed6\u5fc3\u91cc\uff0c\u7ec8\u662f\u96be\u653e\u4e0b\u6797\u59b9\u59b9\u7684\u4e86\u3002\u201d\u4e00\u5ff5\u53ca\u6b64\uff0c\u66f4\u89c9\u5f53\u60dc\u53d6\u773c\u524d\u4eba\uff0c\u4e8e\u662f\u7275\u4e86\u4e0b\u5b9d\u7389\u7684\u624b\uff0c\u4f4e\u58f0\u8bf4\u201c\u6211\u4eec\u8fdb\u53bb\u5427\u3002\u201d",
            "\u3000\u3000\u5374\u8bf4\u8fd9\u7d2b\u9e43\u6c14\u6025\uff0c\u4e5f\u987e\u4e0d\u5f97\u4ec0\u4e48\u4fbf\u5077\u5077\u6e9c\u5230\u6021\u7ea2\u9662\u91cc\uff0c\u60f3\u770b\u770b\u8fd9\u5b9d\u7389\u5982\u4eca\u662f\u4ec0\u4e48\u6a21\u6837\u3002%\u3000\u3000\u5374\u8bf4\u5b9d\u7389\u867d\u7136\u5931\u7389\u660f\u8069\uff0c\u4f46\u51e4\u59d0\u6b64\u8ba1\u679c\u7136\u6b79\u6bd2\uff0c\u4ed6\u5982\u4eca\u53ea\u5f53\u8981\u8fce\u5a36\u9edb\u7389\uff0c\u771f\u4e43\u662f\u4ece\u53e4\u81f3\u4eca\u5929\u4e0a\u4eba\u95f4\u7b2c\u4e00\u4ef6\u7545\u5fc3\u6ee1\u610f\u7684\u4e8b\u4e86\uff0c\u90a3\u8eab\u5b50\u987f\u89c9\u5065\u65fa\u8d77\u6765\uff0c\u7d2b\u9e43\u770b\u5230\uff0c\u53c8\u662f\u751f\u6c14\u53c8\u662f\u4f24\u5fc3\u3002%\u3000\u3000\u5f85\u5230\u5b9d\u7389\u5b9d\u9497\u62dc\u8fc7\u5802\u884c\u8fc7\u793c\uff0c\u5c06\u5165\u6d1e\u623f\u4e4b\u65f6\uff1b\u5ffd\u95fb\u95e8\u5916\u6709\u54c0\u53f7\u4e4b\u58f0\uff0c\u8fd9\u5b9d\u7389\u867d\u7136\u660f\u8069\uff0c\u5374\u4e5f\u5403\u4e86\u4e00\u60ca\uff0c\u5fd9\u62e6\u4f4f\u4e00\u4e2a\u4e2b\u73af\u95ee\u9053\u201c\u5916\u9762\u8fd9\u662f\u600e\u4e48\u4e86\uff1f\u201d%\u3000\u3000\u5374\u4e5f\u662f\u5de7\uff0c\u8fd9\u4e2b\u73af\u6070\u662f\u96ea\u96c1\u2014\u2014\u5f53\u65f6\u51e4\u59d0\u547d\u5979\u6276\u65b0\u4eba\u51fa\u6765\uff0c\u597d\u6559\u5b9d\u7389\u4e0d\u7591\uff0c\u53ea\u56e0\u5979\u662f\u9edb\u7389\u4ece\u5bb6\u91cc\u5e26\u6765\u7684\u3002\u5f53\u4e0b\u96ea\u96c1\u5fc3\u4e2d\u607c\u6781\u5b9d\u7389\uff0c\u6ca1\u597d\u6c14\u5730\u7b54\u9053\uff1a\u201c\u6797\u59b9\u59b9\u5f52\u5929\u5566\uff01\u8c05\u4f60\u4e5f\u4e0d\u653e\u5728\u5fc3\u4e0a\uff0c\u597d\u597d\u7684\u505a\u4f60\u7684\u65b0\u90ce\u5b98\u7f62\uff01\u201d%\u3000\u3000\u5b9d\u7389\u542c\u5f97\uff0c\u53ea\u6014\u5f97\u4e00\u6014\uff0c\u4fbf\u660f\u8ff7\u8fc7\u53bb\u3002",
            "\u3000\u3000\u5374\u8bf4\u81ea\u6674\u96ef\u6b7b\u540e\uff0c\u5b9d\u7389\u4fbf\u9547\u65e5\u5fc3\u795e\u4e0d\u5b81\uff0c\u8336\u996d\u4e0d\u601d\u3002\u8fde\u5b9d\u9497\u6216\u9edb\u7389\u6765\u627e\u4ed6\uff0c\u4e5f\u5e38\u5e38\u88ab\u4ed6\u63a8\u800c\u4e0d\u89c1\u3002%\u3000\u3000\u8fd9\u65e5\u665a\u996d\u65f6\u5206\uff0c\u88ad\u4eba\u7167\u4f8b\u53bb\u53eb\u5b9d\u7389\u5403\u996d\uff0c\u8fde\u53eb\u51e0\u58f0\u5374\u4e0d\u542c\u6709\u4eba\u56de\u7b54\u3002\u88ad\u4eba\u7565\u7565\u6709\u4e9b\u614c\u795e\uff0c\u63a8\u95e8\u770b\u65f6\uff0c\u4e0d\u89c1\u5b9d\u7389\uff0c\u5374\u53d1\u73b0\u4e86\u4e00\u5c01\u4fe1\u3002%\u3000\u3000\u4fe1\u5f88\u957f\uff0c\u5927\u81f4\u662f\u8bf4\u4ed6\u59cb\u7ec8\u5bf9\u6674\u96ef\u4e4b\u6b7b\u4e0d\u80fd\u91ca\u6000\uff0c\u5982\u4eca\u95fb\u5f97\u6674\u96ef\u6210\u4e86\u8299\u84c9\u82b1\u795e\uff0c\u4ed6\u51b3\u5b9a\u4e5f\u53bb\u4fee\u4ed9\uff0c\u4ee5\u4fbf\u65e9\u65e5\u76f8\u89c1\uff1b\u6700\u540e\u5219\u662f\u8bf7\u6c42\u7236\u6bcd\u5fd8\u4e86\u4ed6\u8fd9\u4e2a\u4e0d\u5b5d\u5b50\u3002%\u3000\u3000\u88ad\u4eba\u770b\u5b8c\u4fe1\uff0c\u5e76\u6ca1\u6709\u53bb\u544a\u8bc9\u738b\u592b\u4eba\u6216\u8005\u8d3e\u653f\uff0c\u53cd\u800c\u75f4\u75f4\u51fa\u795e\u4e86\u4e00\u4f1a\uff0c\u7136\u540e\u6d41\u4e0b\u4e24\u884c\u6cea\u6765\u3002",
            "\u3000\u3000\u5e38\u8a00\u9053\u4eba\u65e0\u767e\u65e5\u597d\uff0c\u82b1\u65e0\u5343\u65e5\u7ea2\uff0c\u7aef\u7684\u4e0d\u9519\u3002\u522b\u7684\u4e0d\u8bf4\uff0c\u4fbf\u662f\u8fd9\u663e\u8d6b\u4e00\u65f6\u7684\u8d3e\u5e9c\uff0c\u8bf4\u6563\u65f6\uff0c\u4e5f\u5c31\u8fd9\u4e48\u6563\u4e86\u3002%\u3000\u3000\u67e5\u6284\u5927\u89c2\u56ed\u65f6\uff0c\u4eba\u4eba\u81ea\u5371\uff0c\u65e0\u6687\u65c1\u987e\uff1b\u597d\u5bb9\u6613\u5f97\u4e2a\u5b89\u987f\u4e0b\u6765\uff0c\u68c0\u70b9\u4eba\u6570\uff0c\u5374\u53d1\u73b0\u4e0d\u89c1\u4e86\u90a3\u5b9d\u7389\u3002\u4f17\u4eba\u904d\u5bfb\u4e0d\u7740\uff0c\u4e5f\u53ea\u597d\u4f5c\u7f62\u4e86\u3002%\u3000\u3000\u8fd9\u65e5\u5929\u6c14\u4e4d\u5bd2\u4e0b\u96ea\uff0c\u8d3e\u653f\u5fc3\u4e2d\u6c14\u95f7\uff0c\u72ec\u81ea\u4e00\u4eba\u5728\u57ce\u4e2d\u95f2\u901b\uff1b\u62ac\u5934\u5ffd\u89c1\u5fae\u5fae\u7684\u96ea\u5f71\u91cc\u9762\u4e00\u4e2a\u4eba\uff0c\u5149\u7740\u5934\uff0c\u8d64\u7740\u811a\uff0c\u8eab\u4e0a\u62ab\u7740\u4e00\u9886\u5927\u7ea2\u7329\u7329\u6be1\u7684\u6597\u7bf7\uff0c\u5411\u8d3e\u653f\u5012\u8eab\u4e0b\u62dc\u3002\u8d3e\u653f\u5c1a\u672a\u8ba4\u6e05\uff0c\u6b32\u5f85\u6276\u4f4f\u95ee\u4ed6\u662f\u8c01\u3002\u90a3\u4eba\u5df2\u62dc\u4e86\u56db\u62dc\uff0c\u7ad9\u8d77\u6765\u6253\u4e86\u4e2a\u95ee\u8baf\u3002\u8d3e\u653f\u624d\u8981\u8fd8\u63d6\uff0c\u8fce\u9762\u4e00\u770b\uff0c\u4e0d\u662f\u522b\u4eba\uff0c\u5374\u662f\u5b9d\u7389\u3002\u8d3e\u653f\u5403\u4e00\u5927\u60ca\uff0c\u5fd9\u95ee\u9053\uff1a\u201c\u53ef\u662f\u5b9d\u7389\u4e48\uff1f\u201d\u90a3\u4eba\u53ea\u4e0d\u8a00\u8bed\uff0c\u4f3c\u559c\u4f3c\u60b2\u3002\u8d3e\u653f\u53c8\u95ee\u9053\uff1a\u201c\u4f60\u82e5\u662f\u5b9d\u7389\uff0c\u5982\u4f55\u8fd9\u6837\u6253\u626e\uff0c\u8dd1\u5230\u8fd9\u91cc\uff1f\u201d\u5b9d\u7389\u672a\u53ca\u56de\u8a00\uff0c\u53ea\u89c1\u6765\u4e86\u4e00\u50e7\u4e00\u9053\uff0c\u5939\u4f4f\u5b9d\u7389\u8bf4\u9053\uff1a\u201c\u4fd7\u7f18\u5df2\u6bd5\uff0c\u8fd8\u4e0d\u5feb\u8d70\uff01\u201d\u8bf4\u7f62\u4e09\u4e2a\u4eba\u98d8\u7136\u800c\u53bb\uff0c\u4e0d\u77e5\u6240\u8e2a\u3002",
            "-=\u5b8c=-"};

    /**
     * One row per area (0..7). Each entry is an action id that indexes actionNames and selects a
     * branch of handleKey's mode 2 switch. computeVisibleActions may hide some, and
     * availableActions then stores positions in this row, not the ids themselves.
     */
    static final int[][] actionTable = {
            {6,7,5,4},
            {0,17,2,3,8,4},
            {0,18,2,3,8,4},
            {0,14,3,4},
            {0,1,2,11,12,15},
            {0,1,2,13,15},
            {0,16,3,9,4},
            {0,16,3,10,4}
    };
    /**
     * One row per map room, giving the room reached by each key: column 0 for slot 2, 1 for slot
     * 4, 2 for slot 6 and 3 for slot 8. For example, from room 0 slot 6 moves to navTable[0][2] =
     * 1, while slot 8 reads navTable[0][3] = 0 and stays put.
     */
    static final int[][] navTable = {
            {3,0,1,0},
            {5,0,4,1},
            {2,6,2,6},
            {3,3,5,0},
            {5,1,4,4},
            {6,3,6,1},
            {2,5,2,5}
    };
    /**
     * drawRoomMap puts the room marker three pixels left of the x value at the y value, and the
     * outlined room name 13 pixels above it; room 0's marker is therefore drawn at (28, 168).
     */
    static final int[] mapCursorPos = {31,168,80,165,143,42,27,115,109,175,89,124,138,88};

    /**
     * Twenty gallery entries, unlocked by script opcode type 1. They are stored apart from the
     * save through saveRecord(true) and loadRecord(true), so they survive starting a new game.
     */
    static boolean[] galleryUnlocked;

    /**
     * Loop condition of run; only the exit state (10) clears it, after which the MIDlet is
     * destroyed.
     */
    private boolean running;

    /**
     * Created and seeded from the clock in startGame, so randomInt must not be called before
     * loading begins.
     */
    static Random random;
    /**
     * Selects both the tick logic and the paint: 8 loading, 2 main menu, 3 gallery, 6 help, 1 in
     * play, 10 exit. run starts it at 8.
     */
    int screenState = 0;
    /**
     * Counts ticks in the loading state only: startGame runs when it reads 1 and the menu appears
     * once it passes 10.
     */
    int stateTicks = 0;
    /**
     * Shared by the main menu (item), the gallery (entry 0..19) and help (first visible line), so
     * each switch between these screens sets it.
     */
    int menuIndex = 0;
    Image loadingImage;
    /**
     * Animation clock for the menu sparks, race sprites and blinking cursors. In the main menu it
     * gains two per tick and wraps at 10000; in other states it gains one per tick and wraps past
     * 100000000.
     */
    private long frameCounter = 0;
    /**
     * Set at the end of startGame, even when loadAssets has caught an error, and checked before
     * leaving the loading screen.
     */
    boolean gameReady = false;
    /**
     * Bit n is set while the key mapped to slot n is held; handleKey receives it as heldKeys.
     */
    int keyMask = 0;
    /**
     * Slot 15 means "no key". updateState takes lastKey and resets it to 15 as each tick starts, so
     * each press is handled exactly once, and a press during a tick waits for the next one.
     */
    int lastKey = 15;
    /**
     * Chosen at random as 0 or 1 on each start and used to pick the title background and figure
     * tiles in drawMainMenu.
     */
    int startVariant;
    Image titleImage;
    /**
     * Drives the loading bar: drawLoading draws one small block per step, and loadAssets raises it
     * to 20 as each resource finishes.
     */
    int loadStep = 0;

    /**
     * Play sub-state read by handleKey and drawScene: 1 map, 2 area actions, 3 status pages, 4
     * quiz, 5 event picture, 6 go problem, 7 word puzzle, 10 and 11 picture memory, 12 card race,
     * 13 and 14 sequence game, 20 ending.
     */
    int gameMode;
    /**
     * Row of actionTable for the current location (0..7). It also selects the scene tile in
     * drawArea and which stats an action changes.
     */
    int area;
    /**
     * Map room last entered (0..3) while inside an area, or -1 after leaving to the map. drawArea
     * uses it as the header tile, drawScene draws the map behind an event picture when it is -1,
     * and runScript's move opcode tests it.
     */
    int prevArea;
    /**
     * Shared selection index: map room in mode 1, position in availableActions in mode 2, answer
     * row in the quiz, and first visible line of the ending in mode 20. computeVisibleActions
     * resets it to 0.
     */
    int cursor;
    /**
     * Chapter indexes daysInMonth; reaching 12 sends handleKey into the ending.
     */
    int chapter;
    int day;
    /**
     * Half-days already spent on the current day; advanceTime rolls it over at 2.
     */
    int timeTick;
    /**
     * gameMode to restore when an event picture (mode 5) is confirmed.
     */
    int returnMode;
    boolean showingMenu;
    boolean showingMessage;
    /**
     * Highlighted row of saveMenuItems in the pause overlay. It wraps at both ends and is not
     * reset when the overlay opens, so the overlay reopens on the last row used.
     */
    int menuCursor;
    /**
     * Number of pages in messageText as counted by countDoubleSlots. messageTick is the page on
     * screen, and the message closes when a key moves messageTick up to this value.
     */
    int messageLength;
    int messageTick;
    // 0 shows the status page, 1 the affection page
    int statPage;
    /**
     * Unfold step of the event picture, 0..32, one step per tick, clipping the panel to animFrame
     * * 4 pixels. The confirm key does nothing in mode 5 until it reaches 32.
     */
    int animFrame;
    /**
     * Start time of the timed games. handleKey keeps moving it forward while a message is open in
     * modes 10 and 13, so the limit counts from when the message closes.
     */
    long eventStartTime;

    String messageText;
    /**
     * Positions in actionTable[area] whose actions are shown, built by computeVisibleActions; its
     * length bounds cursor in mode 2.
     */
    int[] availableActions;

    /**
     * Indices 0..4 are the five status bars, 5 is energy, and 6..11 are the values
     * computeVisibleActions compares per area before offering closer actions.
     */
    int[] stats = new int[13];
    /**
     * Days per chapter for chapters 0..12; advanceTime starts the next chapter after the listed
     * day.
     */
    int[] daysInMonth = {30,29,30,30,29,30,29,30,29,29,30,29,30};

    /**
     * Text and portrait index drawn by drawSceneDialog, or -1 for none. triggerEvents sets it from
     * event header byte 0 and handleKey switches it to byte 1 on confirmation.
     */
    int activeEvent = -1;
    /**
     * Ending chosen by handleKey in mode 20 and used to index endingTexts; -1 until then.
     */
    int endingIndex = -1;

    /**
     * Sprite sheets built from chunks 0..5 of the packed image resource in loadAssets; the screens
     * after loading draw through their drawTile calls, so none of them can be used earlier.
     */
    static SpriteSheet iconSheet;
    static SpriteSheet headerSheet;
    static SpriteSheet uiSheet;
    static SpriteSheet portraitSheet;
    static SpriteSheet puzzleSheet;
    static SpriteSheet cardSheet;

    /**
     * Becomes true when drawEndingText shows the closing line, which lets confirm return to the
     * main menu. It is only ever set inside paint.
     */
    boolean endingReady;
    /**
     * Number of event-owned scripts, read as a signed byte in loadTextTable. It sizes
     * eventHeaders, mapScripts, eventDoneFlags and part of the save record, so the save layout
     * depends on the loaded data.
     */
    static int eventCount;
    static int extScriptCount;
    static int opcodeCount;
    static int textCount;

    /**
     * One script per event header. Each entry is an opcode index into the parallel opcodes, opArg1
     * and opArg2 tables.
     */
    static short[][]    mapScripts;
    /**
     * Scripts reached only by taking a choice, addressed through activeScript as 10000 + index.
     */
    static short[][]    extScripts;
    /**
     * Twenty-one condition bytes per event; the byte layout is read in checkEventConditions and
     * triggerEvents.
     */
    static byte[][]     eventHeaders;

    /**
     * Parallel opcode tables: opcodes holds each entry's type, opArg1 and opArg2 its operands.
     * opArg2 is read from the file only for types above 1 and stays 0 otherwise.
     */
    static byte[]       opcodes;
    static byte[]       opArg1;
    static byte[]       opArg2;
    /**
     * 64 story flags set by opcode type 2 and tested by event headers, whose encoding reaches flag
     * indexes 0..63. They are static, so resetGame and loadRecord must overwrite them on each
     * start.
     */
    static boolean[]    flags = new boolean[64];
    /**
     * Marks an event whose script has run to its end or whose choice was taken, so triggerEvents
     * skips it from then on.
     */
    static boolean[]    eventDoneFlags;
    /**
     * Inclusive character range of each '|'-separated text segment in textBlob; callers read it
     * with substring(start, end + 1).
     */
    static short[]      textStart;
    static short[]      textEnd;
    static String       textBlob;

    /**
     * Running script: -1 for none, 0..eventCount - 1 for an event script, 10000 and up for
     * extScripts[activeScript - 10000].
     */
    static int activeScript;
    /**
     * Index of the current opcode in the running script. It is -1 while an event picture waits, so
     * the first confirm advances it to 0.
     */
    static int scriptPos;
    /**
     * Selected option of a choice opcode, wrapped to 0..choiceCount - 1 by the move keys.
     */
    static int choiceIndex;
    static int choiceCount;

    /**
     * Text of the current choice: the question, then each option after a '%'.
     */
    String choiceText;

    /**
     * True only while handleKey calls triggerEvents on behalf of an action, so events with an
     * action condition (header byte 19) can fire then and never from the map scan.
     */
    boolean inAction = false;

    /**
     * Maps each of the ten race grid cells, indexed cursorY * 5 + cursorX, to a shuffled card
     * value 0..9.
     */
    int[] cardValues = new int[10];
    /**
     * Cards already turned; confirming one again does nothing.
     */
    boolean[] cardFlipped = new boolean[10];
    /**
     * Per-lane scroll speed in pixels per tick. Both start at 8; each flip adds the card's step to
     * lane 0 and a fixed 4 to lane 1.
     */
    int[] moveDelta = new int[2];
    /**
     * Per-lane scenery scroll, reduced by moveDelta every tick and wrapped into 0..99 by
     * drawCardGame.
     */
    int[] posOffset = new int[2];
    /**
     * Lane positions the horse sprites move toward, one pixel per tick; targetPos[0] = -1 stops
     * lane 0's horse being drawn.
     */
    int[] targetPos = new int[2];
    /**
     * Current lane positions; each horse is drawn at x = 58 + curPos[lane].
     */
    int[] curPos = new int[2];

    /**
     * Cards turned so far; reaching 3 ends the race and 4 marks the result as shown.
     */
    int flipCount;
    /**
     * Lead of lane 0 over lane 1 in 10-pixel steps; a final value of 0 or more sets winnerIsBaoyu.
     */
    int progress;
    boolean winnerIsBaoyu;

    /**
     * answerKey is the random tile sequence to memorise, playerAnswer the tiles picked so far,
     * answerIndex how many have been picked, and answerLength the size of both.
     */
    int[] answerKey;
    int[] playerAnswer;
    int answerLength;
    int answerIndex;

    /**
     * Quiz entries parsed from chunk 0, each a '|'-separated segment of quizBlob located by
     * quizStart and quizEnd.
     */
    int quizCount;
    short[] quizStart;
    short[] quizEnd;
    String quizBlob;

    /**
     * Slot 0 is the question, slot 1 the right answer, slots 2..4 the wrong ones.
     */
    String[] quizChoices = new String[5];
    /**
     * Stat index read from the end of the quiz entry; a right answer adds 5 to that stat.
     */
    int quizTarget;

    /**
     * Display order of the four answers: row k shows quizChoices[choiceOrder[k] + 1], so the right
     * answer is on the row whose value is 0.
     */
    int[] choiceOrder = new int[4];

    /**
     * Row 0 is the picture to memorise and rows 1..4 the four candidates; column k says whether
     * overlay part k is drawn.
     */
    boolean[][] puzzleGrid = new boolean[5][5];
    /**
     * Which of the four puzzle pictures (0..3) is used; its tiles start at puzzleImage * 6, the
     * base image followed by its five parts.
     */
    int puzzleImage;
    /**
     * The answer game's time limit, which its on-screen countdown also shows.
     */
    static int countdownSeconds = 10;
    /**
     * For each picture, five (x, y) offsets of overlay parts 1..5 from the picture's top-left
     * corner.
     */
    byte[][] puzzleOffsets = {
            {8,5,42,5,2,45,27,46,13,63},
            {0,16,16,10,13,48,28,61,58,45},
            {0,42,19,16,37,19,50,11,37,58},
            {10,15,27,7,32,25,60,19,64,60}
    };

    /**
     * Copy of the chosen board: 120 cells row by row, 12 columns by 10 rows, where 0 is empty, 1
     * and 2 are drawn with ui tiles 4 and 5 and 3 is the scoring cell; then the prompt index at
     * 120 and the level at 121.
     */
    byte[] goBoard;
    /**
     * goBoardCount boards of 122 bytes each. The last byte of a board (offset 121) is its level,
     * which selectGoBoard matches against.
     */
    byte[] goBoards;
    /**
     * Cursor shared by the race card grid, the go board, the picture choice and the sequence
     * palette; each mode bounds or wraps it itself.
     */
    int cursorX;
    int cursorY;
    int goBoardCount;

    /**
     * Word puzzles from chunk 1. For puzzle w, wordSlots[14w..14w + 13] holds seven (x, y) cell
     * pairs, four word starts then three blank positions, and wordTexts[w] holds 37 characters:
     * four 7-letter words and then three decoys for each blank.
     */
    int wordCount;
    byte[] wordSlots;
    String[] wordTexts;
    int wordIndex;

    /**
     * Pick made for each blank: 0 is the real letter, 1..3 a decoy.
     */
    int[] guessSlots = new int[3];
    /**
     * For each blank, a shuffled order of the four candidates 0..3 shown left to right.
     */
    int[][] letterChoices = new int[3][4];
    /**
     * Blank being filled, 0..2; reaching 3 ends the puzzle.
     */
    int guessPos;
    /**
     * Highlighted candidate 0..3; when the puzzle ends handleKey reuses it to count correct
     * blanks.
     */
    int letterCursor;
    /**
     * Real letter of each blank, captured while drawWordGame lays out the words.
     */
    char[] guessLetters = new char[3];

    /**
     * Race scenery as (tile, x, y) triples: cardSheet tile 19 + value, drawn at x plus the lane's
     * scroll and y within the lane.
     */
    int[] sceneryData = {2, -12, 0, 1, 0, 2, 2, 18, 0, 0, 38, 5, 1, 59, 2, 0, 69, 5, 2, 91, 0, 1, 103, 2};
    /**
     * Set to inputDelayMax whenever the action cursor moves and counted down on each mode 2 tick.
     */
    int inputDelay = 0;
    int inputDelayMax = 3;

    /**
     * Enters full-screen mode and starts the game thread at once; run then shows the loading
     * screen and does all loading on that thread.
     */
    public StoryCanvas( GameMidlet parentMidlet )
    {
        midlet = parentMidlet;

        showingMenu = false;
        showingMessage = false;

        setFullScreenMode(true);
        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Opens a resource made of chunks, each a big-endian unsigned 16-bit length followed by that
     * many bytes, and skips the first skipCount chunks. The stream is left on the next chunk's
     * length prefix, which the loaders read and discard with readShort. For example skipCount 3
     * passes over chunks 0, 1 and 2.
     */
    private DataInputStream openStream(String path, int skipCount) throws IOException {
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream dataStream = new DataInputStream(stream);

        for (int i = 0; i < skipCount; i++) {
            int chunkLength = dataStream.readUnsignedShort();
            dataStream.skip(chunkLength);
        }
        return dataStream;
    }

    /**
     * Returns the body of chunk index, reading the length prefix that openStream leaves in place
     * and then exactly that many bytes.
     */
    private byte[] readChunk(String path, int index) throws IOException {
        DataInputStream ds = openStream(path, index);
        int chunkLength = ds.readUnsignedShort();
        byte[] data = new byte[chunkLength];
        ds.readFully(data);
        ds.close();
        return data;
    }

    /**
     * Only records the key; the game thread acts on it at its next tick.
     */
    public final void keyPressed(int keyCode) {
        keyMask |= 1 << keyToSlot(keyCode);
        lastKey = keyToSlot(keyCode);
    }

    /**
     * Maps key codes to slots 0..15. Digit keys give their own digit, star 10 and pound 11. Codes
     * whose absolute value is 1, 2, 5 or 6 join slots 2, 4, 6 and 8, the same slots as the digit
     * moves; 20, 10 and 23 share confirm slot 5, and 22 and 21 join 10 and 11. Anything else gives
     * 15, the no-key value.
     */
    private int keyToSlot(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 1:
                return 2;
            case 2:
                return 4;
            case 5:
                return 6;
            case 6:
                return 8;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
            case KEY_NUM0:
                return 0;
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            case 22:
                return 10;
            case 21:
                return 11;
            case 20:
                return 5;
            case 10:
                return 5;
            case 23:
                return 5;
            default:
                return 15;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing key '0' sets energy to full.
        if (keyCode == KEY_NUM0)
            stats[5] = 1000;
        keyMask &= ~(1 << keyToSlot(keyCode));
    }

    /**
     * Reduces the absolute value of nextInt modulo bound; a bound of 0 throws ArithmeticException.
     */
    private static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Runs once on the game thread during loading: seeds random, picks startVariant, clears the
     * gallery and refills it from its store if present, then loads all data and images. gameReady
     * is set last, so the menu is not entered before loading ends.
     */
    private void startGame() throws Exception {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        frameCounter = 0;
        startVariant = randomInt(2);
        // Cleared first so that a missing gallery store leaves every entry locked.
        galleryUnlocked = new boolean[20];
        for (int i = 0; i < 20; i++) {
            galleryUnlocked[i] = false;
        }

        // Players must exist before the loading state starts track 0 on leaving for the menu.
        SoundPlayer.loadPlayers();

        // Reading the gallery before loadAssets works because it only fills galleryUnlocked and
        // needs none of the script tables.
        if (recordExists(true)) {
            loadRecord(true);
        }
        loadAssets();
        gameReady = true;
    }

    /**
     * One tick of the screen state machine, called every 125 ms from run. lastKey is consumed at
     * the start, so a key press acts on only one tick.
     */
    private void updateState() throws Exception {
        int key = lastKey;
        lastKey = 15;
        switch (screenState) {
            case 8:
                // Loading waits one tick, so the loading screen is painted before startGame blocks
                // the thread; the menu follows once startGame is done and more than ten ticks have
                // passed.
                if (stateTicks == 1) {
                    startGame();
                }
                stateTicks++;
                if (gameReady && stateTicks > 10) {
                    screenState = 2;
                    if (SoundPlayer.enabled) {
                        SoundPlayer.play( 0, true );
                    }
                    // Dropping loadingImage releases the splash; frameCounter restarts for the
                    // menu animation.
                    menuIndex = 0;
                    loadingImage = null;
                    frameCounter = 0;
                }
                break;
            case 1:
                handleKey(key, keyMask);
                break;
            case 2:
                switch (key) {
                    case 2:
                    case 4:
                        // Wraps to the last item, then steps over the continue item when no save
                        // exists. Example: from index 2 with no save, up gives 1, which is stepped
                        // down to 0.
                        if (--menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                        if (menuIndex == 1 && !recordExists(false)) {
                            menuIndex--;
                        }
                        break;
                    case 5:
                    case 10:
                    case 12:
                        switch (menuIndex) {
                            case 0:
                                // New game: resetGame sets the starting state, and titleImage is
                                // dropped because drawMainMenu reloads it on return.
                                resetGame();
                                titleImage = null;
                                screenState = 1;
                                break;
                            case 1:
                                // Continue: resetGame first clears flags and event marks so
                                // loadRecord only overwrites them; area stays 0, and
                                // computeVisibleActions rebuilds its list for the loaded stats and
                                // flags.
                                resetGame();
                                loadRecord(false);
                                computeVisibleActions();
                                titleImage = null;
                                screenState = 1;
                                break;
                            case 2:
                                // Re-reads the gallery store so pictures unlocked and saved since
                                // startup are shown.
                                screenState = 3;
                                if (recordExists(true)) {
                                    loadRecord(true);
                                }
                                menuIndex = 0;
                                break;
                            case 3:
                                // Enabling music restarts track 0 looping; disabling stops
                                // playback.
                                SoundPlayer.enabled = !SoundPlayer.enabled;
                                if (SoundPlayer.enabled) {
                                    SoundPlayer.play( 0, true );
                                }
                                if (!SoundPlayer.enabled) {
                                    SoundPlayer.stopPlayback();
                                }
                                break;
                            case 4:
                                screenState = 6;
                                menuIndex = 0;
                                break;
                            case 5:
                                // State 10 stops sound and ends run's loop on the next tick.
                                screenState = 10;
                                frameCounter = 0;
                                break;
                        }
                        break;
                    case 8:
                    case 6:
                        // Wraps to 0 and then steps over the continue item when no save exists, so
                        // from index 0 the next item is 2.
                        if (++menuIndex > menuItems.length - 1) {
                            menuIndex = 0;
                        }
                        if (menuIndex == 1 && !recordExists(false)) {
                            menuIndex++;
                        }
                        break;
                }
                // The main menu advances the clock here and again at the end of the tick.
                frameCounter+=1;
                if (frameCounter > 10000) {
                    frameCounter = 0;
                }
                break;
            case 3:
                switch (key) {
                    // Slot 11 returns to the main menu with the gallery item selected.
                    case 11:
                        screenState = 2;
                        menuIndex = 2;
                        break;
                    case 2:
                    case 4:
                        if (--menuIndex < 0) {
                            menuIndex = 0;
                        }
                        break;
                    case 6:
                    case 8:
                        // Clamped to the 20 gallery entries rather than wrapping.
                        if (++menuIndex >= 20) {
                            menuIndex = 19;
                        }
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case 2:
                    case 4:
                        if (--menuIndex < 0) {
                            menuIndex = 0;
                        }
                        break;
                    case 11:
                        // Slot 11 returns to the main menu with the help item selected.
                        screenState = 2;
                        menuIndex = 4;
                        break;
                    case 8:
                    case 6:
                        // Stops once the last eight lines are on screen.
                        if (++menuIndex > helpLines.length - 8) {
                            menuIndex = helpLines.length - 8;
                        }
                        break;
                }
                break;
            case 10:
                // Sound stops before running is cleared; run then leaves its loop and destroys the
                // MIDlet.
                if (SoundPlayer.enabled) {
                    SoundPlayer.stopPlayback();
                }
                running = false;
                break;
        }
        if (((frameCounter += 1) > 100000000))
            frameCounter = 0;
    }

    /**
     * Fixed-step loop: each tick runs updateState, paints through flush, then sleeps for what is
     * left of 125 ms, so a slow tick is not made up later. Exceptions from a tick are swallowed
     * and the loop carries on.
     */
    public final void run() {
        screenState = 8;
        stateTicks = 0;
        running = true;
        while( running ) {
             long startTime = System.currentTimeMillis();
             try {
                 updateState();
             } catch( Exception e ) {}
             flush();
             // elapsed covers both the update and the paint, since flush waits for the paint to
             // finish.
             long elapsed = System.currentTimeMillis() - startTime;
             try {
                if( elapsed < 125 ) {
                    Thread.sleep( 125L - elapsed );
                }
             } catch( Exception e ) {}
         }
         midlet.notifyDestroyed();
     }

    /**
     * Draws the screen for screenState; state 1 falls through to the default return after
     * drawScene. Exceptions while drawing are swallowed, leaving whatever was drawn so far.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setFont(textFont);
            switch (screenState) {
                case 6:
                    drawHelp( graphics );
                    return;
                case 2:
                    drawMainMenu( graphics );
                    return;
                case 3:
                    drawEventList( graphics );
                    return;
                case 8:
                    drawLoading( graphics );
                    return;
                case 10:
                    drawWhiteScreen( graphics );
                    return;
                case 1:
                    drawScene( graphics );
                default:
                    return;
            }
        } catch( Exception e ) {}
    }

    /**
     * Composites the title screen: header and figure tiles chosen by startVariant, the menu frame,
     * the current item with its music label, and two small diamonds either side of the label that
     * shift by one pixel as frameCounter / 3 alternates between even and odd.
     */
    private void drawMainMenu(Graphics graphics) throws Exception {
        headerSheet.drawTile(graphics, startVariant + 1, 0, 0, 0);
        iconSheet.drawTile(graphics, startVariant, 0, 0, 204 - iconSheet.getFrameHeight(startVariant));
        uiSheet.drawTile(graphics, 6, 0, 1, 204 - uiSheet.getFrameHeight(6) - 1);
        uiSheet.drawTile(graphics, 12, 0, 126, 14);

        // Alternates between 13 and 14; the right diamond mirrors it about the screen centre using
        // 176 - sparkPos.
        int sparkPos = (int) (13 + frameCounter / 3 % 2);
        int fillColor = 13369344;
        int shadowColor = 14273204;
        // Loaded lazily and dropped when play starts, so it is reloaded on each return to the
        // menu.
        if (titleImage == null) {
            titleImage = Image.createImage("/c.png");
        }
        graphics.drawImage(titleImage, 0, 163, 20);
        drawOutlinedText(graphics, withSoundLabel(menuItems[menuIndex]), 88, 176, fillColor, shadowColor);
        graphics.setColor(shadowColor);
        graphics.drawLine(sparkPos + 1, 176, sparkPos + 1, 176);
        graphics.drawLine(sparkPos + 2, 175, sparkPos + 2, 177);
        graphics.drawLine(sparkPos + 3, 174, sparkPos + 3, 178);
        graphics.drawLine(sparkPos + 4, 173, sparkPos + 4, 179);
        graphics.drawLine(176 - sparkPos - 2, 176, 176 - sparkPos - 2, 176);
        graphics.drawLine(176 - sparkPos - 3, 175, 176 - sparkPos - 3, 177);
        graphics.drawLine(176 - sparkPos - 4, 174, 176 - sparkPos - 4, 178);
        graphics.drawLine(176 - sparkPos - 5, 173, 176 - sparkPos - 5, 179);
        graphics.setColor(fillColor);
        graphics.drawLine(sparkPos, 175, sparkPos, 175);
        graphics.drawLine(sparkPos + 1, 174, sparkPos + 1, 176);
        graphics.drawLine(sparkPos + 2, 173, sparkPos + 2, 177);
        graphics.drawLine(sparkPos + 3, 172, sparkPos + 3, 178);
        graphics.drawLine(176 - sparkPos - 1, 175, 176 - sparkPos - 1, 175);
        graphics.drawLine(176 - sparkPos - 2, 174, 176 - sparkPos - 2, 176);
        graphics.drawLine(176 - sparkPos - 3, 173, 176 - sparkPos - 3, 177);
        graphics.drawLine(176 - sparkPos - 4, 172, 176 - sparkPos - 4, 178);
    }

    /**
     * Blank white screen shown while the exit state stops the loop.
     */
    private void drawWhiteScreen(Graphics graphics) throws Exception {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 204);
    }

    /**
     * Gallery page for entry menuIndex: counts unlocked entries for the left heading, shows the
     * 1-based entry number on the right, then the picture and its text, or tile 20 and the
     * placeholder label when locked. Entry i uses text segment i, the same index drawSceneDialog
     * uses for event pictures.
     */
    private void drawEventList(Graphics graphics) throws Exception {
        uiSheet.drawTile(graphics, 0, 0, 0, 0);
        drawPanel(graphics, 0, 0, 175, 30, 0, false);
        graphics.setColor(10454108);
        graphics.drawString(eventLabels[0], 4, 5, 20);
        graphics.drawString(eventLabels[1], 95, 5, 20);
        graphics.setColor(13369344);

        int unlockedCount = 0;
        for (int i = 0; i < 20; i++) {
            if (galleryUnlocked[i]) {
                unlockedCount++;
            }
        }
        graphics.drawString(String.valueOf(unlockedCount), 70, 5, 20);
        // Anchor 24 is TOP | RIGHT, so the number ends at x 171.
        graphics.drawString(String.valueOf(menuIndex + 1), 171, 5, 24);

        graphics.setColor(16247770);
        graphics.fillRect(8, 48, 160, 127);
        graphics.setColor(10454108);
        graphics.drawLine(8, 48, 8, 174);
        graphics.drawLine(167, 48, 167, 174);
        graphics.setColor(16577768);
        graphics.drawLine(9, 48, 9, 174);
        graphics.setColor(12297087);
        graphics.drawLine(166, 48, 166, 174);

        // Seven tiles down each side at 18-pixel steps form the rods beside the panel.
        for (int i = 0; i < 7; i++) {
            uiSheet.drawTile(graphics, 3, 0, 12, 49 + i * 18);
            uiSheet.drawTile(graphics, 3, 0, 156, 49 + i * 18);
        }

        String eventDesc = textBlob.substring(textStart[menuIndex], textEnd[menuIndex] + 1);
        if (!galleryUnlocked[menuIndex]) {
            eventDesc = eventLabels[2];
        }
        graphics.setColor(10454108);
        graphics.drawRect(38, 63, 101, 61);
        portraitSheet.drawTile(graphics, galleryUnlocked[menuIndex] ? menuIndex : 20, 0, 39, 64);
        graphics.setColor(13369344);
        graphics.drawString(eventDesc, 89, 138, 17);

        // Arrows appear only where there is another entry: left when not at 0, right when not at
        // 19.
        if (menuIndex != 0) {
            drawArrow(graphics, 23, 93, 1);
        }
        if (menuIndex != 19) {
            drawArrow(graphics, 152, 93, 2);
        }
        uiSheet.drawTile(graphics, 2, 0, 2, 37);
        uiSheet.drawTile(graphics, 2, 0, 2, 175);
    }

    /**
     * Shows the first splash, swapped for the second while loadStep is 1, then a text line once
     * loading reaches step 2. The progress frame spans x 45..129.
     */
    private void drawLoading(Graphics graphics) throws Exception {
        if (loadingImage == null) {
            loadingImage = Image.createImage("/l1.png");
        }
        // Reloaded on every paint while loadStep is 1, since only the step is tested.
        if (loadStep == 1) {
            loadingImage = Image.createImage("/l2.png");
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(13369344);

        graphics.drawRect(45, 181, 84, 10);
        // Block i sits at x = 44 + 4i, so at loadStep 20 the last block starts at 124, inside the
        // frame.
        for (int i = 1; i <= loadStep; i++) {
            graphics.drawRect(i * 4 + 48 - 4, 184, 2, 4);
            graphics.fillRect(i * 4 + 48 - 4, 184, 2, 4);
        }
        if (loadStep >= 2) {
            graphics.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d...", 88, 174, 33);
        } else
            graphics.drawImage(loadingImage, 88, 102 - loadingImage.getHeight() / 2, 17);
    }

    /**
     * Draws eight help lines from menuIndex, 23 pixels apart, with an up arrow when lines lie
     * above and a down arrow when lines lie below.
     */
    private void drawHelp(Graphics graphics) throws Exception {
        drawPanel(graphics, 0, 0, 175, 203, 0, false);
        for (int i = 0; i < 8; i++) {
            graphics.setColor(10454108);
            if (helpLines[i + menuIndex].charAt(0) != ' ') {
                graphics.setColor(13369344);
            }
            graphics.drawString(helpLines[i + menuIndex], 10, i * 23 + 8, 20);
        }
        if (menuIndex > 0) {
            drawArrow(graphics, 93, 192, 0);
        }
        if (menuIndex < helpLines.length - 8) {
            drawArrow(graphics, 83, 198, 3);
        }
    }

    /**
     * Fills the %s% token with the on or off label for the current music setting.
     */
    private static final String withSoundLabel(String str) {
        return replaceAll(str, "%s%", onOffLabels[SoundPlayer.enabled?1:0]);
    }

    /**
     * Rebuilds the string around each occurrence until indexOf finds none. search must be
     * non-empty and must not appear in replacement, or the loop never ends.
     */
    private static final String replaceAll(String str, String search, String replacement) {
        for (;str.indexOf(search)>-1;) {
            str = str.substring(0, str.indexOf(search)) + replacement + str.substring(str.indexOf(search)+search.length());
        }
        return str;
    }

    /**
     * repaint queues a paint and serviceRepaints waits for it, so the frame is on screen before
     * the caller continues; loadAssets relies on this to show progress between long loads on the
     * game thread.
     */
    final void flush() {
        repaint();
        serviceRepaints();
    }

    /**
     * Loads in a fixed order: the three mini-game data chunks, the script and text tables, then
     * six sprite sheets. Each step raises loadStep and flushes so the bar moves. An exception ends
     * the sequence and is printed, leaving later sheets null.
     */
    private void loadAssets()
    {
        try {
            loadStep = 0;
            flush();

            loadQuizData();
            loadStep = 1;
            flush();

            loadWordData();
            loadStep = 2;
            flush();

            loadGoBoards();
            loadStep = 3;
            flush();

            loadTextTable();
            loadStep = 4;
            flush();
            // Chunks 0..5 of the image resource become the portrait, header, icon, ui, puzzle and
            // card sheets in that order; the last three also get loadTiles(-1, -1) straight away.
            portraitSheet = new SpriteSheet( readChunk("z.png", 0 ) );
            loadStep = 9;
            flush();
            headerSheet = new SpriteSheet( readChunk("z.png", 1 ) );
            loadStep = 11;
            flush();
            iconSheet = new SpriteSheet( readChunk("z.png", 2 ) );
            loadStep = 13;
            flush();
            uiSheet = new SpriteSheet( readChunk("z.png", 3 ) );
            uiSheet.loadTiles(-1, -1);

            loadStep = 15;
            flush();
            puzzleSheet = new SpriteSheet( readChunk("z.png", 4 ) );
            puzzleSheet.loadTiles(-1, -1);

            loadStep = 17;
            flush();
            cardSheet = new SpriteSheet( readChunk("z.png", 5 ) );
            cardSheet.loadTiles(-1, -1);

            loadStep = 20;
            flush();
            endingIndex = -1;
        }
        catch ( Exception error )
        {
            error.printStackTrace();
        }
    }

    /**
     * Puts a new game's state in place: no script or event, chapter 0 day 1, area 0 in mode 2,
     * stats, flags and event marks cleared, then the starting stats. computeVisibleActions runs
     * before the stats are set, which is fine because area 0's actions depend only on flag 16.
     */
    private void resetGame() {
        activeScript = -1;
        activeEvent = -1;
        chapter = 0;
        day = 1;
        timeTick = 0;
        gameMode = 2;
        showingMenu = false;
        showingMessage = false;
        area = prevArea = 0;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < eventCount; i++) {
            eventDoneFlags[i] = false;
        }
        computeVisibleActions();
        // Starting values: 20, 20, 10 and 20 on the first four bars, full energy, and 50 for stats
        // 6 and 7.
        stats[0] = 20;
        stats[1] = 20;
        stats[2] = 10;
        stats[3] = 20;
        stats[5] = 1000;
        stats[6] = 50;
        stats[7] = 50;
    }

    /**
     * Handles one tick of play. Priority runs from the pause overlay, to opening it with slot 11,
     * to paging an open message, to a pending script choice, and only then to the current
     * gameMode. Whichever branch runs, every stat is clamped at the end and stats[4] is capped by
     * the per-area values.
     */
    private void handleKey(int key, int heldKeys) throws Exception {
        if (showingMenu) {
            switch (key) {
                case 5:
                case 10:
                    // Acts on the overlay row under menuCursor: resume, save and return to the
                    // menu, toggle music, or exit.
                    switch (menuCursor) {
                        case 0:
                            showingMenu = false;
                            break;
                        case 1:
                            showingMenu = false;
                            // The save holds date, stats, flags and event marks but not area or
                            // gameMode, so continuing resumes in area 0.
                            saveRecord(false);
                            screenState = 2;
                            break;
                        case 2:
                            SoundPlayer.enabled = !SoundPlayer.enabled;
                            if (SoundPlayer.enabled) {
                                SoundPlayer.play( 0, true );
                            }
                            if (!SoundPlayer.enabled) {
                                SoundPlayer.stopPlayback();
                            }
                            break;
                        case 3:
                            screenState = 10;
                            frameCounter = 0;
                            break;
                    }
                    break;
                case 11:
                    showingMenu = false;
                    break;
                case 8:
                case 6:
                    if (++menuCursor > saveMenuItems.length - 1) {
                        menuCursor = 0;
                    }
                    break;
                case 2:
                case 4:
                    if (--menuCursor < 0) {
                        menuCursor = saveMenuItems.length - 1;
                    }
                    break;
            }
        } else if (key == 11&&gameMode!=20) {
            showingMenu = true;
        } else if (showingMessage) {
            // While a message covers a timed game its start time keeps moving, so the timer
            // effectively starts when the message closes.
            if (gameMode == 10 || gameMode == 13) {
                eventStartTime = System.currentTimeMillis();
            }
            // Any real key shows the next page; after the last page the message closes and a
            // paused script continues past its message opcode.
            if (key != 15) {
                messageTick++;
                if (messageTick >= messageLength) {
                    showingMessage = false;
                    if (activeScript >= 0) {
                        runScript(true);
                    }
                }
            }
        } else if (activeScript >= 0 && scriptPos >= 0) {
            // Reads the current opcode of the running script. This branch is reached only when no
            // message is open and the script is not waiting on an event picture with scriptPos -1.
            short opcode;
            if (activeScript >= 10000) {
                opcode = extScripts[activeScript - 10000][scriptPos];
            } else {
                opcode = mapScripts[activeScript][scriptPos];
            }

            // A choice opcode waits here: slot 5 takes the option, the move keys cycle it with
            // wrap-around.
            if (opcodes[opcode] == 6) {
                switch (key) {
                    case 5:
                        // Taking a choice marks an event script done and jumps to extended script
                        // 10000 + opArg2 + choiceIndex from its first opcode. Example: opArg2 4
                        // and the second option (choiceIndex 1) run extScripts[5].
                        if (activeScript < 10000) {
                            eventDoneFlags[activeScript] = true;
                        }
                        if (activeScript < 10000) {
                            activeScript = 10000 + (opArg2[mapScripts[activeScript][scriptPos]] & 255) + choiceIndex;
                        } else {
                            activeScript = 10000 + (opArg2[extScripts[activeScript - 10000][scriptPos]] & 255) + choiceIndex;
                        }
                        scriptPos = 0;
                        runScript(false);
                        break;
                    case 8:
                    case 6:
                        if (++choiceIndex > choiceCount - 1) {
                            choiceIndex = 0;
                        }
                        break;
                    case 2:
                    case 4:
                        if (--choiceIndex < 0) {
                            choiceIndex = choiceCount - 1;
                        }
                        break;
                }
            } else if (opcodes[opcode] >= 19) {
                runScript(true);
            }
        } else {
            // Chapter 12 or flag 19 switches to the ending once; cursor restarts at the top of the
            // text.
            if (((chapter >= 12)&&gameMode!=20)||(flags[19]&&gameMode!=20)) {
                gameMode = 20;
                cursor = 0;
                endingReady = false;
            }
            if (gameMode==20) {
                // First match wins: 0 needs stats[6] at 1000 and the five bars summing to 2000 or
                // more; 1 needs stats[7] at 1000, the same sum and flag 19 clear; 2 needs stats[7]
                // at 1000 with flag 19 set; 3 needs flag 16; otherwise 4. It is recomputed on
                // every tick in mode 20.
                if ((stats[6]==1000)&&(stats[0]+stats[1]+stats[2]+stats[3]+stats[4]>=2000)) endingIndex = 0;
                else if ((stats[7]==1000)&&(!flags[19])&&(stats[0]+stats[1]+stats[2]+stats[3]+stats[4]>=2000)) endingIndex = 1;
                else if ((stats[7]==1000)&&(flags[19])) endingIndex = 2;
                else if (flags[16]) endingIndex = 3;
                else endingIndex = 4;
            }
            switch (gameMode) {
                case 2:
                    if (inputDelay>0) inputDelay--;
                    switch (key) {
                        case 5:
                            // actionTable turns the highlighted position into an action id; each
                            // case below handles one id.
                            switch (actionTable[area][availableActions[cursor]]) {
                                case 0:
                                case 1:
                                case 2:
                                    int statIndex;
                                    inAction=true;
                                    // Events tied to this action (inAction) get the first chance;
                                    // if one starts a script the action itself is skipped.
                                    triggerEvents();
                                    inAction=false;
                                    if (activeScript >= 0) break;
                                    // Needs at least 150 energy; otherwise dialogTexts[37] is
                                    // shown with characterNames[0] as speaker.
                                    if (stats[5]<150) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    statIndex = 0;
                                    // Picks the stat the action raises by area: areas 1 and 2 give
                                    // 6 and 7, 3..5 give 9..11, 6 and 7 give 8, and area 0 leaves
                                    // stats[0].
                                    switch (area) {
                                        default:
                                            break;
                                        case 1:
                                        case 2:
                                            statIndex = 5 + area;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                            statIndex = 6 + area;
                                            break;
                                        case 6:
                                        case 7:
                                            statIndex = 8;
                                            break;
                                    }
                                    switch (actionTable[area][availableActions[cursor]]) {
                                        case 0:
                                            switch (area) {
                                                case 1:
                                                    if (randomInt(2)==0) showMessage(dialogTexts[0],-1);
                                                    else showMessage(dialogTexts[1],-1);
                                                    break;
                                                case 6:
                                                case 7:
                                                    showMessage(dialogTexts[7],-1);
                                                    break;
                                                case 2:
                                                    showMessage(dialogTexts[4],-1);
                                                    break;
                                                case 3:
                                                    showMessage(dialogTexts[9],-1);
                                                    break;
                                                case 5:
                                                    showMessage(dialogTexts[10],-1);
                                                    break;
                                                case 4:
                                                    showMessage(dialogTexts[12],-1);
                                                    break;
                                            }
                                            break;
                                        case 1: {
                                            // Picks the name put into dialogTexts[41]'s %% token:
                                            // areas 1..3 map to characters 1..3, areas 4 and 5 to
                                            // 5 and 6, any other area to 0.
                                            int nameIndex = 0;
                                            switch (area) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                    nameIndex = area;
                                                    break;
                                                case 4:
                                                case 5:
                                                    nameIndex = area + 1;
                                                    break;
                                            }
                                            showMessage(replaceAll(dialogTexts[41],"%%",characterNames[nameIndex]),-1);
                                            break;
                                        }
                                        case 2:
                                            switch (area) {
                                                case 1:
                                                    if (randomInt(2)==0) showMessage(dialogTexts[2],-1);
                                                    else showMessage(dialogTexts[3],-1);
                                                    break;
                                                case 6:
                                                case 7:
                                                    showMessage(dialogTexts[8],-1);
                                                    break;
                                                case 2:
                                                    showMessage(dialogTexts[5],-1);
                                                    break;
                                                case 5:
                                                    showMessage(dialogTexts[11],-1);
                                                    break;
                                                case 4:
                                                    showMessage(dialogTexts[13],-1);
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Gain is 3 x (id + 1), plus 2 x (id + 1) for stats 10 and 11,
                                    // plus 5 x (id + 1) with chance stats[4] / 1000. Example: id 1
                                    // in area 4 (stat 10) gives 6 + 4 = 10, or 20 with the bonus.
                                    // Energy then drops by 100.
                                    stats[statIndex] += 3*(actionTable[area][availableActions[cursor]]+1);
                                    if (statIndex>=10) stats[statIndex] += 2*(actionTable[area][availableActions[cursor]]+1);
                                    if (randomInt(1000)<stats[4]) stats[statIndex] += 5*(actionTable[area][availableActions[cursor]]+1);
                                    advanceTime( 0);
                                    stats[5] -= 100;
                                    break;
                                case 3:
                                    inAction=true;
                                    triggerEvents();
                                    inAction=false;
                                    if (activeScript >= 0) break;
                                    // Studying needs at least 250 energy and costs 200. loadQuiz
                                    // switches to the quiz mode (4).
                                    if (stats[5]<250) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    // Each area names its own speaker for the prompt; loadQuiz
                                    // then picks a random question and enters mode 4, which
                                    // drawScene shows once the prompt closes.
                                    switch (area) {
                                        case 1:
                                            showMessage(dialogTexts[14],1);
                                            loadQuiz();
                                            break;
                                        case 6:
                                        case 7:
                                            showMessage(dialogTexts[23],4);
                                            loadQuiz();
                                            break;
                                        case 2:
                                            showMessage(dialogTexts[17],2);
                                            loadQuiz();
                                            break;
                                        case 3:
                                            showMessage(dialogTexts[20],3);
                                            loadQuiz();
                                            break;
                                    }
                                    advanceTime( 0);
                                    stats[5] -= 200;
                                    break;
                                // Id 7 moves straight to area 5; id 6 runs events first and then
                                // moves to area 4.
                                case 7:
                                    area = 5;
                                    computeVisibleActions();
                                    break;
                                case 6:
                                    inAction=true;
                                    triggerEvents();
                                    inAction=false;
                                    area = 4;
                                    computeVisibleActions();
                                    break;
                                case 4:
                                    // Leaves to the map with the cursor on the room the area was
                                    // entered from; prevArea -1 then records being on the map.
                                    gameMode = 1;
                                    cursor = prevArea;
                                    prevArea = -1;
                                    break;
                                case 5:
                                    inAction=true;
                                    triggerEvents();
                                    inAction=false;
                                    // Resting refills energy and adds two half-day ticks, which
                                    // always ends the day, then shows dialogTexts[38] unless an
                                    // event took over.
                                    stats[5] = 1000;
                                    advanceTime( 2);
                                    if (activeScript >= 0) break;
                                    showMessage(dialogTexts[38], 0);
                                    break;
                                case 8:
                                    inAction=true;
                                    triggerEvents();
                                    inAction=false;
                                    // Rooms 0, 1 and 2 lead to areas 5, 6 and 7; from any other
                                    // room the area stays put but the list is rebuilt.
                                    if (prevArea <= 2) {
                                        area = 5 + prevArea;
                                    }
                                    computeVisibleActions();
                                    break;
                                case 11:
                                    gameMode = 3;
                                    statPage = 0;
                                    break;
                                case 12:
                                    // The affection page opens behind a message from
                                    // characterNames[5].
                                    showMessage(dialogTexts[39],5);
                                    gameMode = 3;
                                    statPage = 1;
                                    break;
                                case 16:
                                    if (stats[5]<300) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    // The race needs 300 energy and then leaves exactly 50,
                                    // whatever was there before.
                                    shuffleCards();
                                    gameMode = 12;
                                    showMessage(dialogTexts[32],4);
                                    stats[5] = 50;
                                    break;
                                case 17:
                                    if (stats[5]<300) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    // Sequence length grows with stats[6]: up to 400 gives 4, up
                                    // to 600 gives 5, up to 800 gives 6, up to 900 gives 7, above
                                    // that 8. Example: 650 gives 6.
                                    initAnswerGame(
                                            (stats[6] <= 400) ? 4 : ((stats[6] <= 600) ? 5 :
                                                    ((stats[6] <= 800) ? 6 : ((stats[6] <= 900) ? 7 : 8)))
                                    );
                                    gameMode = 13;
                                    showMessage(dialogTexts[46], -1);
                                    stats[5] -= 250;
                                    advanceTime( 0);
                                    break;
                                case 9:
                                    area = 1;
                                    computeVisibleActions();
                                    break;
                                case 10:
                                    area = 2;
                                    computeVisibleActions();
                                    break;
                                case 13:
                                    // Unlike the other games this checks for an active script but
                                    // does not call triggerEvents first.
                                    if (activeScript >= 0) break;
                                    if (stats[5]<300) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    showMessage(dialogTexts[29],6);
                                    initPuzzle();
                                    stats[5] -= 250;
                                    advanceTime( 0);
                                    break;
                                case 14:
                                    inAction=true;
                                    triggerEvents();
                                    inAction=false;
                                    if (activeScript >= 0) break;
                                    if (stats[5]<300) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    // Level is stats[3] / 200, which runs 0..5. At 1000, level 5
                                    // means "any board"; see selectGoBoard.
                                    selectGoBoard((stats[3] / 200));
                                    showMessage(dialogTexts[26],3);
                                    stats[5] -= 250;
                                    advanceTime( 0);
                                    break;
                                case 15:
                                    area = 0;
                                    computeVisibleActions();
                                    break;
                                case 18:
                                    if (stats[5]<200) {
                                        showMessage(dialogTexts[37], 0);
                                        break;
                                    }
                                    // The word puzzle needs 200 energy and spends 150.
                                    showMessage(dialogTexts[6],-1);
                                    initWordGame();
                                    stats[5] -= 150;
                                    advanceTime( 0);
                                    break;
                            }
                            break;
                        case 8:
                        case 6:
                            // Cursor moves wrap through availableActions and restart inputDelay.
                            inputDelay = inputDelayMax;
                            if (++cursor > availableActions.length - 1) {
                                cursor = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            inputDelay = inputDelayMax;
                            if (--cursor < 0) {
                                cursor = availableActions.length - 1;
                            }
                            break;
                    }
                    break;
                case 20:
                    switch (key) {
                        case 5:
                            // Confirm returns to the main menu only after the closing line has
                            // been drawn.
                            if (!endingReady) break;
                            screenState = 2;
                            break;
                        case 8:
                        case 6:
                            // Scroll steps; drawEndingText clamps cursor to the text on the next
                            // paint.
                            cursor++;
                            break;
                        case 2:
                        case 4:
                            cursor--;
                            break;
                    }
                    break;
                case 3:
                    // Any real key closes the status pages; leaving the affection page shows
                    // dialogTexts[40] from characterNames[5].
                    if (key != 15) {
                        gameMode = 2;
                        if (statPage == 0) break;
                        showMessage(dialogTexts[40],5);
                    }
                    break;
                case 4:
                    switch (key) {
                        case 5:
                            // Right when the highlighted row shows the original first answer. Each
                            // area credits its speaker's value and one bar by 10, and quizTarget
                            // gets 5 more.
                            if (choiceOrder[cursor] == 0) {
                                switch( area ) {
                                    case 1:
                                        showMessage(dialogTexts[15],1);
                                        stats[6]+=10;
                                        stats[0]+=10;
                                        break;
                                    case 6:
                                    case 7:
                                        showMessage(dialogTexts[24],4);
                                        stats[8]+=10;
                                        stats[2]+=10;
                                        break;
                                    case 2:
                                        showMessage(dialogTexts[18],2);
                                        stats[7]+=10;
                                        stats[1]+=10;
                                        break;
                                    case 3:
                                        showMessage(dialogTexts[21],3);
                                        stats[9]+=10;
                                        stats[3]+=10;
                                        break;
                                }
                                stats[quizTarget]+=5;
                            } else {
                                switch( area ) {
                                    case 1:
                                        showMessage(dialogTexts[16],1);
                                        break;
                                    case 6:
                                    case 7:
                                        showMessage(dialogTexts[25],4);
                                        break;
                                    case 2:
                                        showMessage(dialogTexts[19],2);
                                        break;
                                    case 3:
                                        showMessage(dialogTexts[22],3);
                                        break;
                                }
                            }
                            // Either way the quiz ends and play returns to mode 2 with cursor 0.
                            cursor = 0;
                            gameMode = 2;
                            break;
                        case 8:
                        case 6:
                            if (++cursor > 3) {
                                cursor = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            if (--cursor < 0) {
                                cursor = 3;
                            }
                            break;
                    }
                    break;
                case 7:
                    switch (key) {
                        case 5:
                            // Stores the highlighted candidate for this blank. After the third
                            // blank, letterCursor is reused to count the zeros, which are the
                            // right letters.
                            guessSlots[guessPos] = letterChoices[guessPos][letterCursor];
                            guessPos++;
                            letterCursor = 0;
                            if (guessPos >= 3) {
                                letterCursor = 0;
                                for (int i = 0; i <= 2; i++) {
                                    if (guessSlots[i] == 0) {
                                        letterCursor++;
                                    }
                                }
                                // Rewards by correct count: 0 gives nothing, 1 gives 3, 2 gives 10
                                // and 3 gives 20, each to stats 1 and 7.
                                switch (letterCursor) {
                                    case 0:
                                        showMessage(dialogTexts[45],2);
                                        break;
                                    case 1:
                                        showMessage(dialogTexts[44],2);
                                        stats[1]+=3;
                                        stats[7]+=3;
                                        break;
                                    case 2:
                                        showMessage(dialogTexts[43],2);
                                        stats[1]+=10;
                                        stats[7]+=10;
                                        break;
                                    case 3:
                                        showMessage(dialogTexts[42],2);
                                        stats[1]+=20;
                                        stats[7]+=20;
                                        break;
                                }
                                gameMode = 2;
                            }
                            break;
                        case 8:
                        case 6:
                            if (++letterCursor > 3) {
                                letterCursor = 0;
                            }
                            break;
                        case 2:
                        case 4:
                            if (--letterCursor < 0) {
                                letterCursor = 3;
                            }
                            break;
                    }
                    break;
                case 12:
                    // Keys are taken only while both horses have reached their targets; otherwise
                    // the code after this block moves them one pixel closer.
                    if ((targetPos[0]==curPos[0])&&(targetPos[1]==curPos[1])) {
                        // Scenery keeps scrolling by moveDelta even while waiting.
                        posOffset[0]-=moveDelta[0];
                        posOffset[1]-=moveDelta[1];
                        // After the third card the result is fixed by the sign of progress.
                        if (flipCount>=3) {
                            if (progress>=0) {
                                winnerIsBaoyu = true;
                            } else {
                                winnerIsBaoyu = false;
                            }
                            flipCount = 4;
                            // flipCount has just been set to 4, so this waits only for a real key.
                            // Reward stats are added only on a win.
                            if ((flipCount==4)&&(key!=15)) {
                                gameMode = 2;
                                showMessage(dialogTexts[winnerIsBaoyu?33:34],4);
                                if (winnerIsBaoyu) {
                                    stats[2] += 20;
                                    stats[8] += 15;
                                }
                            }
                            break;
                        }
                        switch (key) {
                            case 2:
                                if (--cursorY < 0) {
                                    cursorY = 0;
                                }
                                break;
                            case 4:
                                if (--cursorX < 0) {
                                    cursorX = 0;
                                }
                                break;
                            case 6:
                                if (++cursorX >= 4) {
                                    cursorX = 4;
                                }
                                break;
                            case 8:
                                if (++cursorY >= 1) {
                                    cursorY = 1;
                                }
                                break;
                            case 5: {
                                // Cell index is cursorY * 5 + cursorX; a card already turned is
                                // ignored.
                                if (cardFlipped[cursorY*5+cursorX]) break;
                                cardFlipped[cursorY*5+cursorX] = true;
                                flipCount++;
                                moveDelta[1]+=4;
                                int baseStep=0;
                                int bonus=0;
                                // Card to step: values 0..4 give 1..5, 5 gives 7, 6 gives 4 with
                                // bonus +2, 7 gives 3 with bonus -3, 8 gives 2, 9 gives 4 with
                                // bonus -10.
                                switch (cardValues[cursorY*5+cursorX]) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                            baseStep = cardValues[cursorY*5+cursorX]+1;
                                            break;
                                        case 5: baseStep=7;break;
                                        case 6: baseStep=4;bonus = 2;break;
                                        case 7: baseStep=3;bonus = -3;break;
                                        case 8: baseStep=2;bonus = 0;break;
                                        case 9: baseStep=4;bonus = -10;break;
                                }
                                // progress changes by step - 4 + bonus, 4 being lane 1's fixed
                                // share. Example: a first card of 5 makes progress 3 and
                                // moveDelta[0] 15; with no bonus targetPos becomes (20, -10),
                                // putting lane 0 thirty pixels ahead.
                                progress = progress+baseStep-4+bonus;
                                moveDelta[0]+=baseStep;
                                // Card 9 ends the race at once as a loss: flipCount 3 triggers the
                                // result, and targetPos[0] = -1 stops lane 0's horse being drawn.
                                if (bonus==-10) {
                                    flipCount = 3;
                                    winnerIsBaoyu = false;
                                    progress=-10;
                                    targetPos[0]=-1;
                                    targetPos[1]=curPos[1];
                                } else if (bonus!=0) {
                                    targetPos[0]=targetPos[0]+10*bonus;
                                    curPos[0]=targetPos[0];
                                    targetPos[1]=targetPos[0]-10*progress;
                                } else {
                                    // Otherwise lane 0 aims at 10 x ((progress + 1) / 2) and lane
                                    // 1 sits 10 x progress behind it.
                                    int blockPos = (progress+1)/2;
                                    targetPos[0]=10*(blockPos);
                                    targetPos[1]=targetPos[0]-10*progress;
                                }
                                posOffset[0]-=moveDelta[0];
                                posOffset[1]-=moveDelta[1];
                                break;
                            }
                        }
                        break;
                    }
                    // Each lane scrolls by its speed and each horse moves one pixel toward its
                    // target, with its scroll offset moving by the same pixel.
                    posOffset[0]-=moveDelta[0];
                    posOffset[1]-=moveDelta[1];
                    if (targetPos[0]>curPos[0]) {
                        curPos[0]++;
                        posOffset[0]++;
                    }
                    if (targetPos[0]<curPos[0]) {
                        curPos[0]--;
                        posOffset[0]--;
                    }
                    if (targetPos[1]>curPos[1]) {
                        curPos[1]++;
                        posOffset[1]++;
                    }
                    if (targetPos[1]<curPos[1]) {
                        curPos[1]--;
                        posOffset[1]--;
                    }
                    break;
                case 14:
                    switch (key) {
                        case 5:
                            // Records the palette tile under cursorX; after answerLength picks the
                            // whole sequence is compared and the game ends either way.
                            playerAnswer[answerIndex] = cursorX;
                            answerIndex++;
                            if (answerIndex==answerLength) {
                                boolean correct = true;
                                for (int i=0; i<answerLength; i++) {
                                    correct &= (answerKey[i]==playerAnswer[i]);
                                }
                                if (!correct) {
                                    showMessage(dialogTexts[48],-1);
                                    gameMode = 2;
                                    cursor = 0;
                                } else {
                                    // A correct sequence adds 8 to stats[0] and 15 to stats[6].
                                    stats[0]+=8;
                                    stats[6]+=15;
                                    showMessage(dialogTexts[47],-1);
                                    gameMode = 2;
                                    cursor = 0;
                                }
                            }
                            break;
                        case 8:
                        case 6:
                            if (++cursorX>7) {
                                cursorX=0;
                            }
                            break;
                        case 2:
                        case 4:
                            if (--cursorX<0) {
                                cursorX=7;
                            }
                            break;
                    }
                    break;
                case 6:
                    // The cursor wraps over the 12 by 10 board.
                    switch (key) {
                        case 8:
                            if (++cursorY >= 10) {
                                cursorY = 0;
                            }
                            break;
                        case 6:
                            if (++cursorX >= 12) {
                                cursorX = 0;
                            }
                            break;
                        case 2:
                            if (--cursorY < 0) {
                                cursorY = 9;
                            }
                            break;
                        case 4:
                            if (--cursorX < 0) {
                                cursorX = 11;
                            }
                            break;
                        case 5:
                            // An empty cell fails; a cell of value 3 succeeds, adding goBoard[121]
                            // + 20 to stats[3] (level 2 gives 22) and 20 to stats[9]. Cells 1 and
                            // 2 do nothing, so the player can choose again.
                            if(goBoard[cursorY*12+cursorX]==0) {
                                showMessage(dialogTexts[28],3);
                                gameMode = 2;
                                cursor = 0;
                            } else if (goBoard[cursorY*12+cursorX]==3){
                                stats[3] += goBoard[121]+20;
                                stats[9] += 20;
                                showMessage(dialogTexts[27],3);
                                gameMode = 2;
                                cursor = 0;
                            }
                            break;
                    }
                    break;
                case 5:
                    // The picture unfolds one step per tick before any key is read.
                    if (animFrame < 32) {
                        animFrame++;
                        break;
                    }
                    switch (key) {
                        case 5:
                            // Confirm switches the dialog to header byte 1, restores the saved
                            // mode and starts the script: runScript(true) moves scriptPos from -1
                            // to 0.
                            activeEvent = eventHeaders[activeScript][1];
                            gameMode = returnMode;
                            runScript(true);
                            break;
                    }
                    break;
                case 1:
                    // Moves through navTable; some directions lead back to the same room.
                    switch (key) {
                        case 8:
                            cursor = navTable[cursor][3];
                            break;
                        case 6:
                            cursor = navTable[cursor][2];
                            break;
                        case 2:
                            cursor = navTable[cursor][0];
                            break;
                        case 4:
                            cursor = navTable[cursor][1];
                            break;
                        case 5:
                            // Rooms 0..3 open their area with prevArea set; room 4 and rooms 5 and
                            // 6 only show a message.
                            if (cursor <= 3) {
                                gameMode = 2;
                                prevArea = cursor;
                                area = cursor;
                                computeVisibleActions();
                                cursor = 0;
                            } else if (cursor == 4) {
                                showMessage(dialogTexts[35], 0);
                            } else showMessage(dialogTexts[36],0);
                            break;
                    }
                    // Map events (header byte 18) are checked on every map tick, whether or not a
                    // key was pressed.
                    triggerEvents();
                    break;
                case 10:
                    // The memory picture stays for ten seconds before the choice screen, mode 11.
                    if (System.currentTimeMillis()-eventStartTime > 10000)
                    gameMode = 11;
                    break;
                case 11:
                    switch (key) {
                        case 5:
                            boolean correct = true;
                            // Compares the chosen candidate row, cursorY * 2 + cursorX + 1, with
                            // the shown picture across all five parts.
                            for (int i=0; i<=4; i++) {
                                correct = correct && (puzzleGrid[cursorY*2+cursorX+1][i]==puzzleGrid[0][i]);
                            }
                            if (!correct) {
                                showMessage(dialogTexts[31],6);
                                gameMode = 2;
                                cursor = 0;
                                break;
                            } else {
                                // A right pick adds 25 to stats[4] and 20 to stats[11].
                                stats[4]+=25;
                                stats[11]+=20;
                                showMessage(dialogTexts[30],6);
                                gameMode = 2;
                                cursor = 0;
                                break;
                            }
                        // Keys set the 2 by 2 selection directly rather than stepping.
                        case 8:
                            cursorY = 1;
                            break;
                        case 6:
                            cursorX = 1;
                            break;
                        case 4:
                            cursorX = 0;
                            break;
                        case 2:
                            cursorY = 0;
                            break;
                    }
                    break;
                case 13:
                    // answerIndex stays 0 while the sequence is shown; after countdownSeconds the
                    // input mode 14 begins.
                    answerIndex = 0;
                    if (System.currentTimeMillis()-eventStartTime > countdownSeconds*1000)
                        gameMode = 14;
                    break;
            }
        }
        // Clamps every stat to 0..1000 after any branch, including changes made by script opcodes.
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] > 1000) {
                stats[i] = 1000;
            }
            if (stats[i] < 0) {
                stats[i] = 0;
            }
        }
        // stats[4] may not exceed (3 x stats[6] + 3 x stats[7] + stats[8..11]) / 10 + 60. Example:
        // stats[6] and stats[7] at 1000 with the rest 0 allow 660; all zero allows 60.
        if (stats[4] > ((((stats[6]*3) + (stats[7]*3) + stats[8] + stats[9] + stats[10] + stats[11] )/10)+60)) {
            stats[4] = (((stats[6]*3) + (stats[7]*3) + stats[8] + stats[9] + stats[10] + stats[11] )/10)+60;
        }
    }
    /**
     * Parses chunk 3: the opcode tables, event headers with their scripts, extended scripts, then
     * the text blob split on '|'. The opcode and text counts are big-endian unsigned pairs;
     * eventCount, extScriptCount and script lengths are signed single bytes.
     */
    private final void loadTextTable() throws Exception {
        DataInputStream ds = openStream("x.png", 3);
        // readShort consumes the chunk length; the next two bytes are skipped unread.
        ds.readShort();
        ds.readByte();
        ds.readByte();
        opcodeCount = ds.readUnsignedByte() * 256 + ds.readUnsignedByte();

        opcodes = new byte[opcodeCount];
        opArg1 = new byte[opcodeCount];
        opArg2 = new byte[opcodeCount];
        for ( int index = 0; index < opcodeCount; index++ )
        {
            opcodes[index] = ds.readByte();
            opArg1[index] = ds.readByte();
            // Types 0 and 1 carry one operand, all others two.
            if ( opcodes[index] > 1) {
                opArg2[index] = ds.readByte();
            }
        }

        // Read as a signed byte, so at most 127 events fit.
        eventCount = ds.readByte();
        eventHeaders = new byte[eventCount][];
        mapScripts = new short[eventCount][];
        eventDoneFlags = new boolean[eventCount];
        for (int index = 0; index < eventCount; index++) {
            // Each event is a 21-byte header, one length byte, then that many 16-bit opcode
            // indexes.
            eventHeaders[index] = new byte[21];
            ds.readFully(eventHeaders[index]);

            byte size = ds.readByte();
            mapScripts[index] = new short[size];
            for (int k = 0; k < size; k++) {
                mapScripts[index][k] = (short) (ds.readUnsignedByte() * 256 + ds.readUnsignedByte());
            }
        }

        extScriptCount = ds.readByte();
        extScripts = new short[extScriptCount][];
        for (int index = 0; index < extScriptCount; index++) {
            byte size = ds.readByte();
            extScripts[index] = new short[size];
            for (int k = 0; k < size; k++) {
                extScripts[index][k] = (short) (ds.readUnsignedByte() * 256 + ds.readUnsignedByte());
            }
        }

        // textCount sizes the range arrays with one spare entry; textLen is in bytes, two per
        // character.
        textCount = ds.readUnsignedByte() * 256 + ds.readUnsignedByte();
        int textLen = ds.readUnsignedByte() * 256 + ds.readUnsignedByte();
        int charCount = textLen / 2;
        textStart = new short[textCount + 1];
        textEnd = new short[textCount + 1];
        StringBuffer textBuffer = new StringBuffer();

        byte[] data = new byte[charCount*2];
        ds.readFully(data);
        for (int k=0; k<charCount*2; k+=2) {
            // Text is UTF-16 big-endian. The high byte is signed, but the char cast wraps the sum
            // back: bytes 0x8B, 0xF4 give -117 x 256 + 244 = -29708, which becomes char 35828,
            // that is 0x8BF4.
            textBuffer.append((char)(data[k]*256 + (data[k+1]&255)));
        }

        // texts are separated by '|'
        int segmentIndex = 0;
        short start = -1;
        // Segment i runs from just after the previous '|' to just before the next, inclusive, and
        // the last ends at the final character. Example: "ab|c" gives 0..1 and 3..3; two adjacent
        // '|' give an empty segment whose end is one below its start.
        for (short k = 0; k < charCount; k++) {
            if (textBuffer.charAt(k) == '|') {
                textStart[segmentIndex] = (short) (start + 1);
                textEnd[segmentIndex] = (short) (k - 1);
                segmentIndex++;
                start = k;
            }
        }
        textStart[segmentIndex] = (short) (start + 1);
        textEnd[segmentIndex] = (short) (charCount - 1);
        textBlob = new String(textBuffer);
        ds.close();
        System.gc();
    }
    /**
     * Tests one event header against the game state; every test must pass. Bytes 2..4 are flag
     * tests, 5..6 the earliest chapter and day, 7..8 the latest (both inclusive), 9..17 three
     * (stat, min, max) triples, 18 a map room, 19 an area and 20 an action id.
     */
    private final boolean checkEventConditions(byte index) throws Exception {
        for (int k = 2; k <= 4; k++) {
            // a negative entry means no flag condition
            if (eventHeaders[index][k] >= 0) {
                // Bits 1..6 give the flag index and bit 0 the value wanted. Example: byte 11
                // requires flags[5] to be true.
                int flagIndex = ( eventHeaders[index][k] & 0x7e ) / 2;
                boolean flagValue = (eventHeaders[index][k] & 1) == 1;
                if (flags[flagIndex] != flagValue) return (false);
            }
        }

        // Example: a start of chapter 2 day 10 rejects chapter 2 day 9 but accepts any day of
        // chapter 3.
        if (chapter < (eventHeaders[index][5])) return (false);
        if ((chapter == (eventHeaders[index][5])) && (day < eventHeaders[index][6])) return (false);
        if (chapter > (eventHeaders[index][7])) return (false);
        if ((chapter == (eventHeaders[index][7])) && (day > eventHeaders[index][8])) return (false);

        for (int k=0; k<=2; k++) {
            // A stat index below 13 compares that stat divided by 10: stats[4] = 437 gives 43,
            // passing a 40..60 range. Index 20 applies the range to each of stats 6..11, index 30
            // fails when its second byte is below its third, and any other index adds no test.
            if (eventHeaders[index][9+k*3] < stats.length) {
                if (stats[(eventHeaders[index][9+k*3])]/10 < eventHeaders[index][9+k*3+1]) return (false);
                if (stats[(eventHeaders[index][9+k*3])]/10 > eventHeaders[index][9+k*3+2]) return (false);
            }
            if (eventHeaders[index][9+k*3] == 20) {
                for (int s=6; s<=11; s++) {
                    if (stats[s]/10 < eventHeaders[index][9+k*3+1]) return (false);
                    if (stats[s]/10 > eventHeaders[index][9+k*3+2]) return (false);
                }
            }
            if (eventHeaders[index][9+k*3] == 30) {
                if (eventHeaders[index][9+k*3+1]<eventHeaders[index][9+k*3+2]) return (false);
            }

        }

        // A room byte below navTable.length limits the event to the map with that room under the
        // cursor.
        if (eventHeaders[index][18] < navTable.length) {
            if (!(gameMode == 1)) return (false);
            if (!(cursor==eventHeaders[index][18])) return(false);
        }
        // An area byte below actionTable.length limits it to triggerEvents calls made for an
        // action in that area, when the highlighted action id equals byte 20.
        if (eventHeaders[index][19] < actionTable.length) {
            if (!(inAction)) return (false);
            if (!(area==eventHeaders[index][19])) return (false);
            if (!(actionTable[area][availableActions[cursor]]==eventHeaders[index][20])) return (false);
        }

        return (true);
    }

    /**
     * Executes opcodes of the active script from scriptPos, first stepping past the current one
     * when advance is true, until one pauses or the script runs out. It returns false when paused
     * on a choice or message, and true when the script has ended; then an event script is marked
     * done and activeScript and activeEvent are cleared.
     */
    private final boolean runScript(boolean advance) throws Exception {
        if (advance) scriptPos++;
        short[] script;
        if (activeScript < 10000) script = mapScripts[activeScript];
        else script = extScripts[activeScript-10000];
        while (scriptPos < script.length) {
            short opcode = script[scriptPos];
            switch (opcodes[opcode]) {
                case 1:
                    // Type 1 unlocks gallery entry opArg1 and saves the gallery at once,
                    // independently of the game save.
                    galleryUnlocked[opArg1[opcode]] = true;
                    saveRecord(true);
                    break;
                case 2:
                    // Type 2 sets flag opArg1 to whether opArg2 is non-zero.
                    flags[opArg1[opcode]] = (opArg2[opcode] != 0);
                    break;
                case 3:
                    // Type 3 moves: from inside an area (prevArea 0 or more) with opArg1 under 10
                    // it enters area opArg2 with opArg1 as the room; otherwise it returns to the
                    // map with the cursor on room opArg2.
                    if (prevArea >= 0 && opArg1[opcode] < 10) {
                        gameMode = 2;
                        prevArea = opArg1[opcode];
                        area = opArg2[opcode];
                        computeVisibleActions();
                    } else {
                        gameMode = 1;
                        cursor = opArg2[opcode];
                    }
                    break;
                case 4:
                    // Type 4 adds opArg2 x 10 to stat opArg1; opArg2 is signed, so -3 subtracts
                    // 30.
                    stats[opArg1[opcode]] += opArg2[opcode]*10;
                    break;
                case 6:
                    // Type 6 loads the choice text and counts its '%' markers as the number of
                    // options, then pauses until handleKey takes a choice.
                    choiceText = textBlob.substring(textStart[opArg1[opcode]],textEnd[opArg1[opcode]]+1);
                    choiceCount = 0;
                    int searchFrom = 0;
                    choiceIndex = 0;
                    while (choiceText.indexOf("%",searchFrom)>=0) {
                        searchFrom = choiceText.indexOf("%",searchFrom)+1;
                        choiceCount++;
                    }
                    return(false);
                default:
                    if (opcodes[opcode] >= 19) {
                        // Types 19 and up show text segment opArg1 x 256 + opArg2, both read
                        // unsigned, with role type - 20: type 19 shows no name, type 20 names
                        // characterNames[0]. The script pauses until the message is paged through.
                        int textIdx = (opArg1[opcode]&255)*256 + (opArg2[opcode]&255);
                        showMessage(textBlob.substring(textStart[textIdx],textEnd[textIdx]+1),opcodes[opcode]-20);
                        return(false);
                    }
                    // Other types are stepped over.
                    break;
            }
            scriptPos++;
        }
        if (activeScript < 10000) eventDoneFlags[activeScript] = true;
        activeScript = -1;
        activeEvent = -1;
        return(true);
    }

    /**
     * Starts the first event in table order that is not done and whose conditions hold; nothing
     * happens while a script is running.
     */
    private final void triggerEvents() throws Exception {
        if (activeScript >= 0) return;
        byte n = (byte) eventCount;
        for (byte k=0; k<n; k++) {
            if (!eventDoneFlags[k] && checkEventConditions(k)) {
                activeScript = k;
                // A header byte 0 other than 99 is an event picture: the current mode is saved,
                // mode 5 shows the picture, and scriptPos -1 holds the script until it is
                // confirmed.
                if (eventHeaders[k][0] != 99) {
                    activeEvent = eventHeaders[k][0];
                    scriptPos = -1;
                    returnMode = gameMode;
                    gameMode = 5;
                    animFrame = 0;
                    choiceIndex = 0;
                    return;
                } else {
                    // Byte 0 equal to 99 runs the script straight away; if it finishes without
                    // pausing, the scan continues and a later event may fire in the same call.
                    scriptPos = 0;
                    boolean ended = runScript(false);
                    if (!ended) return;
                }
            }
        }
    }

    /**
     * Prepares a race: cards 0..9 mixed by 50 random swaps, all face down, both lanes at 0 with
     * scroll speed 8, and the cursor on the top-left card.
     */
    private void shuffleCards() {
        for (int i = 0; i < 10; i++) {
            cardValues[i] = i;
            cardFlipped[i] = false;
        }
        for (int i = 0; i < 50; i++) {
            int a = randomInt(10);
            int b = randomInt(10);
            int temp = cardValues[a];
            cardValues[a] = cardValues[b];
            cardValues[b] = temp;
        }
        flipCount = 0;
        progress = 0;
        for (int i = 0; i < 2; i++) {
            moveDelta[i] = 8;
            targetPos[i] = 0;
            curPos[i] = 0;
            posOffset[i] = 0;
        }
        cursorX = 0;
        cursorY = 0;
        winnerIsBaoyu = true;
    }
    /**
     * Builds a sequence of size tiles, each drawn by randomInt(8) from the eight-tile palette, and
     * starts its timer.
     */
    private void initAnswerGame(int size) {
        answerLength = size;
        answerIndex = 0;
        answerKey = new int[answerLength];
        playerAnswer = new int[answerLength];
        for (int k=0; k<answerLength; k++) {
            answerKey[k] = randomInt(8);
        }
        eventStartTime = System.currentTimeMillis();
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Picks a random entry shaped as question, four answers and a stat index separated by '%', and
     * splits off the first five fields; the rest must parse as an integer or parseInt throws.
     * choiceOrder is then mixed by 11 swaps with its first slot.
     */
    private void loadQuiz() {
        int q = randomInt(quizCount);
        String quiz = quizBlob.substring(quizStart[q],quizEnd[q]+1);
        for (int k = 0; k <= 4; k++) {
            quizChoices[k] = quiz.substring(0, quiz.indexOf("%"));
            quiz = quiz.substring(quiz.indexOf("%")+1);
        }
        quizTarget = Integer.parseInt(quiz);
        for (int k=0; k<=3; k++) {
            choiceOrder[k]=k;
        }
        for (int k=0; k<=10; k++) {
            int sp = randomInt(4);
            int temp = choiceOrder[0];
            choiceOrder[0] = choiceOrder[sp];
            choiceOrder[sp] = temp;
        }
        cursor = 0;
        gameMode = 4;
    }
    /**
     * Each of the five parts is on or off at random, the same in all five rows. One candidate row,
     * answer 1..4, stays equal to row 0; every other candidate gets two different parts flipped,
     * so it differs from the picture in exactly two places.
     */
    private void initPuzzle() {
        eventStartTime = System.currentTimeMillis();
        puzzleImage = randomInt(4);
        for (int k=0; k<=4; k++) {
            boolean newColor = (randomInt(2)==0);
            for (int i=0; i<=4; i++) {
                puzzleGrid[i][k] = newColor;
            }
        }
        int answer = randomInt(4)+1;
        for (int k=1; k<=4; k++) {
            if (k!=answer) {
                int flip1 = randomInt(5);
                int flip2 = randomInt(5);
                while (flip1==flip2) flip2 = randomInt(5);
                puzzleGrid[k][flip1] = !puzzleGrid[k][flip1];
                puzzleGrid[k][flip2] = !puzzleGrid[k][flip2];
            }
        }
        gameMode = 10;
        cursorX = 0;
        cursorY = 0;
    }
    /**
     * Draws random boards until one has the requested level (level 5, turned into -1, accepts the
     * first draw), then copies its 122 bytes into goBoard and enters mode 6. The loop stops only
     * on a match, so some board must have the requested level.
     */
    private void selectGoBoard(int level) {
        int board;
        if (level == 5) level = -1;
        board = randomInt(goBoardCount);
        // The level byte of the chosen board sits at offset 122 * (board + 1) - 1.
        while ((goBoards[122*(board+1)-1]!=level)&&(level>=0)) {
            board = randomInt(goBoardCount);
        }
        goBoard = new byte[122];
        System.arraycopy(goBoards,board*122,goBoard,0,122);
        cursorX = 0;
        cursorY = 0;
        gameMode = 6;
    }
    /**
     * Picks a random puzzle and shuffles each blank's four candidates with 11 swaps against
     * position 0, then enters mode 7.
     */
    private void initWordGame() {
        wordIndex = randomInt(wordCount);
        guessPos = 0;
        for (int i=0; i<=2; i++) {
            for (int j=0; j<=3; j++) {
                letterChoices[i][j] = j;
            }
        }
        for (int i=0; i<=2; i++) {
            for (int k=0; k<=10; k++) {
                int sp = randomInt(4);
                int temp = letterChoices[i][0];
                letterChoices[i][0] = letterChoices[i][sp];
                letterChoices[i][sp] = temp;
            }
        }
        letterCursor = 0;
        gameMode = 7;
    }
    /**
     * Reads chunk 2: goBoardCount boards of 32 bytes each. These unpack into 122 bytes: 120 2-bit
     * cells and two trailing bytes.
     */
    private void loadGoBoards() throws Exception {
        byte[] temp = null;
        DataInputStream di = openStream("x.png", 2);
        di.readShort();
        goBoardCount = di.readUnsignedByte();
        temp = new byte[32 * goBoardCount];
        di.readFully(temp);
        goBoards = new byte[122 * goBoardCount];
        for (int board=0; board<goBoardCount; board++) {
            // each byte packs four 2-bit cells
            for (int k=0; k<30; k++) {
                int val = temp[board*32+k]&255;
                // Cells are taken from the top bits down. Example: byte 156 gives cells 2, 1, 3
                // and 0.
                goBoards[board*122+k*4] = (byte) (val/64);
                goBoards[board*122+k*4+1] = (byte) ((val%64)/16);
                goBoards[board*122+k*4+2] = (byte) ((val%16)/4);
                goBoards[board*122+k*4+3] = (byte) (val%4);
            }
            // Bytes 30 and 31 become offsets 120 (prompt index) and 121 (level).
            goBoards[board*122+120] = temp[board*32+30];
            goBoards[board*122+120+1] = temp[board*32+30+1];
        }
        di.close();
        temp = null;
        di = null;
    }
    /**
     * Reads chunk 1: a signed puzzle count, then for each puzzle 14 slot bytes and 74 bytes of
     * UTF-16 text, which is 37 characters.
     */
    private void loadWordData() throws Exception {
        byte[] temp = null;
        DataInputStream di = openStream("x.png", 1);
        di.readShort();
        wordCount = di.readByte();
        wordSlots = new byte[14 * wordCount];
        wordTexts = new String[wordCount];
        for (int wr=0; wr < wordCount; wr++) {
            for (int k = 0; k <= 13; k++) {
                wordSlots[(wr * 14) + k] = di.readByte();
            }
            temp = new byte[74];
            di.readFully(temp);
            StringBuffer wordBuffer = new StringBuffer();
            for (int k=0; k<temp.length; k+=2) {
                wordBuffer.append((char)(temp[k]*256 + (temp[k+1]&255)));
            }
            wordTexts[wr] = new String(wordBuffer);
        }
        System.gc();
        temp = null;
        di.close();
        di = null;
    }
    /**
     * Reads chunk 0: a signed entry count, a 16-bit byte length, then UTF-16 text split on '|'
     * into entries the same way as loadTextTable.
     */
    private void loadQuizData() throws Exception {
        byte[] temp;
        DataInputStream di = openStream("x.png", 0);

        di.readShort();
        quizCount = di.readByte();

        int textLen = di.readUnsignedByte()*256 + di.readUnsignedByte();
        quizStart = new short[quizCount+1];
        quizEnd = new short[quizCount+1];

        StringBuffer quizBuffer = new StringBuffer();
        temp = new byte[textLen];
        di.readFully(temp);
        for (int k=0; k<textLen; k+=2) {
            quizBuffer.append((char)(temp[k]*256 + (temp[k+1]&255)));
        }

        byte segment = 0;
        short start = -1;
        for (short k=0; k<textLen/2; k++) {
            if (quizBuffer.charAt(k) == '|') {
                quizStart[segment] = (short)(start+1);
                quizEnd[segment] = (short)(k-1);
                segment ++;
                start = k;
            }
        }
        quizStart[segment] = (short)(start+1);
        quizEnd[segment] = (short)(textLen/2-1);
        quizBlob = new String(quizBuffer);
        System.gc();
        temp = null;
        di.close();
        di = null;
    }
    /**
     * Filters actionTable[area] into availableActions and resets cursor. Action 7 hides once flag
     * 16 is set, actions 1, 14, 16, 17 and 18 need the area's value at 150 or more, action 2 needs
     * 600, and action 8 depends on the day.
     */
    private void computeVisibleActions() {
        boolean[] visible = new boolean[actionTable[area].length];
        for (int k=0; k<visible.length; k++) {
            visible[k] = true;
            switch (actionTable[area][k]) {
            case 7:
                if (flags[16]) visible[k] = false;
                break;
            case 1:
            case 2:
            case 14:
            case 16:
            case 17:
            case 18:
                // Value per area: 1 and 2 read stats 6 and 7, 3..5 read 9..11, 6 and 7 read 8, and
                // area 0 uses 0.
                int affection = 0;
                switch (area) {
                default:
                    break;
                case 1:
                case 2:
                    affection = stats[5+area];
                    break;
                case 3:
                case 4:
                case 5:
                    affection = stats[6+area];
                    break;
                case 6:
                case 7:
                    affection = stats[8];
                    break;
                }
                // Example: with 599, action 1 is shown and action 2 hidden.
                if ((actionTable[area][k]!=2)&&(affection<150)) {
                    visible[k] = false;
                }
                if ((actionTable[area][k]==2)&&(affection<600)) {
                    visible[k] = false;
                }
                break;
            case 8:
                // After day 24 action 8 is gone. With flag 20 it alternates every six days between
                // area 2 (days 1-6 and 13-18) and area 1 (days 7-12 and 19-24); without the flag
                // only area 2 offers it.
                if (day > 24) {
                    visible[k] = false;
                } else {
                    if (flags[20]) {
                        visible[k] = (2-(((day-1)/6)%2)==area);
                    }
                    else {
                        if (area!=2) visible[k] = false;
                    }
                }
                break;
            default:
                break;
            }
        }
        int total = actionTable[area].length;
        for (int k=0; k<actionTable[area].length; k++) {
            if (!visible[k]) {
                total--;
            }
        }
        availableActions = new int[total];
        int sp = 0;
        for (int k=0; k<actionTable[area].length; k++) {
            if (visible[k]) {
                availableActions[sp] = k;
                sp++;
            }
        }
        cursor = 0;
    }
    /**
     * Two ticks make a day. Passing the chapter's length starts the next chapter on day 1. The
     * argument is in ticks: 0 has no effect, and any value of 2 or more ends the day at once.
     */
    private void advanceTime(int ticks) {
        timeTick += ticks;
        if (timeTick >= 2) {
            timeTick = 0;
            day++;
            // Example: resting on day 29 of chapter 1, which has 29 days, moves to chapter 2 day
            // 1.
            if (day > daysInMonth[chapter]) {
                chapter++;
                day = 1;
            }
        }
    }
    /**
     * Counts 9-character lines: each '%' starts a new piece, and a piece of n characters takes (n
     * - 1) / 9 + 1 lines, so an empty piece still takes one. Example: 20 characters give 3, and
     * a%bcdefghijk gives 1 + 2 = 3.
     */
    private int countSlots( String text ) {
        int sp = text.indexOf("%");
        if (sp >= 0) {
            return(countSlots(text.substring(0,sp))+countSlots(text.substring(sp+1)));
        } else {
            return((text.length()-1)/9 + 1);
        }
    }
    /**
     * Returns line slot of text under the same rule as countSlots, or an empty string past the
     * end, by recursing into the piece before or after the first '%' that holds that line.
     */
    private String substringSlot( String text, int slot ) {
        if (slot<countSlots(text)) {
            String out;
            int sp = text.indexOf("%");
            if (sp <= 0) {
                // The last line of a piece takes whatever is left, at most 9 characters.
                if (slot == countSlots(text)-1) {
                    out = text.substring(slot*9);
                } else out = text.substring(slot*9, (slot+1)*9);
            } else {
                if (countSlots(text.substring(0, sp)) <= slot) {
                    out = substringSlot(text.substring(sp+1), slot-countSlots(text.substring(0, sp)));
                } else {
                    out = substringSlot(text.substring(0, sp), slot);
                }
            }
            return(out);
        } else return("");
    }
    /**
     * Same count with 18-character pages, two 9-character lines, as used by the message box.
     * Example: a 30-character piece needs 2 pages.
     */
    private int countDoubleSlots( String text ) {
        int sp = text.indexOf("%");
        if (sp >= 0) {
            return(countDoubleSlots(text.substring(0,sp))+countDoubleSlots(text.substring(sp+1)));
        } else {
            return((text.length()-1)/18 + 1);
        }
    }
    /**
     * Returns page slot of text, as substringSlot does but with 18 characters per page.
     */
    private String substringDoubleSlot( String text, int slot ) {
        if (slot<countDoubleSlots(text)) {
            String out;
            int sp = text.indexOf("%");
            if (sp <= 0) {
                if (slot == countDoubleSlots(text)-1) {
                    out = text.substring(slot*9*2);
                } else out = text.substring(slot*9*2, (slot+1)*9*2);
            } else {
                if (countDoubleSlots(text.substring(0, sp)) <= slot) {
                    out = substringDoubleSlot(text.substring(sp+1), slot-countDoubleSlots(text.substring(0, sp)));
                } else {
                    out = substringDoubleSlot(text.substring(0, sp), slot);
                }
            }
            return(out);
        } else return("");
    }
    /**
     * Opens a message box at page 0. A role of 0 or more puts that character's name and a
     * full-width colon in front, and -1 shows the text bare; pages are counted after the prefix is
     * added.
     */
    private void showMessage(String message, int role) {
        showingMessage = true;
        messageTick = 0;
        if (role >= 0) {
            message = new StringBuffer(message).insert(0, "\uff1a").insert(0, characterNames[role]).toString();
        }
        messageLength = countDoubleSlots( message );
        messageText = message;
    }
    /**
     * Builds the date from calendarTexts characters. Chapter 0 is month 7 and months wrap past 12,
     * so chapter 6 is month 1. Days 10, 20 and 30 use a special pair; other days take a tens
     * character at 10 + day / 10 and, when non-zero, a units character. Example: day 15 uses
     * indexes 11 and 5, day 3 uses 10 and 3.
     */
    private String buildDateText() {
        String front = "";
        int m = chapter+7;
        if (m>12) m -= 12;
        front = front+calendarTexts[0].charAt(m-1);
        front = front+calendarTexts[2];
        if (day==10) {
            front = front+calendarTexts[1].charAt(10);
            front = front+calendarTexts[1].charAt(0);
        } else if (day==20) {
            front = front+calendarTexts[1].charAt(2);
            front = front+calendarTexts[1].charAt(0);
        } else if (day==30) {
            front = front+calendarTexts[1].charAt(3);
            front = front+calendarTexts[1].charAt(0);
        } else {
            int s = day/10;
            front = front+calendarTexts[1].charAt(10+s);
            s = day%10;
            if (s>0) {
                front = front+calendarTexts[1].charAt(s);
            }
        }
        return( front );
    }
    /**
     * Draws the play screen for gameMode, then adds overlays in order: a pending choice, the
     * message box, and the pause overlay last, on top.
     */
    private void drawScene(Graphics graphics) throws Exception {
        switch (gameMode) {
        case 1:
            drawRoomMap( graphics );
            if (showingMenu) break;
            if (activeScript < 0) {
                drawDateBox(graphics);
            }
            if (activeEvent >= 0) {
                drawSceneDialog(graphics);
            }
            break;
        case 20:
            drawRoomMap( graphics );
            drawEndingText( graphics );
            break;
        case 2:
            drawArea( graphics );
            if (showingMenu) break;
            if (activeScript < 0 && (!showingMessage)) {
                drawActionMenu(graphics);
                drawDateBox(graphics);
            }
            if (activeEvent >= 0) {
                drawSceneDialog( graphics );
            }
            break;
        case 5:
            // During an event picture the map is drawn behind it when it came from the map
            // (prevArea -1), otherwise the area.
            if (prevArea==-1) {
                drawRoomMap(graphics);
            }
            else {
                drawArea( graphics );
            }
            if (showingMenu || animFrame < 0) break;
            drawSceneDialog( graphics );
            break;
        case 3:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawStatPanel( graphics );
            break;
        case 4:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawQuizBox( graphics );
            break;
        case 6:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawGoGame( graphics );
            break;
        case 7:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawWordGame( graphics );
            break;
        case 12:
            // The race covers the whole screen, so while a message is open the area is drawn
            // instead.
            if (showingMessage) {
                drawArea( graphics );
                break;
            }
            drawCardGame( graphics );
            break;
        case 13:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawAnswerGame( graphics );
            break;
        case 14:
            drawArea( graphics );
            drawMedicineGame( graphics );
            break;
        case 10:
            drawArea( graphics );
            if (showingMenu || showingMessage) break;
            drawPuzzleGame( graphics );
            break;
        case 11:
            drawArea( graphics );
            drawPictureMatch( graphics );
            break;
        }
        if (!showingMenu) {
            // The choice box shows while the running script sits on a type 6 opcode.
            if (activeScript>=0&&activeScript<10000&&opcodes[mapScripts[activeScript][scriptPos]]==6) {
                drawOptionMenu(graphics);
            }
            if (activeScript>=10000&&opcodes[extScripts[activeScript-10000][scriptPos]]==6) {
                drawOptionMenu(graphics);
            }
            if (showingMessage) {
                drawMessageBox(graphics);
            }
        }
        if (showingMenu) {
            drawOverlayMenu(graphics);
        }
    }
    /**
     * Draws a small three-colour arrow with its tip at (x, y): dir 0 points up, 3 down, 1 left and
     * 2 right. sign puts the body below or right of the tip for dirs 0 and 1 and on the other side
     * for 2 and 3.
     */
    private void drawArrow(Graphics graphics, int x, int y, int dir) {
        int sign = -1;
        if (dir <= 1) {
            sign = 1;
        }
        if ((dir == 0)||(dir == 3)) {
           graphics.setColor(12692102);
           graphics.drawLine(x, y, x-4, y+4*sign);
           graphics.drawLine(x-4, y+6*sign, x-4, y+4*sign);
           graphics.drawLine(x, y, x+4, y+4*sign);
           graphics.drawLine(x+4, y+6*sign, x+4, y+4*sign);
           graphics.drawLine(x-4, y+6*sign, x+4, y+6*sign);
           graphics.setColor(16247770);
           graphics.drawLine(x, y+sign, x-3, y+4*sign);
           graphics.drawLine(x, y+sign, x+3, y+4*sign);
           graphics.drawLine(x-3, y+5*sign, x+3, y+5*sign);
           graphics.setColor(10454108);
           graphics.drawLine(x, y+2*sign, x, y+2*sign);
           graphics.drawLine(x-1, y+3*sign, x+1, y+3*sign);
           graphics.drawLine(x-2, y+4*sign, x+2, y+4*sign);
        } else {
           graphics.setColor(12692102);
           graphics.drawLine(x, y, x+4*sign, y-4);
           graphics.drawLine(x+6*sign, y-4, x+4*sign, y-4);
           graphics.drawLine(x, y, x+4*sign, y+4);
           graphics.drawLine(x+6*sign, y+4, x+4*sign, y+4);
           graphics.drawLine(x+6*sign, y-4, x+6*sign, y+4);
           graphics.setColor(16247770);
           graphics.drawLine(x+sign, y, x+4*sign, y-3);
           graphics.drawLine(x+sign, y, x+4*sign, y+3);
           graphics.drawLine(x+5*sign, y-3, x+5*sign, y+3);
           graphics.setColor(10454108);
           graphics.drawLine(x+2*sign, y, x+2*sign, y);
           graphics.drawLine(x+3*sign, y-1, x+3*sign, y+1);
           graphics.drawLine(x+4*sign, y-2, x+4*sign, y+2);
        }
    }
    /**
     * Fills and borders a box from (left, top) to (right, bottom) inclusive. Variant 0 is a framed
     * panel, -1 a rounded highlight and 1/2 scroll styles. drawShadow adds a shadow on the right
     * and bottom edges.
     */
    private void drawPanel(Graphics graphics, int left, int top, int right, int bottom, int variant, boolean drawShadow) {
        graphics.setColor(16247770);
        // The fill leaves a one-pixel border: drawPanel(0, 0, 175, 203) fills x 1..174 and y
        // 1..202.
        graphics.fillRect(left+1, top+1, right-left+1-2, bottom-top+1-2);
        if (variant == 0) {
            graphics.setColor(10454108);
            graphics.drawRect(left, top, right-left, bottom-top);
            graphics.setColor(14273204);
            graphics.drawRect(left+2, top+2, right-left+1-5, bottom-top+1-5);
            graphics.setColor(12692102);
            graphics.drawLine(left+2, top+2, left+7, top+2);
            graphics.drawLine(left+2, top+2, left+2, top+7);
            graphics.drawLine(left+4, top+3, left+3, top+4);
            graphics.drawLine(right-2, bottom-2, right-7, bottom-2);
            graphics.drawLine(right-2, bottom-2, right-2, bottom-7);
            graphics.drawLine(right-4, bottom-3, right-3, bottom-4);
            if (drawShadow) {
                graphics.setColor(11379864);
                graphics.drawLine(right+1, top+1, right+1, bottom+1);
                graphics.drawLine(left+1, bottom+1, right+1, bottom+1);
            }
        } else if (variant == -1) {
            graphics.setColor(15193011);
            graphics.fillRect(left+1, top+1, right-left+1-2, bottom-top+1-2);
            graphics.setColor(10454108);
            graphics.drawLine(left+2, top, left, top+2);
            graphics.drawLine(left+2, bottom, left, bottom-2);
            graphics.drawLine(right-2, top, right, top+2);
            graphics.drawLine(right-2, bottom, right, bottom-2);
            graphics.drawLine(left+2, top, right-2, top);
            graphics.drawLine(left+2, bottom, right-2, bottom);
            graphics.drawLine(left, top+2, left, bottom-2);
            graphics.drawLine(right, top+2, right, bottom-2);
            graphics.setColor(14273204);
            graphics.drawLine(left+2, top+1, right-2, top+1);
            graphics.drawLine(left+2, bottom-1, right-2, bottom-1);
            graphics.drawLine(left+1, top+2, left+1, bottom-2);
            graphics.drawLine(right-1, top+2, right-1, bottom-2);
        } else {
            graphics.setColor(10454108);
            graphics.drawLine(left, top, left, top+4);
            graphics.drawLine(left+4, top+4, left, top+4);
            graphics.drawLine(left+4, top+4, left+4, top+2);
            graphics.drawLine(left, top, right-6, top);
            graphics.drawLine(left+2, top+2, right-6, top+2);
            graphics.drawLine(left+1, top+5, left+1, bottom-5);
            graphics.drawLine(left+3, top+5, left+3, bottom-5);
            graphics.drawLine(right, bottom, right, bottom-4);
            graphics.drawLine(right-4, bottom-4, right, bottom-4);
            graphics.drawLine(right-4, bottom-4, right-4, bottom-2);
            graphics.drawLine(right, bottom, left+6, bottom);
            graphics.drawLine(right-2, bottom-2, left+6, bottom-2);
            graphics.drawLine(right-1, bottom-5, right-1, top+5);
            graphics.drawLine(right-3, bottom-5, right-3, top+5);
            if (variant == 1) {
                graphics.drawLine(right, top, right, top+4);
                graphics.drawLine(right-4, top+4, right, top+4);
                graphics.drawLine(right-4, top+4, right-4, top+2);
                graphics.drawLine(right, top, left+6, top);
                graphics.drawLine(right-2, top+2, left+6, top+2);
                graphics.drawLine(right-1, top+5, right-1, bottom-5);
                graphics.drawLine(right-3, top+5, right-3, bottom-5);
                graphics.drawLine(left, bottom, left, bottom-4);
                graphics.drawLine(left+4, bottom-4, left, bottom-4);
                graphics.drawLine(left+4, bottom-4, left+4, bottom-2);
                graphics.drawLine(left, bottom, right-6, bottom);
                graphics.drawLine(left+2, bottom-2, right-6, bottom-2);
                graphics.drawLine(left+1, bottom-5, left+1, top+5);
                graphics.drawLine(left+3, bottom-5, left+3, top+5);
                if (drawShadow) {
                    graphics.setColor(11379864);
                    graphics.drawLine(right+1, top+2, right+1, top+5);
                    graphics.drawLine(right, top+5, right, bottom-5);
                    graphics.drawLine(right+1, bottom+1, right+1, bottom-5);
                    graphics.drawLine(right+1, bottom+1, left+1, bottom+1);
                }
            } else {
                graphics.drawLine(left, top, right-1, top);
                graphics.drawLine(left+2, top+2, right-3, top+2);
                graphics.drawLine(left+1, bottom, left+1, top+6);
                graphics.drawLine(left+3, bottom-2, left+3, top+6);
                graphics.drawLine(right, bottom, left+1, bottom);
                graphics.drawLine(right-2, bottom-2, left+3, bottom-2);
                graphics.drawLine(right-1, top, right-1, bottom-6);
                graphics.drawLine(right-3, top+2, right-3, bottom-6);
                if (drawShadow) {
                    graphics.setColor(11379864);
                    graphics.drawLine(right, top+1, right, bottom-5);
                    graphics.drawLine(right+1, bottom+1, right+1, bottom-5);
                    graphics.drawLine(right+1, bottom+1, left+2, bottom+1);
                }
            }
        }
    }

    /**
     * Draws the text four times in shadowColor, one pixel left, right, up and down, then once in
     * fillColor on top. Anchor 17 is HCENTER | TOP, and the top is placed 10 pixels above the
     * given y.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int fillColor, int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y - 10, 17);
        graphics.drawString(text, x + 1, y - 10, 17);
        graphics.drawString(text, x, y - 10 - 1, 17);
        graphics.drawString(text, x, y - 10 + 1, 17);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y - 10, 17);
    }

    /**
     * Horse race screen. It has two scrolling lanes, the 5 x 2 card grid, and the result panel
     * once flipCount is 4.
     */
    private void drawCardGame(Graphics graphics) throws Exception {
        int[] laneYOffsets = {0, 138};
        // Adding 100 before the modulo keeps the offset in 0..99 as long as it has not fallen
        // below -100 since the last paint.
        posOffset[0] += 100;
        posOffset[1] += 100;
        posOffset[0] = posOffset[0] % 100;
        posOffset[1] = posOffset[1] % 100;
        graphics.setColor(11750400);
        graphics.fillRect(0, 70, 176, 68);
        graphics.setColor(16763904);
        graphics.drawLine(0, 70, 176, 70);
        graphics.drawLine(0, 137, 176, 137);
        // Six track posts every 35 pixels across the card area between the two lanes.
        for (int col=0; col<=5; col++) {
            graphics.setColor(16763904);
            graphics.drawLine(col*35, 70, col*35, 137);
            graphics.drawRect(col*35-1, 103, 2, 1);
            graphics.setColor(16776960);
            graphics.drawLine(col*35, 70, col*35, 70);
            graphics.drawLine(col*35, 137, col*35, 137);
        }
        // Lane 0 is drawn at y 0 and lane 1 at y 138, each as bands of colour under its scenery
        // and horse.
        for (int lane=0; lane<=1; lane++) {
            graphics.setColor(10078178);
            graphics.fillRect(0, laneYOffsets[lane]+0, 176, 5);
            graphics.setColor(11194341);
            graphics.fillRect(0, laneYOffsets[lane]+5, 176, 5);
            graphics.setColor(11588584);
            graphics.fillRect(0, laneYOffsets[lane]+10, 176, 6);
            graphics.setColor(11524593);
            graphics.fillRect(0, laneYOffsets[lane]+16, 176, 35);
            graphics.setColor(15846550);
            graphics.fillRect(0, laneYOffsets[lane]+51, 176, 8);
            graphics.setColor(16703913);
            graphics.drawLine(0, laneYOffsets[lane]+52, 176, laneYOffsets[lane]+52);
            graphics.setColor(14792574);
            graphics.drawLine(0, laneYOffsets[lane]+56, 176, laneYOffsets[lane]+56);
            graphics.fillRect(0, laneYOffsets[lane]+59, 176, 2);
            graphics.setColor(13345125);
            graphics.fillRect(0, laneYOffsets[lane]+61, 176, 9);
            graphics.setColor(12358746);
            graphics.drawLine(0, laneYOffsets[lane]+67, 176, laneYOffsets[lane]+67);
            // Scenery is drawn in three copies 100 pixels apart, so the wrapped offset leaves no
            // gap across the screen.
            for (int p=-1; p<=1; p++) {
                for (int k=0; k<sceneryData.length/3; k++) {
                    cardSheet.drawTile( graphics, 19+sceneryData[k*3], 0, sceneryData[k*3+1]+posOffset[lane]+p*100, sceneryData[k*3+2]+laneYOffsets[lane]);
                }
            }
            // Horse frames cycle through lane * 4 + frameCounter % 4.
            if (targetPos[lane]!=-1) {
                cardSheet.drawTile( graphics, (int)(lane*4+frameCounter%4), 0, 58+curPos[lane], laneYOffsets[lane]+25);
            }
        }
        for (int k=0; k<=9; k++) {
            int rectX = k%5*35 + 2;
            int rectY = k/5*32 + 72;
            graphics.setColor(7824981);
            graphics.drawLine(rectX+1, rectY, rectX+30, rectY);
            graphics.drawLine(rectX+1, rectY+31, rectX+30, rectY+31);
            graphics.drawLine(rectX, rectY+1, rectX, rectY+30);
            graphics.drawLine(rectX+31, rectY+1, rectX+31, rectY+30);
            graphics.setColor(16247770);
            graphics.fillRect(rectX+1, rectY+1, 30, 30);
            graphics.setColor(12692102);
            graphics.drawRect(rectX+2, rectY+2, 27, 27);
            graphics.drawLine(rectX+1, rectY+1, rectX+1, rectY+1);
            graphics.drawLine(rectX+30, rectY+1, rectX+30, rectY+1);
            graphics.drawLine(rectX+1, rectY+30, rectX+1, rectY+30);
            graphics.drawLine(rectX+30, rectY+30, rectX+30, rectY+30);
            // Face-down cards use tile 8 and turned cards tile value + 9, centred in 32-pixel
            // cells laid out five across and two down.
            int tw = cardSheet.getFrameWidth(cardFlipped[k]?cardValues[k]+9:8);
            int th = cardSheet.getFrameHeight(cardFlipped[k]?cardValues[k]+9:8);
            cardSheet.drawTile( graphics, cardFlipped[k]?cardValues[k]+9:8, 0, rectX+16-tw/2, rectY+16-th/2);
        }
        // The selection box shows only while both horses are at rest and the result is not up.
        if ((flipCount!=4)&&(targetPos[0]==curPos[0])&&(targetPos[1]==curPos[1])) {
            graphics.setColor(13369344);
            graphics.drawRect(cursorX*35+4, cursorY*32+74, 27, 27);
            graphics.drawRect(cursorX*35+4+1, cursorY*32+74+1, 25, 25);
        }
        if (flipCount==4) {
            drawPanel( graphics, 34, 84, 142, 120, 0, true);
            graphics.setColor(10454108);
            graphics.drawString(winnerIsBaoyu?"\u8d3e\u5b9d\u7389\u83b7\u80dc":"\u53f2\u6e58\u4e91\u83b7\u80dc", 88, 92, 17);
        }
    }
    /**
     * Draws the map background, and in the ending stops there. Otherwise it marks the room under
     * the cursor and writes its name, bright for enterable rooms 0..3 or while a script runs, dim
     * otherwise.
     */
    private void drawRoomMap( Graphics graphics ) throws Exception {
        uiSheet.drawTile(graphics, 0, 0, 0, 0);
        if( gameMode==20 ) return;
        // mapCursorPos holds x, y pairs, so room c uses entries 2c and 2c + 1.
        uiSheet.drawTile(graphics, 1, 0, mapCursorPos[cursor*2]-3, mapCursorPos[cursor*2+1]);
        int color1 = 0x999999;
        int color2 = 0x990000;
        if (cursor<=3) {
            color1 = 0xffffff;
            color2 = 0xff0000;
        }
        if (activeScript >= 0) {
            color1 = 0xffffff;
            color2 = 0xff0000;
        }
        drawOutlinedText(graphics, roomNames[cursor], mapCursorPos[cursor*2], mapCursorPos[cursor*2+1]-3-10, color2, color1);
    }
    /**
     * Splits choiceText on '%' into the question and choiceCount options, appending one '%' so the
     * last piece is found, wraps the question at 7 characters, and centres a panel of 24 pixels
     * per option plus 22 per question line. Example: 2 options and a 10-character question give 2
     * lines and a panel from y 44 to 159.
     */
    private void drawOptionMenu( Graphics graphics ) {
        String rest = choiceText+"%";
        String[] choices = new String[choiceCount+1];
        for (int k = 0; k <= choiceCount; k++) {
            choices[k] = rest.substring(0, rest.indexOf("%"));
            rest = rest.substring(rest.indexOf("%") + 1);
        }
        int lineCount = (choices[0].length()-1)/7 + 1;
        int contentHeight = 24*choiceCount + lineCount*22 + 10;
        int panelHeight = contentHeight + 14;
        int top = (204-panelHeight)/2;
        int bottom = top + panelHeight - 1;
        drawPanel( graphics, 21, top, 153, bottom, 0, true);
        graphics.setColor(10454108);
        for (int p=0; p<lineCount; p++) {
            graphics.drawString(p==lineCount-1?choices[0].substring(p*7):choices[0].substring(p*7, (p+1)*7), 28, top+7+22*p, 20);
        }
        for (int k=0; k<choiceCount; k++) {
            graphics.drawString(choices[k+1], 33, top+k*24+lineCount*22+12, 20);
        }
        // The highlight panel is drawn over the selected row and the option rewritten in the
        // highlight colour.
        drawPanel(graphics, 28, top+choiceIndex*24+lineCount*22+12-3, 146, top+choiceIndex*24+lineCount*22+12+20+2, -1, false);
        graphics.setColor(13369344);
        graphics.drawString(choices[choiceIndex+1], 33, top+choiceIndex*24+lineCount*22+12, 20);
    }
    /**
     * Same layout as drawOptionMenu with the four answers in choiceOrder and quizChoices[0] as the
     * question.
     */
    private void drawQuizBox( Graphics graphics ) {
        int lineCount = (quizChoices[0].length()-1)/7 + 1;
        int contentHeight = 96 + lineCount*22 + 10;
        int panelHeight = contentHeight + 14;
        int top = (204-panelHeight)/2;
        int bottom = top + panelHeight - 1;
        drawPanel( graphics, 21, top, 153, bottom, 0, true);
        graphics.setColor(10454108);
        for (int p=0; p<lineCount; p++) {
            graphics.drawString(p==lineCount-1?quizChoices[0].substring(p*7):quizChoices[0].substring(p*7, (p+1)*7), 28, top+7+22*p, 20);
        }
        for (int k=0; k<=3; k++) {
            graphics.drawString(quizChoices[choiceOrder[k]+1], 33, top+k*24+lineCount*22+12, 20);
        }
        drawPanel(graphics, 28, top+cursor*24+lineCount*22+12-3, 146, top+cursor*24+lineCount*22+12+20+2, -1, false);
        graphics.setColor(13369344);
        graphics.drawString(quizChoices[choiceOrder[cursor]+1], 33, top+cursor*24+lineCount*22+12, 20);
    }
    /**
     * Draws the header for the room entered and the area's bottom-aligned scene tile. The scene
     * tile is left out in the go and quiz modes unless a message is open, and while the overlay
     * shows. Areas 1..3 use tiles 0..2, 4 and 5 use 4 and 5, 6 and 7 share 3, and area 0 has none.
     */
    private void drawArea( Graphics graphics ) throws Exception {
        headerSheet.drawTile(graphics, prevArea, 0, 0, 0);
        if ((!showingMessage)&&(gameMode==6||gameMode==4)) return;
        if( showingMenu ) return;
        int atlasIndex = -1;
        switch (area) {
        case 1:
        case 2:
        case 3:
            atlasIndex = area-1;
            break;
        case 4:
        case 5:
            atlasIndex = area;
            break;
        case 6:
        case 7:
            atlasIndex = 3;
            break;
        }
        if (atlasIndex>=0) {
            iconSheet.drawTile(graphics, atlasIndex, 0, 0, 204-iconSheet.getFrameHeight(atlasIndex));
        }
    }
    /**
     * Date panel in the top-left corner, drawn in map and area modes when no script runs.
     */
    private void drawDateBox( Graphics graphics ) {
        drawPanel( graphics, 5, 5, 85, 37, 2, true);
        graphics.setColor(10454108);
        graphics.drawString(buildDateText(), 12, 11, 20);
    }
    /**
     * Lists the visible actions 23 pixels apart in a panel sized to their count, then redraws the
     * highlighted one in the highlight colour.
     */
    private void drawActionMenu( Graphics graphics ) {
        drawPanel( graphics, 96, 1, 175, 23*availableActions.length+10+1+1, 2, false);
        for (int k=0; k<availableActions.length; k++) {
            graphics.setColor(10454108);
            graphics.drawString(actionNames[actionTable[area][availableActions[k]]], 136, 23*k+5+3, 17);
        }
        graphics.setColor(13369344);
        graphics.drawString(actionNames[actionTable[area][availableActions[cursor]]], 136, 23*cursor+5+3, 17);
    }
    /**
     * Shows the sequence to memorise, spaced to fit up to 8 boxes in 176 pixels, and the seconds
     * left of countdownSeconds.
     */
    private void drawAnswerGame( Graphics graphics ) {
        // The gap between boxes shrinks as the sequence grows. Example: 4 boxes give gap 9 and
        // start x 30; 8 boxes give gap 1 and start x 4.
        int gap = 17-answerLength*2;
        int startX = (176-(20+gap)*answerLength)/2;

        drawPanel( graphics, 0, 139, 175, 203, 0, true);

        for (int nKey=0; nKey<answerLength; nKey++) {
            graphics.setColor(16247770);
            graphics.fillRect(startX+nKey*(20+gap), 149, 20, 20);
            graphics.setColor(7824981);
            graphics.drawRect(startX+nKey*(20+gap), 149, 19, 19);
            graphics.setColor(12692102);
            graphics.drawRect(startX+nKey*(20+gap)+2, 151, 15, 15);
            cardSheet.drawTile(graphics, 22+answerKey[nKey], 0, startX+nKey*(20+gap)+(10-cardSheet.getFrameWidth(22+answerKey[nKey])/2),
                    149+(10-cardSheet.getFrameHeight(22+answerKey[nKey])/2));
        }
        graphics.setColor(10454108);
        graphics.drawString("\u8fd8\u5269", 78, 197, 40);
        graphics.drawString("\u79d2", 98, 197, 36);
        graphics.setColor(13369344);
        // Seconds left are countdownSeconds minus the whole seconds elapsed since eventStartTime.
        graphics.drawString(String.valueOf((int)(countdownSeconds-(System.currentTimeMillis()-eventStartTime)/1000L)), 88, 197, 33);
    }
    /**
     * Input screen of the sequence game: the picks made so far, tile 30 marking the next slot, and
     * the eight-tile palette with cursorX highlighted.
     */
    private void drawMedicineGame( Graphics graphics ) {
        int gap = 17-answerLength*2;
        int startX = (176-(20+gap)*answerLength)/2;

        drawPanel( graphics, 0, 104, 175, 203, 0, true);

        for (int nKey=0; nKey<answerLength; nKey++) {
            graphics.setColor(16247770);
            graphics.fillRect(startX+nKey*(20+gap), 114, 20, 20);
            graphics.setColor(7824981);
            graphics.drawRect(startX+nKey*(20+gap), 114, 19, 19);
            graphics.setColor(12692102);
            graphics.drawRect(startX+nKey*(20+gap)+2, 116, 15, 15);
            if (nKey<answerIndex) {
                cardSheet.drawTile(graphics, 22+playerAnswer[nKey], 0, startX+nKey*(20+gap)+(10-cardSheet.getFrameWidth(22+playerAnswer[nKey])/2),
                        114+(10-cardSheet.getFrameHeight(22+playerAnswer[nKey])/2));
            } else if (nKey==answerIndex) {
                cardSheet.drawTile(graphics, 30, 0, startX+nKey*(20+gap)+(10-cardSheet.getFrameWidth(30)/2), 114+(10-cardSheet.getFrameHeight(30)/2));
            }
        }
        for (int nKey=0; nKey<8; nKey++) {
            graphics.setColor(16247770);
            graphics.fillRect(4+nKey*21, 174, 20, 20);
            graphics.setColor(7824981);
            graphics.drawRect(4+nKey*21, 174, 19, 19);
            graphics.setColor(12692102);
            graphics.drawRect(4+nKey*21+2, 176, 15, 15);
            if (cursorX==nKey) {
                graphics.setColor(13369344);
                graphics.drawRect(4+nKey*21+2, 176, 15, 15);
                graphics.drawRect(4+nKey*21+3, 177, 13, 13);
            }
            cardSheet.drawTile(graphics, 22+nKey, 0, 4+nKey*21+(10-cardSheet.getFrameWidth(22+nKey)/2), 174+(10-cardSheet.getFrameHeight(22+nKey)/2));
        }
        graphics.setColor(10454108);
        graphics.drawString("\u8bf7\u9009\u62e9\u5408\u9002\u7684\u836f", 88, 163, 33);
    }
    /**
     * Shows the picture to memorise, the base tile plus each part that row 0 turns on at its
     * offset, with a ten-second countdown.
     */
    private void drawPuzzleGame( Graphics graphics ) {
        drawPanel( graphics, 33, 32, 142, 171, 0, true);
        graphics.setColor(10454108);
        graphics.drawRect(53, 52, 71, 71);
        puzzleSheet.drawTile(graphics, puzzleImage*6, 0, 54, 53);
        for (int i=0; i<=4; i++) {
            if (puzzleGrid[0][i]) {
                puzzleSheet.drawTile(graphics, puzzleImage*6+i+1, 0, 54+puzzleOffsets[puzzleImage][i*2], 53+puzzleOffsets[puzzleImage][i*2+1]);
            }
        }
        graphics.drawString("\u8fd8\u5269", 78, 137, 24);
        graphics.drawString("\u79d2", 98, 137, 20);
        graphics.setColor(13369344);
        graphics.drawString(String.valueOf((int)(10L-(System.currentTimeMillis()-eventStartTime)/1000L)), 88, 137, 17);
    }
    /**
     * Shows the four candidates in a 2 by 2 grid, candidate j * 2 + i + 1 at column i and row j,
     * matching the row handleKey checks for the cursor.
     */
    private void drawPictureMatch( Graphics graphics ) {
        drawPanel( graphics, 3, 2, 172, 201, 0, true);
        graphics.setColor(10454108);
        for (int i=0; i<=1; i++) {
            for (int j=0; j<=1; j++) {
                graphics.drawRect(13+i*80, 12+j*80, 71, 71);
                puzzleSheet.drawTile(graphics, puzzleImage*6, 0, 13+i*80+1, 12+j*80+1);
                for (int k=0; k<=4; k++) {
                    if (puzzleGrid[j*2+i+1][k]) {
                        puzzleSheet.drawTile(graphics, puzzleImage*6+k+1, 0, 13+i*80+1+puzzleOffsets[puzzleImage][k*2],
                                12+j*80+1+puzzleOffsets[puzzleImage][k*2+1]);
                    }
                }
            }
        }
        graphics.drawString("\u8bf7\u9009\u62e9\u521a\u624d\u7684\u56fe", 88, 172, 17);
        graphics.setColor(13369344);
        graphics.drawRect(13+cursorX*80-5, 12+cursorY*80-5, 81, 81);
        graphics.drawRect(13+cursorX*80-4, 12+cursorY*80-4, 79, 79);
    }
    /**
     * Page 0 draws bars for stats 0..4 at one pixel per 10 points, the energy label and an energy
     * bar at one pixel per 20. Page 1 draws ten heart outlines each for stats 6 and 7 and fills
     * one heart per 100 points.
     */
    private void drawStatPanel( Graphics graphics ) {
        if (statPage==0) {
            drawPanel( graphics, 13, 12, 162, 191, 0, true);
            uiSheet.drawTile(graphics, 9, 0, 23, 22);
            for (int i = 0; i < 5; i++) {
                graphics.setColor(10454108);
                graphics.drawString(statNames[i], 21, 69+i*22, 20);
                graphics.drawRect(53, 69+i*22+5, 101, 10);
                graphics.setColor(13369344);
                graphics.fillRect(54, 69+i*22+6, stats[i]/10, 9);
            }
            graphics.setColor(10454108);
            int energy;
            if (stats[5]>800) {
                energy = 0;
            } else if (stats[5]>500) {
                energy = 1;
            } else if (stats[5]>200) {
                energy = 2;
            } else {
                energy = 3;
            }
            graphics.drawString(energyTexts[energy], 103, 22, 17);
            graphics.drawRect(78, 48, 51, 10);
            graphics.setColor(13369344);
            graphics.fillRect(79, 49, stats[5]/20, 9);
            return;
        }
        drawPanel( graphics, 33, 52, 142, 151, 0, true);
        uiSheet.drawTile(graphics, 10, 0, 41, 63);
        uiSheet.drawTile(graphics, 11, 0, 105, 109);
        for (int i=0; i<=9; i++) {
            uiSheet.drawTile(graphics, 7, 0, 77+i%5*12, 66+i/5*12);
            uiSheet.drawTile(graphics, 7, 0, 40+i%5*12, 115+i/5*12);
        }
        for (int i=0; i<stats[6]/100; i++) {
            uiSheet.drawTile(graphics, 8, 0, 77+i%5*12, 66+i/5*12);
        }
        // partially filled heart is clipped to the remainder
        int w = stats[6]%100*11/100;
        // Example: stats[6] = 437 fills four hearts and 37 x 11 / 100 = 4 pixels of the fifth, at
        // x 125.
        if (w>0) {
            graphics.setClip(77+stats[6]/100%5*12, 66+stats[6]/100/5*12, w, 12);
            uiSheet.drawTile(graphics, 8, 0, 77+stats[6]/100%5*12, 66+stats[6]/100/5*12);
            // The clip goes back to the full screen so later drawing is not cut.
            graphics.setClip(0, 0, 176, 204);
        }
        for (int i=0; i<stats[7]/100; i++) {
            uiSheet.drawTile(graphics, 8, 0, 40+i%5*12, 115+i/5*12);
        }
        int w2 = stats[7]%100*11/100;
        if (w2>0) {
            graphics.setClip(40+stats[7]/100%5*12, 115+stats[7]/100/5*12, w2, 12);
            uiSheet.drawTile(graphics, 8, 0, 40+stats[7]/100%5*12, 115+stats[7]/100/5*12);
            graphics.setClip(0, 0, 176, 204);
        }
    }
    /**
     * Draws the event picture and its text inside the scroll panel. While animFrame is under 32
     * the panel is clipped to animFrame * 4 pixels and the lower rod follows the clip edge, so the
     * panel unrolls.
     */
    private void drawSceneDialog( Graphics graphics ) throws Exception {
        if (activeEvent == -1) return;
        if (animFrame < 32) {
            graphics.setClip(8, 18, 160, animFrame*4);
        }
        graphics.setColor(16247770);
        graphics.fillRect(8, 18, 160, 127);
        graphics.setColor(10454108);
        graphics.drawLine(8, 18, 8, 144);
        graphics.drawLine(167, 18, 167, 144);
        graphics.setColor(16577768);
        graphics.drawLine(9, 18, 9, 144);
        graphics.setColor(12297087);
        graphics.drawLine(166, 18, 166, 144);
        for (int y=0; y<7; y++) {
            uiSheet.drawTile(graphics, 3, 0, 12, 19+y*18);
            uiSheet.drawTile(graphics, 3, 0, 156, 19+y*18);
        }

        String desc = textBlob.substring(textStart[activeEvent],textEnd[activeEvent]+1);
        // Text longer than four 10-character lines caps choiceIndex at the line count minus 4.
        int len = (desc.length()-1)/10 + 1;
        if (len > 4 && choiceIndex > len-4) {
            choiceIndex = len-4;
        }
        graphics.setColor(10454108);
        graphics.drawRect(38, 33, 101, 61);
        portraitSheet.drawTile(graphics, activeEvent, 0, 39, 34);
        graphics.setColor(13369344);
        graphics.drawString(desc, 88, 106, 17);
        if (animFrame < 32) {
            graphics.setClip(0, 0, 176, 204);
        }
        uiSheet.drawTile(graphics, 2, 0, 2, 7);
        uiSheet.drawTile(graphics, 2, 0, 2, animFrame<32 ? animFrame*4+18 : 145);
    }
    /**
     * Draws a 12 by 10 grid of intersections 12 pixels apart from (18, 43), four star points, the
     * prompt chosen by goBoard[120], stones for cells 1 and 2, and pulsing corner brackets around
     * the cursor. Cells of value 3 are not drawn, so the scoring point looks empty.
     */
    private void drawGoGame( Graphics graphics ) throws Exception {
        drawPanel(graphics, 3, 23, 172, 192, 0, true);
        graphics.setColor(0x000000);
        for (int i=0; i<=11; i++) {
            graphics.drawLine(18+i*12, 37, 18+i*12, 151);
        }
        graphics.drawLine(17, 37, 17, 152);
        for (int j=0; j<=9; j++) {
            graphics.drawLine(18, 43+j*12, 156, 43+j*12);
        }
        graphics.drawLine(18, 152, 156, 152);
        graphics.drawRect(53, 42, 2, 2);
        graphics.drawRect(125, 42, 2, 2);
        graphics.drawRect(53, 114, 2, 2);
        graphics.drawRect(125, 114, 2, 2);
        graphics.setColor(10454108);
        // goBoard[120] must be 0..3 to pick a prompt.
        graphics.drawString(goTexts[goBoard[120]]+goTexts[4], 11, 165, 20);
        for (int j=0; j<=9; j++) {
            for (int i=0; i<=11; i++) {
                byte cell = goBoard[j * 12 + i];
                int u = 18 + i * 12;
                int v = 43 + j * 12;
                if (cell == 1) {
                    uiSheet.drawTile(graphics, 4, 0, u - 4, v - 4);
                }
                if (cell == 2) {
                    uiSheet.drawTile(graphics, 5, 0, u - 4, v - 4);
                }
                if (cursorX == i && cursorY == j) {
                    graphics.setColor(13369344);
                    int d = (int) (frameCounter / 3 % 2) + 2;
                    graphics.drawLine(u - d, v - d, u - d - 4, v - d);
                    graphics.drawLine(u - d, v - d, u - d, v - d - 4);
                    graphics.drawLine(u + d, v - d, u + d, v - d - 4);
                    graphics.drawLine(u + d, v - d, u + d + 4, v - d);
                    graphics.drawLine(u + d, v + d, u + d + 4, v + d);
                    graphics.drawLine(u + d, v + d, u + d, v + d + 4);
                    graphics.drawLine(u - d, v + d, u - d, v + d + 4);
                    graphics.drawLine(u - d, v + d, u - d - 4, v + d);
                }
            }
        }
    }
    /**
     * Draws the crossword from the puzzle's slot table, then the three blanks and the four
     * candidates for the current blank. The word pass must come first, since it fills guessLetters
     * that the later passes read.
     */
    private void drawWordGame( Graphics graphics ) {
        drawPanel(graphics, 3, 2, 172, 201, 0, false);

        // draw puzzle words
        for (int j=0; j<=3; j++) {
            for (int i=0; i<=6; i++) {
                // Filler cells are skipped. Words 0 and 1 run along x from their start, words 2
                // and 3 along y.
                if ((wordTexts[wordIndex]).charAt(j*7+i)!='\u3002') {
                    int left = (wordSlots[j*2+(14*wordIndex)]);
                    int top = (wordSlots[j*2+1+(14*wordIndex)]);
                    if (j<2) {
                        left+=i;
                    } else {
                        top+=i;
                    }
                    // A word cell sitting on a blank's position records its letter as that blank's
                    // right answer.
                    for (int m=4; m<=6; m++) {
                        if (left==(wordSlots[m*2+(14*wordIndex)])&&top==(wordSlots[m*2+1+(14*wordIndex)])) {
                            guessLetters[m-4] = (wordTexts[wordIndex]).charAt(j*7+i);
                        }
                    }
                    graphics.setColor(16247770);
                    graphics.fillRect(10+left*19, 8+top*23, 19, 23);
                    graphics.setColor(0x000000);
                    graphics.drawRect(10+left*19, 8+top*23, 19, 23);
                    graphics.drawString((wordTexts[wordIndex]).substring(j*7+i, j*7+i+1), 10+left*19+2, 8+top*23+2, 20);
                }
            }
        }

        // draw puzzle slots
        for (int m=4; m<=6; m++) {
            byte left = (wordSlots[m*2+(14*wordIndex)]);
            byte top = (wordSlots[m*2+1+(14*wordIndex)]);
            graphics.setColor(16247770);
            graphics.fillRect(10+left*19+1, 8+top*23+1, 18, 22);
            graphics.setColor(13369344);
            // Filled blanks show their pick: candidate 0 is the recorded real letter, 1..3 the
            // decoys at 28 + blank x 3 + value - 1.
            if (m<guessPos+4) {
                int letter = guessSlots[m-4];
                char letters = letter>0 ? ((wordTexts[wordIndex]).charAt(28+(m-4)*3+letter-1)) : (guessLetters[m-4]);
                graphics.drawString(String.valueOf(letters), 10+left*19+2, 8+top*23+2, 20);
            }
            // The blank being filled gets a blinking box.
            if (m==guessPos+4) {
                int blink = (int)(frameCounter/3%2);
                graphics.drawRect(10+left*19+2+blink, 8+top*23+2+blink, 14-2*blink, 18-2*blink);
            }
        }

        // draw puzzle options
        for (int i=0; i<=3; i++) {
            // guessPos is at most 2 here, because the third pick switches gameMode away from this
            // screen in the same tick.
            int letter = letterChoices[guessPos][i];
            char letters = letter>0 ? ((wordTexts[wordIndex]).charAt(28+guessPos*3+letter-1)) : (guessLetters[guessPos]);
            graphics.setColor(10454108);
            if (i==letterCursor) {
                graphics.setColor(13369344);
                graphics.drawRect(30+20*i-2, 174, 19, 23);
            }
            graphics.drawString(String.valueOf(letters), 30+20*i, 176, 20);
        }
    }
    /**
     * Centres a panel of 25 pixels per item plus 13 on the 204-pixel screen, so four items give
     * 113 pixels from y 45; each label is centred by its width and the menuCursor row is
     * highlighted.
     */
    private void drawOverlayMenu( Graphics graphics ) {
        int panelHeight = 25*saveMenuItems.length+13;
        int top = (204-panelHeight)/2;
        drawPanel( graphics, 28, top, 147, (204-panelHeight)/2+panelHeight-1, 1, false);
        for (int k=0; k<saveMenuItems.length; k++) {
            graphics.setColor(10454108);
            String item = withSoundLabel(saveMenuItems[k]);
            graphics.drawString(item, 88-textFont.stringWidth(item)/2, top+25*k+9, 20);
            if (k==menuCursor) {
                drawPanel(graphics, 38, top+25*k+9-3, 137, top+25*k+9+20+3, -1, false);
                graphics.setColor(13369344);
                graphics.drawString(item, 88-textFont.stringWidth(item)/2, top+25*k+9, 20);
            }
        }
    }
    /**
     * Shows the current page on two lines; a page longer than nine characters is split after the
     * ninth.
     */
    private void drawMessageBox( Graphics graphics ) {
        drawPanel( graphics, 1, 149, 174, 202, 1, true);

        String text = substringDoubleSlot(messageText,messageTick);
        graphics.setColor(10454108);
        if (text.length()>9) {
            graphics.drawString(text.substring(0, 9), 9, 155, 20);
            graphics.drawString(text.substring(9), 9, 177, 20);
        } else {
            graphics.drawString(text, 9, 155, 20);
        }
        // speaker name is highlighted up to the colon
        if (text.indexOf("\uff1a")>=0) {
            graphics.setColor(13369344);
            graphics.drawString(text.substring(0, text.indexOf("\uff1a")+1), 9, 155, 20);
        }
    }
    /**
     * Shows eight lines of the chosen ending from cursor, after clamping cursor to 0..n - 8. A row
     * reaching index n - 1 shows the closing line and sets endingReady. Example: 20 lines give n
     * 21, so cursor stops at 13 and the last row then shows the closing line.
     */
    private void drawEndingText( Graphics graphics ) {
        int n = countSlots(endingTexts[endingIndex])+1;
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > n-8) {
            cursor = n-8;
        }
        drawPanel(graphics, 4, -2, 171, 206, 0, true);
        for (int k=0; k<8; k++) {
            if (k+cursor<n-1) {
                graphics.setColor(10454108);
                graphics.drawString(substringSlot(endingTexts[endingIndex],k+cursor), 11, k*23-2+8, 20);
            } else {
                endingReady = true;
                graphics.setColor(13369344);
                graphics.drawString(endingTexts[endingTexts.length-1], 88, k*23-2+8, 17);
            }
        }
        if (cursor>0) {
            drawArrow(graphics, 93, 195, 0);
        }
        if (cursor+8<n) {
            drawArrow(graphics, 83, 201, 3);
        }
    }
    /**
     * Tests whether the save store (gallery false) or the gallery store (gallery true) exists.
     * Opening without create throws when the store is missing, which gives false.
     */
    private final boolean recordExists( boolean gallery ) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(gallery?"RMS_StoneStoryCG":"RMS_StoneStory", false);
        } catch( Exception e ) {
            return false;
        } finally {
            try {
                // rs is still null when opening failed; closing it then throws, which the inner
                // catch absorbs.
                rs.closeRecordStore();
            } catch( Exception e ) {}
        }
        return true;
    }

    /**
     * Deletes the store and recreates it with a single record, so loadRecord can read record 1.
     * The gallery record is 20 bytes of 0 or 1; the save is chapter, day and timeTick, each stat
     * as value / 100 and value % 100, then flags and event marks as 0 or 1. Errors are ignored.
     */
    private final void saveRecord(boolean gallery) {
        RecordStore rs = null;
        try {
            RecordStore.deleteRecordStore(gallery?"RMS_StoneStoryCG":"RMS_StoneStory");
        } catch (Exception e) {}
        try {
            rs = RecordStore.openRecordStore(gallery?"RMS_StoneStoryCG":"RMS_StoneStory", true);
            if (gallery) {
                byte[] data = new byte[20];
                for (int k = 0; k < 20; k++) {
                    data[k] = galleryUnlocked[k] ? (byte) 1 : (byte) 0;
                }
                rs.addRecord(data, 0, data.length);
            } else {
                byte[] data = new byte[3 + stats.length * 2 + flags.length + eventCount];

                int sp = 0;
                data[sp++] = (byte) chapter;
                data[sp++] = (byte) day;
                data[sp++] = (byte) timeTick;

                for (int k = 0; k < stats.length; k++) {
                    // Stats stay within 0..1000, so both bytes fit; 537 is stored as 5 and 37.
                    data[sp++] = (byte) (stats[k] / 100);
                    data[sp++] = (byte) (stats[k] % 100);
                }
                for (int k = 0; k < flags.length; k++) {
                    data[sp++] = (byte) (flags[k] ? 1 : 0);
                }
                for (int k = 0; k < eventCount; k++) {
                    data[sp++] = (byte) (eventDoneFlags[k] ? 1 : 0);
                }
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Reads record 1 of the chosen store back into galleryUnlocked, or into the date, stats, flags
     * and event marks in the order saveRecord wrote them. A missing store or short record ends the
     * read early, keeping whatever was set before.
     */
    private final void loadRecord(boolean gallery) throws Exception {
        byte[] data;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(gallery?"RMS_StoneStoryCG":"RMS_StoneStory", false);
            data = rs.getRecord(1);
            if (gallery) {
                for (int k = 0; k < 20; k++) {
                    galleryUnlocked[k] = (data[k] == 1);
                }
            } else {
                int sp = 0;
                chapter = data[sp++];
                day = data[sp++];
                timeTick = data[sp++];
                for (int k = 0; k < stats.length; k++) {
                    // Rebuilds each stat as high x 100 + low; 5 and 37 give 537.
                    stats[k] = (data[sp++] * 100);
                    stats[k] += data[sp++];
                }

                for (int k = 0; k < flags.length; k++) {
                    flags[k] = (data[sp++] == 1);
                }

                for (int k = 0; k < eventCount; k++) {
                    eventDoneFlags[k] = (data[sp++] == 1);
                }
            }
        } catch( Exception e ) {

        } finally {
            try {
                rs.closeRecordStore();
            } catch( Exception e ) {}
        }
    }
}
