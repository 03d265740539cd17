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

    /** The child's main for a word list given as a bare file name, without Build making it absolute. */
    static class BareName {
        public static void main(String[] args) {
            new Exec(new Build(), args[0], args[1]);
            Exec.exec();
        }
    }

    private Process start(String mainClass, Path wordList) throws Exception {
        String classPath = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, mainClass, "fr",
                wordList.toString()).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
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
        Files.delete(dir.resolve("dictionary_fr.ortho"));
        child = start("dico.BuildTest$BareName", list.getFileName());
        try {
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertTrue(Files.exists(dir.resolve("dictionary_fr.ortho")));
        } finally {
            child.destroyForcibly();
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
    void readAndWriteErrorsAreLoggedAndTheWindowStaysOpen() throws Exception {
        assertLoggedAndOpen(start("dico.Build", dir.resolve("missing.txt")), "FileNotFoundException");
        assertFalse(Files.exists(dir.resolve("dictionary_fr.ortho")));
        // A full disk during saving.
        Files.createSymbolicLink(dir.resolve("dictionary_fr.ortho"), Path.of("/dev/full"));
        assertLoggedAndOpen(start("dico.Build", Files.write(dir.resolve("words.txt"), Collections.nCopies(9, "mot"))),
                "IOException: Could not write");
    }

    private void assertLoggedAndOpen(Process child, String error) throws Exception {
        try {
            BufferedReader err = new BufferedReader(new InputStreamReader(child.getErrorStream()));
            String line;
            while ((line = err.readLine()) != null && !line.contains(error)) {
            }
            assertTrue(line != null, error + " not logged");
            assertFalse(child.waitFor(2, TimeUnit.SECONDS));
        } finally {
            child.destroyForcibly();
        }
    }
}
