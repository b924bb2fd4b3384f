/*
 * Declares an adapter contract giving an icon resource id per index and an item count.
 */
package com.example.seh.widget;

public interface IconPagerAdapter {
	int getIconResId(int index);
 
	int getCount();
}
