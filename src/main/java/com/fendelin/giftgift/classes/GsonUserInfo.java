/*
 * An account reply: status plus a nested UserInfo with names, user group, contact details, wallet
 * and invited user count.
 */
package com.fendelin.giftgift.classes;

public class GsonUserInfo {
    public String status;
    public UserInfo account;

    public class UserInfo {
        public String username;
        public String usergroup;
        public String firstname;
        public String lastname;
        public String email;
        public String mobilephone;
        public int wallet;
        public int invitedusers;
    }
}
