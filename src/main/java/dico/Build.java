package dico;

import java.io.File;

/** Starts the dictionary builder: args[0] is the language code, args[1] the word list. */
public class Build {

    public static void main(String[] args) {
        new Exec(new Build(), args[0], new File(args[1]).getAbsolutePath());
        Exec.exec();
    }
}
