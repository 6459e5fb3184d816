/** Build 008: the canvas goes full screen unless "nofullscreen" is set. */
public class ScreenTest extends FullScreenJobs {
}
