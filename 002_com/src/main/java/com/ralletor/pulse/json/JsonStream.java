package com.ralletor.pulse.json;

import java.util.Json;

/**
 * Splits a stream of text into its JSON objects. Text before an object's opening brace is dropped.
 */
public class JsonStream {
    private final StringBuilder _text = new StringBuilder();

    public synchronized void append(String text) {
        _text.append(text);
        notifyAll();
    }

    /**
     * Waits for the next complete object.
     *
     * @return the object, or null when its text is no valid JSON
     */
    public synchronized Json getNextJson() throws InterruptedException {
        int end;
        while (-1 == (end = endOfFirstObject())) {
            wait();
        }
        String objectText = _text.substring(0, end);
        _text.delete(0, end);
        try {
            return new Json(objectText);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** @return the index after the first object, -1 while it is incomplete */
    private int endOfFirstObject() {
        int start = _text.indexOf("{");
        _text.delete(0, -1 == start ? _text.length() : start);
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < _text.length(); i++) {
            char c = _text.charAt(i);
            if (inString) {
                if ('\\' == c) {
                    i++;
                } else if ('"' == c) {
                    inString = false;
                }
            } else if ('"' == c) {
                inString = true;
            } else if ('{' == c) {
                depth++;
            } else if ('}' == c && 0 == --depth) {
                return i + 1;
            }
        }
        return -1;
    }
}
