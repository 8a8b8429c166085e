/*
 * The first test opens the report's second page and waits until the target button shows the
 * no-target text. It then picks Depot checklist, which must store target 410 for package 300. A
 * long press on the button must then open MdoWebViewActivity on the target's site page. The second
 * test starts that activity with a page on another host, which must finish without adding any
 * fragment.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.MdoWebViewActivity;
import eu.valtavik.stub.server.StubServer;

/** The target picked on the report's details page reaches the hub, and a long press opens the target's site page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportTargetTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pickedTargetReachesHubAndSitePageOpens() {
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Exits");
        Host.click(message, R.id.button_show_fragment_2);
        // The button shows the no-target string until the site's jobs are loaded through the sync.
        Host.waitUntil("the site's jobs", () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0
                && message.findViewById(R.id.report_target_category_button) != null
                && Host.text(message, R.id.report_target_category_button).equals(message.getString(R.string.mdo_no_target_defined)));
        Host.click(message, R.id.report_target_category_button);
        Dialog targets = Host.waitForDialog("Depot checklist");
        Host.rowWithText(targets.getWindow().getDecorView(), "Depot checklist").performClick();
        // No sync run is part of this wait: the target must reach package 300 and the button while
        // the condition is polled.
        Host.waitUntil("the target on the hub", () -> server.packageTarget(300) == 410
                && Host.text(message, R.id.report_target_category_button).equals("Depot checklist"));

        message.findViewById(R.id.report_target_category_button).performLongClick();
        MdoWebViewActivity page = Host.waitFor(MdoWebViewActivity.class);
        assertFalse(page.isFinishing());
        // The URI fragment has the form keyAuth?target= followed by the path and then &key=. The
        // regex strips the prefix and everything from &key= on. For example,
        // keyAuth?target=sites/400/details?path=Depot checklist&key= followed by any value becomes
        // sites/400/details?path=Depot checklist.
        assertEquals("sites/400/details?path=Depot checklist", page.getIntent().getData().getFragment().replaceAll("^keyAuth\\?target=|&key=.*", ""));
    }

    @Test
    public void sitePageForAnotherHostLoadsNothing() {
        // The activity is started directly with a VIEW intent for a URI on another host.
        MdoWebViewActivity page = (MdoWebViewActivity) Host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://elsewhere.example/page"), Host.app(), MdoWebViewActivity.class));
        // The activity must finish at once and must not add any fragment.
        assertTrue(page.isFinishing());
        assertTrue(page.getSupportFragmentManager().getFragments().isEmpty());
    }
}
