package eu.valtavik.sapporo.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager2 pages made of given fragment instances, each with a tab title. Every page gets an id
 * that no other adapter uses, so a rebuilt adapter never reuses an old page's fragment tag.
 */
public class MessageViewPagerAdapter extends FragmentStateAdapter {
    private static long sNextId;

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private final List<Long> mIds = new ArrayList<>();

    public MessageViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    /**
     * The page currently shown, or null when the pager has no adapter or no pages.
     */
    public static Fragment getCurrentFragment(ViewPager2 viewPager, MessageViewPagerAdapter adapter) {
        if (viewPager == null || adapter == null) {
            return null;
        }
        int position = viewPager.getCurrentItem();
        return position >= 0 && position < adapter.mFragments.size() ? adapter.mFragments.get(position) : null;
    }

    /**
     * Adding a fragment that is already a page does nothing.
     */
    public void addFragment(Fragment fragment, String title) {
        if (mFragments.contains(fragment)) {
            return;
        }
        mFragments.add(fragment);
        mTitles.add(title);
        mIds.add(sNextId++);
        notifyDataSetChanged();
    }

    /**
     * Removes the page of this fragment; the title is matched only through the fragment.
     */
    public void removeFragment(Fragment fragment, String title) {
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        mFragments.remove(index);
        mTitles.remove(index);
        mIds.remove(index);
        notifyDataSetChanged();
    }

    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragments.size();
    }

    @Override
    public long getItemId(int position) {
        return mIds.get(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        return mIds.contains(itemId);
    }
}
