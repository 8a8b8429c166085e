/*
 * Copies a chosen report status onto the message shown by the hosting MessageActivity and asks
 * that activity to refresh its message fragment.
 */
package eu.valtavik.sapporo.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.valtavik.sapporo.data.Alarm;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.ui.activity.MessageActivity;

public class AlarmReportStatusUpdater {

    /**
     * Does nothing unless the fragment is attached to a MessageActivity that has a current
     * message. A detached fragment returns a null activity, which fails the instanceof test.
     * Default names are generated first so that the names copied onto the message are filled in.
     */
    public static void updateReportStatusToCurrentMessage(Fragment fragment, JobPackageStatusList.JobPackageStatus reportStatus) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof MessageActivity) {
            MessageActivity messageActivity = (MessageActivity) activity;
            Alarm currentAlarm = messageActivity.getMessage();
            if (currentAlarm != null) {
                //populate names
                reportStatus.generateDefaultName();

                currentAlarm.setReport_package_status((int)reportStatus.getId());
                currentAlarm.setReport_package_status_names(reportStatus.getNames());
                messageActivity.updateMessageFragmentReportStatus();
            }
        }
    }
}
