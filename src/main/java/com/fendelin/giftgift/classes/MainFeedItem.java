/*
 * Index i of key, title, image and desc describes one category, so each setter must be called once
 * per category to keep the four lists aligned.
 */
package com.fendelin.giftgift.classes;

import java.util.ArrayList;

/** Categories as parallel lists: each setter appends, each getter returns the list. */
public class MainFeedItem {
    private ArrayList<String> key = new ArrayList<String>();
    private ArrayList<String> title = new ArrayList<String>();
    private ArrayList<String> image = new ArrayList<String>();
    private ArrayList<String> desc = new ArrayList<String>();

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getKey() { return key; }
    public void setKey(String s) { key.add(s); }
    public ArrayList<String> getTitle() { return title; }
    public void setTitle(String s) { title.add(s); }
    public ArrayList<String> getImage() { return image; }
    public void setImage(String s) { image.add(s); }
    public ArrayList<String> getDesc() { return desc; }
    public void setDesc(String s) { desc.add(s); }
}
