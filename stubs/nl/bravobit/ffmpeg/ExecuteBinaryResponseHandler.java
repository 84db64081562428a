// Stand-in for the Android FFmpeg library's response handler, which no registry here serves:
// the callbacks FFmpeg.execute reports to, each doing nothing unless overridden.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
