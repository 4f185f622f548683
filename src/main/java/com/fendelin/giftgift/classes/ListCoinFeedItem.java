package com.fendelin.giftgift.classes;

import java.util.ArrayList;

/** Lucky wheel entries as parallel lists: each setter appends, each getter returns the list. */
public class ListCoinFeedItem {
    private ArrayList<String> code = new ArrayList<String>();
    private ArrayList<String> coin = new ArrayList<String>();
    private ArrayList<String> title = new ArrayList<String>();

    public ArrayList<String> getCode() { return code; }
    public void setCode(String s) { code.add(s); }
    public ArrayList<String> getCoin() { return coin; }
    public void setCoin(String s) { coin.add(s); }
    public ArrayList<String> getTitle() { return title; }
    public void setTitle(String s) { title.add(s); }
}
