/*
 * The shape of a purchase response: status, datetime and wallet at the top level, and a Result
 * holding order totals, buyer details, payment gateway, payment reference and three item lists.
 * ClassPurchased flattens egoods, virtuals and customcart from this, using each Egoods entry's
 * first Data value. The inner classes are non-static.
 */
package com.fendelin.giftgift.classes;

import java.util.ArrayList;

public class GsonPurchase {
    public String status;
    public String datetime;
    public int wallet;
    public Result result;

    public class Result {
        public int orderid;
        public String totalprice;
        public String purchasecode;
        public String firstname;
        public String lastname;
        public String mobilephone;
        public String email;
        public String paymentgateway;
        public String paymentref;
        public ArrayList<Egoods> egoods;
        public ArrayList<Virtuals> virtuals;
        public ArrayList<Customcart> customcart;
    }

    public class Virtuals {
        public String title;
        public String text;
        public String image;
    }

    public class Customcart {
        public String title;
        public String note;
    }

    public class Egoods {
        public String title;
        public ArrayList<Data> data;
        public String image;
    }

    class Data {
        public String title;
        public String value;
    }
}
