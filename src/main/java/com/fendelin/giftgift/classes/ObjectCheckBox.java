/*
 * Pairs a string value with a string id.
 */
package com.fendelin.giftgift.classes;

public class ObjectCheckBox {
    public String value;
    public String id;
}
