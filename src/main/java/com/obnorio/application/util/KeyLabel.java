/*
 * Holds a key and its display label as public fields; toString yields only the label.
 */
package com.obnorio.application.util;

public class KeyLabel {

    public CharSequence key;
    public CharSequence label;

    public KeyLabel(CharSequence key, CharSequence label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public String toString() {
        return label.toString();
    }
}
