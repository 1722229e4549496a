package com.alrovik.common;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/** The restaurant's map on the info screen; a Play-services MapView that layouts can name. */
public class AppMapView extends MapView {
    public AppMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
