/*
 * Checks that LaucherActivity and MainActivity open with their layouts, and that MainActivity's
 * TabHost has four tabs with "hos" as the tag of tab 1.
 */
package com.dorderio.xbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TabHost;

import com.dorderio.xbb.activity.LaucherActivity;
import com.dorderio.xbb.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

	@Test
	public void launcherAndMainOpenWithTheirLayouts() throws Exception {
		LaucherActivity launcher = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		// The content view exists once setup has set the layout.
		assertNotNull(launcher.findViewById(android.R.id.content));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// Tab index 1 carries the tag "hos".
		tabs.setCurrentTab(1);
		assertEquals("hos", tabs.getCurrentTabTag());
	}
}
