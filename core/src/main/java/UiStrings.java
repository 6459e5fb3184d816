/**
 * Texts of the user interface. Those the canvas draws itself stay in plain ASCII,
 * which every code page of TextLayout holds.
 */
public final class UiStrings {
    /**
     * The canvas draws this text itself, so it must stay plain ASCII like every text drawn there.
     */
    static final String passwordTitle = "Code";
    static final String wrongPassword = "Wrong code, try again";
    static final String savedMessage = "Saved";
    static final String notFound = "Not found";
    /**
     * BacklightTestBase unlocks with the keys 1, 2 and 3 in that order, so this prompt and the
     * unlock sequence change together.
     */
    static final String unlockPrompt = "Keys locked. Press 1 2 3";
    static final String keyCodeLabel = "Key code: ";
    static final String closeHint = "# = back";
    static final String keyTestPrompt = "Press a key";
    static final String bookmarksTitle = "Bookmarks";
    static final String bookmarkTitle = "Bookmark name";
    static final String searchTitle = "Find";
    static final String lightDefault = "Light: default";
    static final String lightOff = "Light: off";
    static final String lightOn = "Light: on";
    /**
     * IdleTest compares the idle-time box's title with this constant.
     */
    static final String idleTimeTitle = "Idle time (min)";
    static final String percentTitle = "Go to %";
    static final String positionTitle = "Go to position";
    static final String positionLabel = "Position: ";
    static final String filePositionLabel = "In book: ";
    static final String partPositionLabel = "In part: ";
    // titles of the midlet's own lists
    static final String booksTitle = "Books";
    static final String contentsTitle = "Contents";
}
