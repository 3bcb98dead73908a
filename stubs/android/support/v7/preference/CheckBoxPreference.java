/*
 * Stand-in for the support library's android.support.v7.preference.CheckBoxPreference
 * (com.android.support:preference-v7 is not served). It is the framework's checkbox preference,
 * and hands each bound row to onBindViewHolder as the support class does.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Runs each time the preference's row is bound. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }

    /**
     * The support class binds its checkbox inside onBindViewHolder. Here the framework binds it
     * first.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }
}
