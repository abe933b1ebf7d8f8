/*
 * Header bar with optional left and right image buttons, each flanked by a dark and a light
 * separator line. Both constructors inflate the layout first; callers then set icons, click
 * listeners and visibility for each side. Hiding a side collapses its button and both lines
 * together, so the three never disagree.
 */
package com.dorrovia.android.itelmobile.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dorrovia.android.itelmobile.R;

public class HeaderView extends RelativeLayout
{
	private ImageButton leftActionButton;
	private ImageButton rightActionButton;
	private View leftLightLine;
	private View leftDarkLine;
	private View rightLightLine;
	private View rightDarkLine;

	public HeaderView(Context context)
	{
		super(context);
		buildViews(context);
	}

	public HeaderView(Context context, AttributeSet attrib)
	{
		super(context, attrib);
		buildViews(context);
	}

	/**
	 * These setters work on any constructed instance, because both constructors call buildViews
	 * before returning.
	 */
	public void setOnRightActionButtonClickListener(OnClickListener l)
	{
		rightActionButton.setOnClickListener(l);
	}

	public void setOnLeftActionButtonClickListener(OnClickListener l)
	{
		leftActionButton.setOnClickListener(l);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so a hidden side gives its space back to the rest of the
	 * header.
	 */
	public void setLeftButtonVisible(boolean visible)
	{
		if(visible)
		{
			leftActionButton.setVisibility(View.VISIBLE);
			leftDarkLine.setVisibility(View.VISIBLE);
			leftLightLine.setVisibility(View.VISIBLE);
		}
		else
		{
			leftActionButton.setVisibility(View.GONE);
			leftDarkLine.setVisibility(View.GONE);
			leftLightLine.setVisibility(View.GONE);
		}
	}

	/**
	 * true shows the right button and its two lines and false sets all three to GONE, the same
	 * meaning the argument has for the left side.
	 */
	public void setRightButtonInvisible(boolean visible)
	{
		if(visible)
		{
			rightActionButton.setVisibility(View.VISIBLE);
			rightDarkLine.setVisibility(View.VISIBLE);
			rightLightLine.setVisibility(View.VISIBLE);
		}
		else
		{
			rightActionButton.setVisibility(View.GONE);
			rightDarkLine.setVisibility(View.GONE);
			rightLightLine.setVisibility(View.GONE);
		}
	}

	public void setLeftButtonIcon(int iconResId)
	{
		leftActionButton.setImageResource(iconResId);
	}

	public void setRightButtonIcon(int iconResId)
	{
		rightActionButton.setImageResource(iconResId);
	}

	private void buildViews(Context context)
	{
		// Inflating with this as parent returns this, so looking views up on root or directly on
		// this finds the same children.
		View root = LayoutInflater.from(context).inflate(R.layout.header_view, this);

		rightActionButton = (ImageButton)root.findViewById(R.id.header_right_action_button);
		leftActionButton = (ImageButton)root.findViewById(R.id.header_left_action_button);

		leftDarkLine = findViewById(R.id.header_left_dark_line);
		leftLightLine = findViewById(R.id.header_left_light_line);

		rightDarkLine = findViewById(R.id.header_right_dark_line);
		rightLightLine = findViewById(R.id.header_right_light_line);
	}
}
