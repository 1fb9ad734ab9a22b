/*
 * Feeds a pager with brush panel fragments kept in the order they were added, mapping each page
 * position straight to a list index. Fragments must be added before the pager asks for them.
 */
package com.renlenex.animator.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import garteto.brushpanel.BrushPanelFragment;

public class PageFragmentAdapter extends FragmentPagerAdapter {

	private final List<BrushPanelFragment> mFragmentList;

	public PageFragmentAdapter(FragmentManager fm) {
		super(fm);
		mFragmentList = new ArrayList<>();
	}

	@Override
	public Fragment getItem(int position) {
		// Any position outside the added fragments throws from the list lookup.
		return getFragment(position);
	}

	public BrushPanelFragment getFragment(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	public void addFragment(BrushPanelFragment fragment) {
		mFragmentList.add(fragment);
	}
}
