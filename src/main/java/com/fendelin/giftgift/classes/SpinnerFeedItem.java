package com.fendelin.giftgift.classes;

/** A spinner entry: the adapter shows the label, callers read value. */
public class SpinnerFeedItem {
    private String label;
    public String value;

    public SpinnerFeedItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label;
    }
}
