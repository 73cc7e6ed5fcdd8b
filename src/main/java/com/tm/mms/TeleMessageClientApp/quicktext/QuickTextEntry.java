/*
 * Serializable pair of a quick text and its integer id; the no-argument form gives "EMPTY" with id
 * -1, and toString returns just the text.
 */
package com.tm.mms.TeleMessageClientApp.quicktext;

import java.io.Serializable;

public class QuickTextEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private String _text;
    private Integer _id;

    public QuickTextEntry() {
        _text = "EMPTY";
        _id = -1;
    }

    public QuickTextEntry(String text, Integer id) {
        _text = text;
        _id = id;
    }

    public String getText() {
        return _text;
    }

    public Integer getID() {
        return _id;
    }

    @Override
    public String toString() {
        return _text;
    }

}
