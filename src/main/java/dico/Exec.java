/*
 * Reads a UTF-8 word list, sorts it and writes it as a deflate-compressed dictionary next to the
 * input, showing progress in a small undecorated window. The constructor must run first: it stores
 * the owner, language code and input path in static fields and makes itself the shared frame. exec
 * then builds the window and starts a worker thread that reads those statics. The worker ends the
 * process once the file is written, and the Cancel button ends it at any time.
 */
package dico;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Exec extends JFrame {

    /**
     * Static state is shared between exec and the worker thread, so constructing a second Exec
     * replaces what a running worker sees.
     */
    static JFrame frmMain;
    static Container pane;
    static JProgressBar barDo;
    static String language;
    static String inFile;
    static Build parent;
    private static JButton btnCancel;

    public static void exec() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
        }

        // Swing only accepts undecorating before the frame becomes displayable, so this must come
        // before setVisible.
        frmMain.setUndecorated(true);

        frmMain.getRootPane().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createRaisedBevelBorder()));

        frmMain.setTitle(I18N.getMsg("dlg.build.build.progress"));
        frmMain.setSize(310, 100);
        frmMain.setLocationRelativeTo(null);
        pane = frmMain.getContentPane();
        // With no layout manager, the setBounds calls below place the bar and button by pixel in
        // the 310 by 100 frame.
        pane.setLayout(null);
        frmMain.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        btnCancel = new JButton("Cancel");
        barDo = new JProgressBar(0, 100);
        pane.add(btnCancel);
        pane.add(barDo);
        barDo.setBounds(10, 10, 280, 20);
        btnCancel.setBounds(100, 35, 100, 25);
        frmMain.setResizable(false);
        frmMain.setVisible(true);
        btnCancel.addActionListener(new btnCancelAction());
        // The read, sort and write run on a separate thread, so the event thread stays free to
        // paint the bar and handle Cancel.
        new Thread(new TheThread()).start();
    }

    /**
     * Everything goes into static fields, so this must run before exec, or exec will dereference a
     * null frame.
     */
    Exec(Build p, String code, String inFile) {
        parent = p;
        language = code;
        this.inFile = inFile;
        frmMain = this;
    }

    public static class btnCancelAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Exits the whole JVM at once, leaving any partly written dictionary behind.
            System.exit(0);
        }
    }

    public static class TheThread implements Runnable {

        public void run() {
            frmMain.setTitle(I18N.getMsg("dlg.build.build.progress"));
            barDo.setMaximum(1);
            try {
                File txtFile = new File(inFile);
                barDo.setMaximum(100);
                FileInputStream fis = new FileInputStream(txtFile);
                Reader reader = new InputStreamReader(fis, "UTF8");
                BufferedReader txt = new BufferedReader(reader);
                int curent = 0;
                ArrayList<String> wordList = new ArrayList<>();
                // The byte length is compared with a count of characters plus one per line. For
                // ASCII with "\n" endings the two agree: "ab\ncd\n" is 6 bytes, and curent goes 3
                // then 6. Multibyte characters or "\r\n" endings make them differ.
                long total = txtFile.length();
                String word = txt.readLine();
                barDo.setStringPainted(true);
                barDo.setMaximum((int) total);
                while (word != null) {
                    curent += word.length() + 1;
                    barDo.setString(curent + "/" + total);
                    barDo.setValue(curent);
                    barDo.repaint();
                    wordList.add(word);
                    word = txt.readLine();
                    // Each line costs at least a millisecond, so 10,000 words take ten seconds or
                    // more per pass. The sleep is also the only source of InterruptedException.
                    Thread.sleep(1);
                }

                txt.close();

                // Beside the input, whatever its separators: "/data/words.txt" with language "fr"
                // writes "/data/dictionary_fr.ortho", and a bare "words.txt" writes in the working
                // folder.
                String outFile = new File(txtFile.getAbsoluteFile().getParentFile(), "dictionary_" + language + ".ortho").getPath();
                File dictFile = new File(outFile);
                OutputStream dict = new FileOutputStream(dictFile);
                dict = new BufferedOutputStream(dict);
                Deflater deflater = new Deflater();
                deflater.setLevel(Deflater.BEST_COMPRESSION);
                // Writes go PrintStream, buffer, deflater, buffer, file. Closing the outer
                // PrintStream closes every layer inward, which finishes the deflate stream.
                dict = new DeflaterOutputStream(dict, deflater);

                dict = new BufferedOutputStream(dict);
                PrintStream dictPs = new PrintStream(dict, false, "UTF8");
                barDo.setMaximum(wordList.size());
                frmMain.setTitle(I18N.getMsg("dlg.build.build.save"));

                String[] words = wordList.toArray(new String[wordList.size()]);
                // Natural String order compares UTF-16 code units, so "Zoo" sorts before "apple"
                // and accented letters after "z". Duplicates are kept.
                Arrays.sort(words);
                curent = 0;
                total = words.length;
                barDo.setMaximum((int) total);

                for (String w : words) {
                    curent++;
                    barDo.setString(curent + "/" + total);
                    barDo.setValue(curent);
                    barDo.repaint();
                    // readLine has already stripped the terminators, so every entry ends with a
                    // single "\n" whatever the input used.
                    dictPs.print(w + '\n');
                    Thread.sleep(1);
                }
                // flush the buffers and finish the compressed stream before exiting
                dictPs.close();
                // PrintStream keeps write errors to itself; a full disk must not end as a success.
                if (dictPs.checkError()) {
                    throw new IOException("Could not write " + outFile);
                }
                // The process exits here only after a clean close.
                System.exit(0);
            } catch (FileNotFoundException | UnsupportedEncodingException | InterruptedException ex) {
                Logger.getLogger(Exec.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Exec.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }
}
