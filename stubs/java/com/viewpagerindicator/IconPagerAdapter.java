// Stand-in for ViewPagerIndicator's IconPagerAdapter, written for this project: a pager adapter that gives each page an icon.
package com.viewpagerindicator;

public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}
