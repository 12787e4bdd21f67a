/*
 * Opens the recipe page from the drawer and follows it through loading and back navigation. The
 * ProgressHUD shows while the WebView loads and is dismissed when the client reports the page
 * finished. Back first steps the WebView back through its history, then returns to HomeFragment.
 */
package com.dravelor.bbq.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dravelor.bbq.ProgressHUD;
import com.dravelor.bbq.R;
import com.dravelor.bbq.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecipeFragmentTest {

	@Test
	public void recipeLoadsUnderTheHudAndBackWalksThePageThenHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
		// Drawer position 2 is the recipe entry; the click is passed with no view.
		drawer.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud instanceof ProgressHUD && hud.isShowing());
		assertEquals("Loading…", ((TextView) hud.findViewById(R.id.message)).getText().toString());
		WebView web = (WebView) main.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://m.allrecipes.com/search/recipes?wt=BBQ&sort=&eVar7=Home Page", url);

		// Robolectric's WebView fetches nothing: the page's end is reported through the client it was given.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(hud.isShowing());

		shadowOf(web).pushEntryToHistory("http://m.allrecipes.com/recipe/1");
		// With a second page in history, Back goes back inside the WebView and RecipeFragment
		// stays.
		main.onBackPressed();
		assertEquals(url, web.getOriginalUrl());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof RecipeFragment);
		// With only the first page left, Back brings HomeFragment into content_frame once the
		// looper runs.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
	}
}
