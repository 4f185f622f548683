/*
 * One notification row as ClassNotifiication reads and writes it, one field per column.
 */
package com.fendelin.giftgift.classes;

public class ObjectNotification {
    public int id;
    public String header;
    public String noti;
    public String date;
    public String url;
    public String image;
}
