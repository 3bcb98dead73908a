/*
 * Stand-in for the support library's android.support.v7.preference.PreferenceViewHolder
 * (com.android.support:preference-v7 is not served): the row view of a bound preference.
 */
package android.support.v7.preference;

import android.view.View;

/**
 * Unlike the support class, this is no RecyclerView.ViewHolder.
 */
public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
