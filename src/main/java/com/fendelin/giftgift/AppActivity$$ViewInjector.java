/*
 * Binds the four annotated AppActivity views after layout inflation and clears them again. inject
 * looks up each id with findRequiredView, which fails with the quoted field description if the
 * view is missing, and castView converts it to the field's type.
 */
package com.fendelin.giftgift;

import android.view.View;

import butterknife.ButterKnife;

public class AppActivity$$ViewInjector<T extends AppActivity> implements ButterKnife.Injector<T>
{
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.sp_pay, "field 'sp_pay'");
        target.sp_pay = finder.castView(view, R.id.sp_pay, "field 'sp_pay'");
        view = finder.findRequiredView(source, R.id.sp_count, "field 'spCount'");
        target.spCount = finder.castView(view, R.id.sp_count, "field 'spCount'");
        view = finder.findRequiredView(source, R.id.cb_payment, "field 'cbPay'");
        target.cbPay = finder.castView(view, R.id.cb_payment, "field 'cbPay'");
        view = finder.findRequiredView(source, R.id.btn_price, "field 'btnPrice'");
        target.btnPrice = finder.castView(view, R.id.btn_price, "field 'btnPrice'");
    }

    /**
     * Nulls the same four fields that inject set, so the activity no longer holds those views.
     */
    @Override
    public void reset(T target)
    {
    	target.sp_pay = null;
        target.spCount = null;
        target.cbPay = null;
        target.btnPrice = null;
    }
}
