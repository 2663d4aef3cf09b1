/*
 * Supplies the pages of a tabbed developer dialog. Callers register title and fragment pairs in
 * order with addFragment, and the pager reads the count, page and tab title by list position.
 * Fragments are held as given, so the adapter keeps them alive as long as it lives.
 */
package de.valdario.viewneo.player.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.valdario.viewneo.player.fragments.develop.DeveloperDialogBaseFragment;
import de.valdario.viewneo.player.models.exception.KeyValue;

import java.util.ArrayList;

@SuppressWarnings({ "deprecation", "JavadocBlankLines" })
public class DeveloperDialogAdapter extends FragmentPagerAdapter {
	private final ArrayList<KeyValue<String, DeveloperDialogBaseFragment>> mFragments = new ArrayList<>();
	
	public DeveloperDialogAdapter(final FragmentManager fm) {
		super(fm);
	}
	
	public void addFragment(final String title, final DeveloperDialogBaseFragment fragment) {
		mFragments.add(new KeyValue<>(title, fragment));
	}
	
	@Override
	public Fragment getItem(final int position) {
		KeyValue<String, DeveloperDialogBaseFragment>	keyValue = null;
		Fragment fragment = null;
		
		// Returns null only when no page was added. A position outside a non-empty list throws
		// from ArrayList.get, and getPageTitle has no such guard at all.
		if (mFragments.size() > 0) {
			keyValue = mFragments.get(position);
			fragment = keyValue.getValue();
		}
		
		return fragment;
	}
	
	// Returns the backing list itself, so the caller's edits change what the pager sees.
	public ArrayList<KeyValue<String, DeveloperDialogBaseFragment>>	getFragments() {
		return mFragments;
	}
	
	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	@Override
	public CharSequence	getPageTitle(final int position) {
		return	mFragments.get(position).getKey();
	}
}
