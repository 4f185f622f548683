/*
 * A flat purchase history entry that ClassPurchased stores directly. Its totalprice is an int,
 * unlike in GsonPurchase.
 */
package com.fendelin.giftgift.classes;

public class GsonPurchaseHistory {
    public int orderid;
    public String datetime;
    public int totalprice;
    public String paymentref;
    public String paymentgateway;
    public String purchasecode;
    public String title;
    public String egoods;
    public String virtuals;
}
