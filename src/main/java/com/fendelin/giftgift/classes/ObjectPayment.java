/*
 * Holds a string id, a title and an integer list_id.
 */
package com.fendelin.giftgift.classes;

public class ObjectPayment {
    public String id;
    public String title;
    public int list_id;
}
