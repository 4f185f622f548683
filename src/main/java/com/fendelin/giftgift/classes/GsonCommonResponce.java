/*
 * Carries the status and message of a generic response.
 */
package com.fendelin.giftgift.classes;

public class GsonCommonResponce {
    public String status;
    public String message;
}
