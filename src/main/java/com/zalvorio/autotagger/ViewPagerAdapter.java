/*
 * Feeds a ViewPager three fixed slide layouts. Each page is inflated on demand, and the inflated
 * view itself serves as the page key.
 */
package com.zalvorio.autotagger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class ViewPagerAdapter extends PagerAdapter {
    private final int[] layouts = { R.layout.slide1, R.layout.slide2, R.layout.slide3 };
    private LayoutInflater layoutInflater;
    private final Context context;
    public ViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // position must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
        View view = layoutInflater.inflate(layouts[position], container, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView done in instantiateItem, using the view that was returned as the key.
        container.removeView((View) object);
    }
}
