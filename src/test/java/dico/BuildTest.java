/*
 * Tests the dictionary builder end to end by launching it as a separate java process with the
 * language "fr" and a word list, with a temporary folder as its working directory. Each test then
 * checks the exit code, the deflate-compressed dictionary written into that folder, or the child's
 * error stream. Children are started through start and ended through assertEnds or
 * assertLoggedAndOpen, which force-kill them in a finally block.
 */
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
        // invokeAndWait runs the click on the Swing event thread and blocks until it has run.
        SwingUtilities.invokeAndWait(() -> ((JButton) Exec.pane.getComponent(0)).doClick());
    }

    /** The child's main for a word list given as a bare file name, without Build making it absolute. */
    static class BareName {
        public static void main(String[] args) {
            // The path goes in unchanged, so the child must resolve a relative name against its
            // own working directory.
            new Exec(new Build(), args[0], args[1]);
            Exec.exec();
        }
    }

    private Process start(String mainClass, Path wordList) throws Exception {
        // The class folders are made absolute because the child runs in the temporary folder, not
        // in the test's working directory.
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
        assertEnds(child, 60);
        assertEquals(0, child.exitValue());
        try (InflaterInputStream in = new InflaterInputStream(
                new FileInputStream(dir.resolve("dictionary_fr.ortho").toFile()))) {
            // The duplicate abc is kept, and words are ordered by UTF-16 value: z (0x7A) comes
            // before É (0xC9), which comes before é (0xE9), so accented initials sort last.
            assertEquals("abc\nabc\nbanane\nzèbre\nÉclair\nété\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The file is removed so that the existence check after the BareName run proves that this
        // run wrote it.
        Files.delete(dir.resolve("dictionary_fr.ortho"));
        assertEnds(start("dico.BuildTest$BareName", list.getFileName()), 60);
        assertTrue(Files.exists(dir.resolve("dictionary_fr.ortho")));
    }

    @Test
    void cancelEndsTheProgramWithoutWriting() throws Exception {
        // A long list, so that the build is expected to be still running when Cancel is clicked.
        Path list = Files.write(dir.resolve("words.txt"), Collections.nCopies(30000, "mot"));
        assertEnds(start("dico.BuildTest", list), 20);
        assertFalse(Files.exists(dir.resolve("dictionary_fr.ortho")));
    }

    @Test
    void readAndWriteErrorsAreLoggedAndTheWindowStaysOpen() throws Exception {
        assertLoggedAndOpen(start("dico.Build", dir.resolve("missing.txt")), "FileNotFoundException");
        assertFalse(Files.exists(dir.resolve("dictionary_fr.ortho")));
        // A full disk during saving.
        Files.createSymbolicLink(dir.resolve("dictionary_fr.ortho"), Path.of("/dev/full"));
        // Writing through the link to /dev/full fails, and the child must log this while keeping
        // its window open.
        assertLoggedAndOpen(start("dico.Build", Files.write(dir.resolve("words.txt"), Collections.nCopies(9, "mot"))),
                "IOException: Could not write");
    }

    /** Fails if the child is still running after the given seconds, and then ends it so that it holds no build. */
    private void assertEnds(Process child, long seconds) throws Exception {
        try {
            assertTrue(child.waitFor(seconds, TimeUnit.SECONDS));
        } finally {
            child.destroyForcibly();
        }
    }

    private void assertLoggedAndOpen(Process child, String error) throws Exception {
        try {
            BufferedReader err = new BufferedReader(new InputStreamReader(child.getErrorStream()));
            String line;
            // A null line means stderr closed, usually because the child exited, before the text
            // appeared.
            while ((line = err.readLine()) != null && !line.contains(error)) {
            }
            assertTrue(line != null, error + " not logged");
            // False here means the child was still running after 2 seconds, so the error did not
            // end the program.
            assertFalse(child.waitFor(2, TimeUnit.SECONDS));
        } finally {
            child.destroyForcibly();
        }
    }
}
