/*
 * Holds one comment with its reply, author name, date and integer rate. The four-argument
 * constructor takes date, comment, name and rate, in that order.
 */
package com.fendelin.giftgift.classes;

public class GsonComment {
    public String comment;
    public String reply;
    public String name;
    public String date;
    public int rate;

    public GsonComment() {
    }

    public GsonComment(String d, String c, String n, int r) {
        this.date = d;
        this.comment = c;
        this.name = n;
        this.rate = r;

    }
}
