/*
 * Checks Home's start-up and the navigation drawer: MainActivity opens on HomeFragment with a
 * two-page pager and tab strip, and drawer taps replace the content frame with History, Recipe or
 * Home on a chosen channel. Each tap goes through clickDrawer, which idles the main looper so the
 * fragment transaction is applied before the frame is read. A second test starts Home with
 * Bluetooth unsupported and expects no service to be started.
 */
package com.dravelor.bbq.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.widget.ExpandableListView;

import com.dravelor.bbq.R;
import com.dravelor.bbq.ui.fragment.HistoryFragment;
import com.dravelor.bbq.ui.fragment.HomeFragment;
import com.dravelor.bbq.ui.fragment.RecipeFragment;
import com.viewpagerindicator.TabPageIndicator;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsHomeAndTheDrawerOpensEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof HomeFragment);
        assertEquals("Home", activity.getActionBar().getTitle().toString());
        TabPageIndicator tabs = (TabPageIndicator) activity.findViewById(R.id.indicator);
        // The tab strip's first child holds one tab for each of the pager's two pages.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(2, ((android.view.ViewGroup) tabs.getChildAt(0)).getChildCount());

        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_drawer);
        // Flat positions while Home's group is collapsed: 0 Home, 1 History, 2 Recipe, 3 Camera.
        clickDrawer(drawer, 1);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HistoryFragment);
        assertEquals("History", activity.getActionBar().getTitle().toString());

        clickDrawer(drawer, 2);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof RecipeFragment);
        assertEquals("Recipe", activity.getActionBar().getTitle().toString());

        // Home's group opens on a tap; its second child is CH 2.
        clickDrawer(drawer, 0);
        // With Home expanded, flat positions become 0 Home, 1 its first child and 2 its second, so
        // this tap picks CH 2, child index 1.
        clickDrawer(drawer, 2);
        Fragment home = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof HomeFragment);
        assertEquals("Home", activity.getActionBar().getTitle().toString());
        assertEquals(1, ((HomeFragment) home).getCurrentChildPosition());

        // Back on Home leaves the app; Home stays shown until then.
        activity.onBackPressed();
        // Idling lets the back press finish the activity; the frame is checked afterwards to show
        // Home was not popped first.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    @Test
    public void startsOnAPhoneWithoutBluetooth() {
        // Set before the activity is built, so Home starts up without a Bluetooth adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        // No started service means Home did not start the Bluetooth service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    private static void clickDrawer(ExpandableListView drawer, int flatPosition) {
        // performItemClick takes a flat position, which counts group rows and expanded child rows
        // together.
        drawer.performItemClick(null, flatPosition, flatPosition);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
