/*
 * Abstract onboarding pager: subclasses supply FirstLaunchFragment pages through setFragments, and
 * onCreate wires a ViewPager2, tab dots, Next and Skip buttons, and an extra button that each page
 * configures when it is selected. Next runs the current page's function if it has one, otherwise
 * it moves one page on. Any activity result or permission result also moves one page on, and Skip
 * finishes the activity.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivityWelcomeBinding;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.fragment.FirstLaunchFragment;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class LaunchScreenActivity extends BaseActivity<ActivityWelcomeBinding> {

    protected ViewPager2 mViewPager;
    /**
     * The adapter and listeners read this field each time they are called, so setFragments swaps
     * the list they see; the adapter is not notified of the change.
     */
    protected List<FirstLaunchFragment> fragmentList = new ArrayList<>();

    protected Button mNext;
    protected Button mSkip;

    
    @Override
    protected ActivityWelcomeBinding getBinding() {
        return ActivityWelcomeBinding.inflate(getLayoutInflater());
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNext = findViewById(R.id.nextButton);
        mSkip = findViewById(R.id.skipButton);

        FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(
                getSupportFragmentManager(), getLifecycle()) {

            @Override
            public int getItemCount() {
                return fragmentList.size();
            }

            @Override
            public Fragment createFragment(int position) {
                // Returns the instance stored in the list, not a new fragment.
                return fragmentList.get(position);
            }
        };

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The tab callback sets no text or icon, so each tab shows only its indicator.
        new TabLayoutMediator(tabLayout, mViewPager,
                (tab, position) -> {
                }
        ).attach();

        // Raised above the pager so they draw on top of it.
        tabLayout.bringToFront();
        mNext.bringToFront();
        mSkip.bringToFront();

        int themeButtonColor = ThemeUtils.getThemeBackgroundColor(this);

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }


            @Override
            public void onPageSelected(int pos) {
                mNext.setText(getString(R.string.next));
                // For three pages, position 2 shows "ready" and positions 0 and 1 show "next".
                if (pos == fragmentList.size() - 1) {
                    mNext.setText(getString(R.string.ready));
                }

                FirstLaunchFragment currentFrag = fragmentList.get(pos);
                // Read from the page when it is selected, so a later change on the page is not
                // reflected until the next selection.
                mNext.setEnabled(currentFrag.isNextEnabled());
                // Hidden when the page's label is empty or null; otherwise it takes the page's
                // text, color and click handler.
                if(TextUtils.isEmpty(currentFrag.getExtraButtonString())){
                    viewBinding.extraButton.setVisibility(View.GONE);
                }
                else{
                    viewBinding.extraButton.setVisibility(View.VISIBLE);
                    viewBinding.extraButton.setText(fragmentList.get(pos).getExtraButtonString());
                    viewBinding.extraButton.setTextColor(themeButtonColor);
                    viewBinding.extraButton.setOnClickListener(currentFrag.getExtraButtonOnClick());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Uses the list size at this moment, so pages set later only change the label once a page
        // is selected.
        if (fragmentList.size() == 1) {
            mNext.setText(getString(R.string.ready));
        } else {
            mNext.setText(getString(R.string.next));
        }

        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                FirstLaunchFragment currentFragment = fragmentList.get(mViewPager.getCurrentItem());
                // A page with a function does not advance here. Anything it throws is logged and
                // swallowed.
                if(currentFragment.getFunction() != null) {
                    try {
                        currentFragment.getFunction().run();
                    } catch (Throwable t) {
	                    Timber.e(t);
                    }
                }
                else{
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        };
        mNext.setOnClickListener(listener);

        mSkip.setOnClickListener(v -> finish());

        mNext.setTextColor(themeButtonColor);
        mSkip.setTextColor(themeButtonColor);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Advances whatever the request code or result code.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Advances whatever permissions were granted or denied.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void setFragments(List<FirstLaunchFragment> fgmList){
        fragmentList = fgmList;
    }

    protected void forceNext(){
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    protected boolean isLastPage() {
        // Uses >= so an empty list, where size - 1 is -1, also counts as the last page.
        return (mViewPager.getCurrentItem() >= fragmentList.size() - 1);
    }

}
