/*
 * Binds SignupActivity's tvForgot field to the required view R.id.tv_forget_pass when
 * ButterKnife.inject runs, and sets that field back to null on reset.
 */
package com.fendelin.giftgift;

import android.view.View;

import butterknife.ButterKnife;

public class SignupActivity$$ViewInjector<T extends com.fendelin.giftgift.SignupActivity> implements ButterKnife.Injector<T> {

	@Override
	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.tv_forget_pass, "field 'tvForgot'");
		target.tvForgot = finder.castView(view, R.id.tv_forget_pass, "field 'tvForgot'");
	}

	@Override
	public void reset(T target) {
		target.tvForgot = null;

	}

}
