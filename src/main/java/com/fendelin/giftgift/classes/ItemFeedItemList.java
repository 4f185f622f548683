/*
 * Index i of every one of the eight lists describes the same product, so whoever fills it must
 * call each setter exactly once per product; skipping one for a product shifts that list against
 * the rest.
 */
package com.fendelin.giftgift.classes;

import java.util.ArrayList;

/** Products as parallel lists: each setter appends, each getter returns the list. */
public class ItemFeedItemList {
    private ArrayList<String> id = new ArrayList<String>();
    private ArrayList<String> title = new ArrayList<String>();
    private ArrayList<String> image = new ArrayList<String>();
    private ArrayList<String> price = new ArrayList<String>();
    private ArrayList<String> url = new ArrayList<String>();
    private ArrayList<String> details = new ArrayList<String>();
    private ArrayList<String> fields = new ArrayList<String>();
    private ArrayList<String> instock = new ArrayList<String>();

    /**
     * Getters hand out the live lists, not copies, so a caller's changes show up here and in every
     * other holder.
     */
    public ArrayList<String> getId() { return id; }
    public void setId(String s) { id.add(s); }
    public ArrayList<String> getTitle() { return title; }
    public void setTitle(String s) { title.add(s); }
    public ArrayList<String> getImage() { return image; }
    public void setImage(String s) { image.add(s); }
    public ArrayList<String> getPrice() { return price; }
    public void setPrice(String s) { price.add(s); }
    public ArrayList<String> getUrl() { return url; }
    public void setUrl(String s) { url.add(s); }
    public ArrayList<String> getDetails() { return details; }
    public void setDetails(String s) { details.add(s); }
    public ArrayList<String> getFields() { return fields; }
    public void setFields(String s) { fields.add(s); }
    public ArrayList<String> getInstock() { return instock; }
    public void setInstock(String s) { instock.add(s); }
}
