/*
 * A plain holder of seven public string fields, including image, title and url.
 */
package com.fendelin.giftgift.classes;

public class GsonImage {
    public String image;
    public String title;
    public String url;
    public String urn;
    public String description;
    public String timeout;
    public String magnet;

}
