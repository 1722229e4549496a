// Stand-in for PageTransformerHelp (not served by any registry): side pages shrink and fade.
package com.ocnyang.pagetransformerhelp.cardtransformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class AlphaAndScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float near = 1 - Math.min(1, Math.abs(position));
        float scale = 0.85f + 0.15f * near;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(0.5f + 0.5f * near);
    }
}
