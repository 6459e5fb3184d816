/** Build 004: books from the phone's file system (the tests are FileJobs'). */
public class FileBrowserTest extends FileJobs {
    /**
     * Returns the first 200 bytes of the input buffer, decoded with the platform's default
     * charset.
     */
    String screen() {
        return new String(canvas.inputBuffer, 0, 200);
    }
}
