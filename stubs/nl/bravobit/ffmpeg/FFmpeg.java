// Stand-in for the Android FFmpeg library, which no registry here serves: it runs this machine's
// ffmpeg program (Debian's package ffmpeg) instead of a binary shipped with the app.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Whether the ffmpeg program can be run here. */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * Runs ffmpeg with the given arguments off the main thread. The handler hears, on the main
     * thread, onStart, onProgress for each line ffmpeg prints, onSuccess or onFailure with the
     * whole output by its exit status, then onFinish.
     */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        handler.onStart();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    String message = line;
                    output.append(message).append('\n');
                    main.post(() -> handler.onProgress(message));
                }
                success = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e.getMessage());
                success = false;
            }
            boolean succeeded = success;
            main.post(() -> {
                if (succeeded) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }
}
