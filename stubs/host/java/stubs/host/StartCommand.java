package stubs.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): plays the script named by the system property "script" on the
 * app's host and prints the screen after each line. Errors in the script are reported, not
 * thrown. Run with: mvn -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            System.out.println("no script: pass -Dscript=FILE");
            return;
        }
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(script))) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                host.play(line);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            System.out.print(host.text());
        }
    }
}
