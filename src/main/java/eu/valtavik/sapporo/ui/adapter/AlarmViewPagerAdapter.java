/*
 * Supplies the tabs of an alarm screen to a ViewPager2. At construction it decides from the alarm
 * which optional tabs exist, recording each tab's position and title, and later builds the
 * matching fragment for a position on demand. The message tab is always at position 0. Responses,
 * report, chat and map follow in that order, each only when its condition holds, so positions
 * shift when earlier tabs are absent. Callers can ask for these positions or for the live fragment
 * at a position, which is looked up in the FragmentManager by the adapter's tag.
 */
package eu.valtavik.sapporo.ui.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import eu.valtavik.sapporo.Poller;
import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.maps.CustomMapsUrlValidator;
import eu.valtavik.sapporo.ui.fragment.AcknowledgementSummaryFragment;
import eu.valtavik.sapporo.ui.fragment.MapFragment;
import eu.valtavik.sapporo.ui.fragment.MessageFragment;
import eu.valtavik.sapporo.ui.fragment.NativeChatFragment;
import eu.valtavik.sapporo.ui.fragment.ReportFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmViewPagerAdapter extends FragmentStateAdapter {
    private final List<String> mFragmentTitles = new ArrayList<>();
    private final FragmentManager mFragmentManager;
    private final Alarm alarm;
    /**
     * Tab positions, where -1 means the tab is not shown. Since real positions are never negative,
     * -1 never matches and lookups fall through to the next check.
     */
    private int mAlarmIndex = -1;
    private int mAckFragmentIndex = -1;
    private int mChatFragmentIndex = -1;
    private int mMapFragmentIndex = -1;
    private int mReportFragment = -1;

    private AlarmViewPagerAdapter(Context context, @NonNull FragmentManager fragmentManager, @NonNull Lifecycle
            lifecycle, Alarm alarm) {
        super(fragmentManager, lifecycle);
        mFragmentManager = fragmentManager;
        this.alarm = alarm;
        // Runs in the constructor so titles and indices exist before ViewPager2 first calls
        // getItemCount or createFragment.
        createFragments(context, alarm);
    }

    public static AlarmViewPagerAdapter setViewPager(Context context, @NonNull FragmentManager fragmentManager,
                                                     @NonNull Lifecycle lifecycle,
                                                     Alarm alarm) {
        return new AlarmViewPagerAdapter(context, fragmentManager, lifecycle, alarm);
    }

    public int getAckFragmentIndex() {
        return mAckFragmentIndex;
    }

    public int getChatFragmentIndex() {
        return mChatFragmentIndex;
    }

    public int getReportFragmentIndex() {
        return mReportFragment;
    }

    public int getMapFragmentIndex() {
        return mMapFragmentIndex;
    }

    private void createFragments(Context context, Alarm alarm) {
        mFragmentTitles.clear();
        // entryIndex hands out consecutive positions as tabs are added, keeping each index equal
        // to its title's place in mFragmentTitles. For example, responses allowed and not hidden,
        // no report URL, a positive id with chat not disabled, and no map gives message 0,
        // responses 1, chat 2, report and map -1, and three tabs.
        int entryIndex = 0;

        mAlarmIndex = entryIndex++;
        mFragmentTitles.add(context.getString(R.string.title_fragment_message));

        if (alarm.isResponse_privileges() && !alarm.isHideResponses()) {
            mAckFragmentIndex = entryIndex++;
            mFragmentTitles.add(context.getString(R.string.responses));
        }

        if (!TextUtils.isEmpty(alarm.getReport_url())) {
            mReportFragment = entryIndex++;
            mFragmentTitles.add(context.getString(R.string.tab_report));
        }

        // Chat needs a positive alarm id. A null chat status counts as enabled, because equals is
        // called on the constant.
        if (alarm.getId() > 0 && !"disabled".equals(alarm.getChatStatus())) {
            mChatFragmentIndex = entryIndex++;
            mFragmentTitles.add(context.getString(R.string.conversation));
        }

        // The map tab needs map data plus either Play Services or a valid custom maps URL.
        if (alarm.hasMap(context) && (Poller.checkPlayServices(context) || CustomMapsUrlValidator.hasValidCustomMapsUrl(context))) {
            mMapFragmentIndex = entryIndex++;
            mFragmentTitles.add(context.getString(R.string.title_fragment_map));
        }
    }

    public CharSequence getPageTitle(int position) {
        return mFragmentTitles.get(position);
    }

    public int getPageId(int position) {
        // Assigned indices are distinct and unassigned ones are -1, so at most one branch matches;
        // any other position throws.
        if (position == mAlarmIndex)
            return R.id.alarm_tab_id;
        else if (position == mAckFragmentIndex)
            return R.id.responses_tab_id;
        else if (position == mReportFragment)
            return R.id.report_tab_id;
        else if (position == mChatFragmentIndex)
            return R.id.chat_tab_id;
        else if (position == mMapFragmentIndex)
            return R.id.map_tab_id;
        throw new IllegalStateException("Unexpected value: " + position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == mAlarmIndex)
            return MessageFragment.newInstance(alarm);
        else if (position == mAckFragmentIndex)
            return AcknowledgementSummaryFragment.newInstance(alarm);
        else if (position == mReportFragment)
            return ReportFragment.newInstance(alarm);
        else if (position == mChatFragmentIndex)
            return NativeChatFragment.newInstance(null,
                    alarm.getId(), 0L, 0L, 0L, null);
        else if (position == mMapFragmentIndex)
            return MapFragment.newInstance(alarm);

        throw new IllegalStateException("Unexpected value: " + position);
    }

    @Override
    public int getItemCount() {
        // The count is the number of titles, which equals the number of positions handed out in
        // createFragments.
        return mFragmentTitles.size();
    }

    public MessageFragment getMessageFragment() {
        return getFragment(mAlarmIndex);
    }

    public AcknowledgementSummaryFragment getAckFragment() {
        return getFragment(mAckFragmentIndex);
    }

    public NativeChatFragment getChatFragment() {
        return getFragment(mChatFragmentIndex);
    }

    public MapFragment getMapFragment() {
        return getFragment(mMapFragmentIndex);
    }

    public ReportFragment getReportFragment() {
        return getFragment(mReportFragment);
    }

    /**
     * Returns null when no fragment with that tag is in the manager, for example for an index of
     * -1 or a page not yet created.
     */
    private <T extends Fragment> T getFragment(int position) {
        // Relies on FragmentStateAdapter tagging its fragments as "f" + item id;
        // prone to break if that implementation detail is changed
        try {
            // getItemId is not overridden, so item ids default to positions and the tag is "f"
            // followed by the tab index.
            return (T) mFragmentManager.findFragmentByTag("f" + position);
        } catch (Exception e) {
            return null;
        }
    }
}
