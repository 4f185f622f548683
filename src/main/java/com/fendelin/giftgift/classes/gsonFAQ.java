/*
 * Holds two public string fields, q and a.
 */
package com.fendelin.giftgift.classes;

public class gsonFAQ {

    public String q;
    public String a;
}
