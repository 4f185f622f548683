/*
 * Pairs a description with a date, and the constructor takes desc first.
 */
package com.fendelin.giftgift.classes;

public class GsonDesc {
    public String desc;
    public String date;

    public GsonDesc() {

    }

    public GsonDesc(String desc, String date) {
        this.date = date;
        this.desc = desc;
    }

}
