/*
 * Plain FrameLayout base for the stage views, built only from code.
 */
package com.elraro.autoinstaller.v2.v.impl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class BaseView extends FrameLayout{

	public BaseView(Context context) {
		super(context);
	}

}
