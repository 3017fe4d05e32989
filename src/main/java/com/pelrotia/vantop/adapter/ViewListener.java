/*
 * Contract for recording a child view with setLastView and retrieving one with getLastView.
 */
package com.pelrotia.vantop.adapter;

import android.view.View;

public interface ViewListener {
     void setLastView(View child);
     View getLastView();
}
