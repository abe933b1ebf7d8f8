/*
 * Compound button view made from an inflated layout containing a check mark, a title and an info
 * line. Both constructors inflate the layout into this LinearLayout and cache the three children,
 * so the setters can be called right after construction. The title and subtitle setters keep the
 * existing text when given null, except the varargs subtitle setter, which always replaces it.
 */
package com.dorrovia.android.itelmobile.ui.claim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.R;

public class ClaimInfoButtonView extends LinearLayout
{

    private ImageView mCheckMarkImageView;
    private TextView mTitleTextView;
    private TextView mInfoTextView;

    public ClaimInfoButtonView(Context context)
    {
        super(context);
        buildViews(context);
    }

    public ClaimInfoButtonView(Context context, AttributeSet attrib)
    {
        super(context, attrib);
        buildViews(context);
    }

    /**
     * A null title leaves the previous text in place.
     */
    public void setButtonTitle(String title)
    {
        if (title != null)
        {
            mTitleTextView.setText(title);
        }
    }

    public void setButtonTitle(int resourceId)
    {
        mTitleTextView.setText(getResources().getString(resourceId));
    }

    public void setButtonSubtitle(String subtitle)
    {
        if (subtitle != null)
        {
            mInfoTextView.setText(subtitle);
        }

    }

    /**
     * Joins the non-null arguments, each followed by a space, so ("Jan", null, "5") gives "Jan 5 "
     * with a trailing space; a null or empty array clears the text.
     */
    public void setButtonSubtitle(String ...subtitles)
    {
        String commonString = "";

        if (subtitles != null && subtitles.length > 0)
        {
            for (String arg : subtitles)
            {
                if (arg != null)
                {
                    commonString += arg + " ";
                }
            }
        }

        mInfoTextView.setText(commonString);
    }

    public void setCheckMarkVisible(boolean isVisible)
    {

        if (isVisible)
        {
            mCheckMarkImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the check mark's space, so the title and info text do not shift when
            // it toggles.
            mCheckMarkImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void buildViews(Context context)
    {
        // Inflating with this as the root attaches the layout's views as children of this view.
        LayoutInflater.from(context).inflate(R.layout.claim_info_button, this);

        mCheckMarkImageView = (ImageView) findViewById(R.id.claim_info_button_check_image_view);
        mTitleTextView = (TextView) findViewById(R.id.claim_info_button_title);
        mInfoTextView = (TextView) findViewById(R.id.claim_info_button_info_text_view);
    }
}
