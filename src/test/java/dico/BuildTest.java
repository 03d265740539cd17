package dico;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program in a child JVM, since Exec ends its JVM with System.exit. */
@Timeout(120)
class BuildTest {

    @TempDir
    Path dir;

    /** The child's main for the Cancel test: starts the program, then clicks Cancel. */
    public static void main(String[] args) throws Exception {
        Build.main(args);
        SwingUtilities.invokeAndWait(() -> ((JButton) Exec.pane.getComponent(0)).doClick());
    }

    private Process start(String mainClass, Path wordList) throws Exception {
        String classPath = "target/classes" + File.pathSeparator + "target/test-classes";
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, mainClass, "fr",
                wordList.toString()).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
    }

    @Test
    void buildsTheSortedDictionaryBesideTheList() throws Exception {
        Path list = Files.write(dir.resolve("words.txt"),
                "zèbre\nété\nabc\nÉclair\nabc\nbanane\n".getBytes(StandardCharsets.UTF_8));
        Process child = start("dico.Build", list);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        try (InflaterInputStream in = new InflaterInputStream(
                new FileInputStream(dir.resolve("dictionary_fr.ortho").toFile()))) {
            assertEquals("abc\nabc\nbanane\nzèbre\nÉclair\nété\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void cancelEndsTheProgramWithoutWriting() throws Exception {
        Path list = Files.write(dir.resolve("words.txt"), Collections.nCopies(30000, "mot"));
        Process child = start("dico.BuildTest", list);
        try {
            assertTrue(child.waitFor(20, TimeUnit.SECONDS));
            assertFalse(Files.exists(dir.resolve("dictionary_fr.ortho")));
        } finally {
            child.destroyForcibly();
        }
    }

    @Test
    void missingListIsLoggedAndTheWindowStaysOpen() throws Exception {
        Process child = start("dico.Build", dir.resolve("missing.txt"));
        try {
            BufferedReader err = new BufferedReader(new InputStreamReader(child.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null && !line.contains("FileNotFoundException")) {
            }
            assertTrue(line != null, "FileNotFoundException not logged");
            assertFalse(child.waitFor(2, TimeUnit.SECONDS));
            assertFalse(Files.exists(dir.resolve("dictionary_fr.ortho")));
        } finally {
            child.destroyForcibly();
        }
    }
}
