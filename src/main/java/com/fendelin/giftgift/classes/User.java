/*
 * Holds product, quantity and price as ints, plus name, token, email, mobile, description, IMEI
 * and OS strings.
 */
package com.fendelin.giftgift.classes;

public class User {
    public int productId;
    public int quantity;
    public int price;
    public String fName;
    public String lName;
    public String token;
    public String vilEmail;
    public String vilName;
    public String email;
    public String mobile;
    public String desc;
    public String IMEI;
    public String OS;


}
