package com.ralvalor.appserver;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base for classes whose log and error messages come from the LocalStrings bundle beside it.
 */
public class I18NObject {
    /**
     * Loaded once for the default locale. A missing bundle fails class initialization for every
     * subclass.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("com.ralvalor.appserver.LocalStrings");

    protected String getMessage(String key) {
        return messages.getString(key);
    }

    protected String getMessage(String key, Object arg) {
        return MessageFormat.format(messages.getString(key), arg);
    }
}
