/*
 * One row of the purchase table as ClassPurchased reads and writes it. price is kept as text, and
 * isWallet maps to the 0 or 1 column.
 */
package com.fendelin.giftgift.classes;

public class ObjectPurchased {
    public int id;
    public String item;
    public String price;
    public String date;
    public String redeem;
    public String paymentGate;
    public String paymentRef;
    public int orderid;
    public String purchaseCode;
    public String text;
    public boolean isWallet;
}
