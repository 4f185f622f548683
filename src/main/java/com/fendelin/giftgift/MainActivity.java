/*
 * Builds the main screen from a two-page ViewPager with a tab strip and an end-side drawer menu.
 * The menu views sit in static fields so code outside this activity can reach them. Menu clicks
 * either start other activities or call back into the CardMain page the pager built. S.initS must
 * have run first, since the tab strip and menu text use S.yekan.
 */
package com.fendelin.giftgift;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.fendelin.giftgift.classes.S;
import com.fendelin.giftgift.classes.Style;

/**
 * Main screen: the shop and FAQ tabs, and the side menu whose views CardMain shows or hides by
 * login state.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so they point at the views of the last MainActivity created; each onCreate
     * overwrites them.
     */
    public static LinearLayout li_menu_info;
    public static TextView txt_menu_name, txt_menu_ref;
    public static TextView menu_profile, menu_purchase_list, menu_notify, menu_invite_friend, menu_exit;

    DrawerLayout drawer;
    /**
     * Set only inside getItem, so it stays null until the pager builds page 0; the profile and
     * exit menu entries call it.
     */
    CardMain cardMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the tabs are made anew (not restored), since CardMain and FAQActivity get this activity only through newInstance
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        li_menu_info = (LinearLayout) findViewById(R.id.li_menu_info);
        txt_menu_name = (TextView) findViewById(R.id.txt_menu_name);
        txt_menu_ref = (TextView) findViewById(R.id.txt_menu_ref);
        menu_profile = (TextView) findViewById(R.id.menu_profile);
        menu_purchase_list = (TextView) findViewById(R.id.menu_purchase_list);
        menu_notify = (TextView) findViewById(R.id.menu_notify);
        menu_invite_friend = (TextView) findViewById(R.id.menu_invite_friend);
        menu_exit = (TextView) findViewById(R.id.menu_exit);
        // btn_menu and the five menu entries share the one onClick below, which tells them apart
        // by view id.
        for (View v : new View[]{findViewById(R.id.btn_menu), menu_profile, menu_purchase_list, menu_notify, menu_invite_friend, menu_exit})
            v.setOnClickListener(this);
        // Walks the whole li_menu tree, so every TextView in the menu gets the yekan font.
        S.SetFontViewGroup((ViewGroup) findViewById(R.id.li_menu));

        // Two titles give two pages: getCount returns this length, so adding a page means adding a
        // title and a branch in getItem.
        final String[] titles = {getString(R.string.tab_shop), getString(R.string.tab_faq)};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Keeps a reference so menu clicks can reach the shop page.
                if (position == 0)
                    return cardMain = CardMain.newInstance(0, MainActivity.this, MainActivity.this);
                return FAQActivity.newInstance(1, MainActivity.this);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        // The tab strip uses S.yekan, which is null until S.initS has run.
        tabs.setTypeface(S.yekan, Typeface.NORMAL);
        Style.TabColor(tabs, 0xFFFFFFFF, 0xFF3F51B5, 0xFFFFC107);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Raised on each resume; nothing in this class lowers it.
        S.activeMain = true;
    }

    @Override
    public void onClick(View v) {
        // Every click first closes any open drawer, so menu actions run with the drawer shut and
        // btn_menu always ends with the end drawer opening.
        drawer.closeDrawers();
        switch (v.getId()) {
            case R.id.btn_menu:
                drawer.openDrawer(GravityCompat.END);
                break;
            case R.id.menu_profile:
                // Relies on cardMain having been built by the pager.
                cardMain.getUserInfo();
                break;
            case R.id.menu_purchase_list:
                startActivity(new Intent(this, ResultActivity.class));
                break;
            case R.id.menu_notify:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.menu_invite_friend:
                // Shares the stored Refer_link as plain text through a chooser; with nothing
                // stored the shared text is empty.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, S.getPref("Refer_link", "")), getString(R.string.invite_friend)));
                break;
            case R.id.menu_exit:
                // Login prefs are cleared before checkLogin, so checkLogin sees the logged-out
                // state.
                S.clearLogedIn();
                cardMain.checkLogin();
                break;
        }
    }
}
