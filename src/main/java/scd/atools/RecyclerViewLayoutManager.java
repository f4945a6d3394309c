/*
 * A LinearLayoutManager fixed to a vertical, unreversed column, so callers pass only the context.
 */
package scd.atools;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The vertical LinearLayoutManager of the CPU lists.
 */
public class RecyclerViewLayoutManager extends LinearLayoutManager {

    public RecyclerViewLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }
}
