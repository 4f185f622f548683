package com.fendelin.giftgift;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import butterknife.ButterKnife;

public class AppActivity$$ViewInjector<T extends AppActivity> implements ButterKnife.Injector<T>
{
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        // findRequiredView fails if the layout lacks this id.
        view = (View) finder.findRequiredView(source, R.id.sp_pay, "field 'sp_pay'");
        target.sp_pay = (Spinner) finder.castView(view, R.id.sp_pay, "field 'sp_pay'");
        view = (View) finder.findRequiredView(source, R.id.sp_count, "field 'spC'");
        target.spC = (Spinner) finder.castView(view, R.id.sp_count, "field 'spC'");
        view = (View) finder.findRequiredView(source, R.id.cb_payment, "field 'cbPay'");
        target.cbPay = (CheckBox) finder.castView(view, R.id.cb_payment, "field 'cbPay'");
        view = (View) finder.findRequiredView(source, R.id.btn_price, "field 'btnPrice'");
        target.btnPrice = (Button) finder.castView(view, R.id.btn_price, "field 'btnPrice'");
    }

    @Override
    public void reset(T target)
    {
    	// Clears the bound views so they are not held after reset.
    	target.sp_pay = null;
        target.spC = null;
        target.cbPay = null;
        target.btnPrice = null;
    }
}
