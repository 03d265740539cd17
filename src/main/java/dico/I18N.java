package dico;

import java.util.ResourceBundle;

/** The program's messages, read from dico/messages.properties. */
public class I18N {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("dico.messages");

    public static String getMsg(String key) {
        return MESSAGES.getString(key);
    }
}
