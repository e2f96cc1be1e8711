/*
 * Title bar view that inflates its own layout and finishes the hosting activity when its text is
 * tapped.
 */
package com.daltavel.uhf;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import otl.uhf.R;

public class TitleGoToMain extends RelativeLayout {
	private TextView goToMainView;

	public TitleGoToMain(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.title_goto_main, this);
		this.goToMainView = (TextView) this.findViewById(R.id.textview_goto_main);


		// The click handler casts the view's context to Activity, so this view must be inflated
		// with an Activity context or the cast fails on click.
		this.goToMainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity)TitleGoToMain.this.getContext()).finish();
			}
		});
	}
}
