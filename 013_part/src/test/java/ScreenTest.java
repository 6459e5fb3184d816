/** Build 013: full screen unless "nofullscreen" is set (the test is FullScreenJobs'). */
public class ScreenTest extends FullScreenJobs {
}
