package com.zalvorio.autotagger.util;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalvorio.autotagger.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the fragments added with addFragment, in the order added, each titled with the
 * string of its title resource. Only the current page is resumed.
 */
public class GenericPageAdapter extends FragmentPagerAdapter {

	private final Context context;
	private final List<BaseFragment> fragments = new ArrayList<>();
	private final List<Integer> titles = new ArrayList<>();

	public GenericPageAdapter(FragmentManager fm, Context context) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.context = context;
	}

	public void addFragment(BaseFragment fragment, int titleRes) {
		fragments.add(fragment);
		titles.add(titleRes);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(titles.get(position));
	}
}
