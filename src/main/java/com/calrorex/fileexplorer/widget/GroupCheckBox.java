/*
 * A check box look-alike for group headers, made of a text view and a check image from an inflated
 * layout, showing exactly one of the two at a time. CHECK_ON shows the image and hides the text;
 * CHECK_OFF does the reverse. Every constructor inflates the layout and applies the default
 * CHECK_OFF state.
 */
package com.calrorex.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvador.panfone.R;

public class GroupCheckBox extends FrameLayout {
	CheckedType checkedType = CheckedType.CHECK_OFF;
	private TextView titleText;
	private ImageView checkImage;

	public enum CheckedType {
		CHECK_OFF,
		CHECK_ON
	}

	public GroupCheckBox(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initView(context);
	}

	public GroupCheckBox(Context context) {
		super(context);
		initView(context);
	}

	public GroupCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * The child views are looked up before setCheckedType runs, since it uses both; the visibility
	 * set on the next lines is then overridden by that call.
	 */
	private final void initView(Context ctx) {
		View inflatedView;
		inflatedView = View.inflate(ctx, R.layout.widget_group_check_box, this);
		titleText = (TextView) inflatedView.findViewById(R.id.text_check);
		checkImage = (ImageView) inflatedView.findViewById(R.id.image_check);
		checkImage.setVisibility(View.VISIBLE);
		setCheckedType(checkedType);
	}

	public CheckedType getCheckedType() {
		return checkedType;
	}

	/**
	 * @param checkedType
	 *            checkedType to set
	 */
	public final void setCheckedType(CheckedType checkedType) {
		this.checkedType = checkedType;
		if (this.checkedType == CheckedType.CHECK_ON) {
			titleText.setVisibility(View.GONE);
			checkImage.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.VISIBLE);
			checkImage.setVisibility(View.GONE);
		}
	}
}
