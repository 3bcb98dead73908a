/*
 * A checkbox preference whose title can wrap onto several lines instead of being cut to a single
 * line; the four constructors only pass their arguments on to CheckBoxPreference.
 */
package com.caldedex.sholawatlangitan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context mContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(mContext, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // The title is found by the platform id after the default binding; if the layout has no
        // such view, the title keeps its default line setting.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null)
            titleView.setSingleLine(false);
    }

}
