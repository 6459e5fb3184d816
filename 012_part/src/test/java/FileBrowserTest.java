/** Build 012: books from the phone's file system (the tests are FileJobs'). */
public class FileBrowserTest extends FileJobs {
    String screen() {
        // Always 200 chars from the start; a shorter buffer makes this throw.
        return new String(canvas.inputBuf, 0, 200);
    }
}
