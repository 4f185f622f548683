/*
 * Holds phone, email, note and available time as strings.
 */
package com.fendelin.giftgift.classes;

public class GsonNumbers {
    public String phone;
    public String email;
    public String note;
    public String availabletime;
}
