package vmos.vitamojo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the program on Robolectric. MyApplication and WebActivity are created from the
 * manifest, then each line of the calls file (or of stdin) is one call of the web page: a
 * JavaScriptInterface method name and its JSON argument. For each call the return value and the
 * JavaScript the app evaluated back are printed. The servers of kioskLive.properties are served on
 * 127.0.0.1:18080 meanwhile. README names the command.
 */
public class Launcher {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("launcher.calls", args[0]);
        }
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Page.RecordingWebView.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String file = System.getProperty("launcher.calls");
            BufferedReader calls = file == null
                    ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                    : Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8);
            try (Page.LocalServer server = new Page.LocalServer(18080)) {
                server.publishOfflineVersion("1", "<html><body>web app, offline copy 1</body></html>");
                Page page = new Page();
                print(page, server);
                String line;
                while ((line = calls.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) {
                        continue;
                    }
                    System.out.println("> " + line);
                    try {
                        System.out.println("< " + page.call(line));
                    } catch (Exception e) {
                        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                        System.out.println("! " + cause);
                    }
                    print(page, server);
                }
                page.controller.pause().stop().destroy();
            }
        }

        private static void print(Page page, Page.LocalServer server) {
            Page.take().forEach(System.out::println);
            server.takeRequests().forEach(request -> System.out.println("http: " + request));
        }
    }
}
