/*
 * A login reply: status and message, plus a nested UserInfo with id, login token, full name,
 * wallet, coin and reflink.
 */
package com.fendelin.giftgift.classes;

public class GsonLoginResponse {
    public String status;
    public String message;
    public UserInfo userinfo;

    public class UserInfo {
        public String id;
        public String logintoken;
        public String fullname;
        public int wallet;
        public int coin;
        public String reflink;
    }
}
