/*
 * Pager adapter whose page count is set from outside; each page is a new fragment chosen by its
 * position. Position 0 is always the four-button page and 1 the memory page, and only after those
 * is the last position checked. So with count 2 there is no lamp page, and with count 5 pages 2
 * and 3 are empty fragments.
 */
package com.tallerel.okincomfortbed.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tallerel.okincomfortbed.fragment.BedFourButtonFragment;
import com.tallerel.okincomfortbed.fragment.BedLightFragment;
import com.tallerel.okincomfortbed.fragment.BedMemoryFragment;

/**
 * MainActivity's pages: the four motor buttons first, the memory buttons second and the lamp
 * last. The pages between (massage, further positions) have no controls here. With no count set
 * there is one page, the motor buttons.
 */
public class BaseFragmentAdapter extends FragmentPagerAdapter {
	private int count = 1;
	private String viewSelection;

	public BaseFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new BedFourButtonFragment();
		} else if (position == 1) {
			return new BedMemoryFragment();
		} else if (position == count - 1) {
			return new BedLightFragment();
		}
		return new Fragment();
	}
}
