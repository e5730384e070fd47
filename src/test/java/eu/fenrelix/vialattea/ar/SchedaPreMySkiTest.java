/*
 * Fills the MySki form, presses its button and checks what it saves and starts. The five fields
 * are stored in Configuration and shown again on a new form. They also become query parameters of
 * the page URL, which is passed as the "<URL>" extra to SchedaMySki. That screen loads the URL in
 * its WebView and switches between a loading panel, an error panel and the page as its
 * WebViewClient is called. A POS without a serial number is refused and nothing is saved.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MySki: the ski-pass fields kept in Configuration, the page address built from them, and the page screen. */
@RunWith(RobolectricTestRunner.class)
public class SchedaPreMySkiTest {

	/**
	 * This order matches the order of the values passed to fill and of the kept array below.
	 */
	private static final int[] FIELDS = { R.id.skipassPos, R.id.skipassSerie, R.id.skipassWTP, R.id.skipassWTPCRC, R.id.skipassWTPACCNUM };

	/**
	 * Needs at least FIELDS.length values, one per field in FIELDS order; fewer make the loop fail
	 * with an index error.
	 */
	private static Activity fill(String... _values) {
		Activity form = Robolectric.buildActivity(SchedaPreMySki.class).setup().get();
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) form.findViewById(FIELDS[i])).setText(_values[i]);
		}
		// Pressing the button is what validates, saves, and starts the page screen.
		form.findViewById(R.id.btnMySki).performClick();
		return form;
	}

	private static String field(Activity _a, int _id) {
		return ((EditText) _a.findViewById(_id)).getText().toString();
	}

	/**
	 * Returns the visibility constant, not a boolean, so that INVISIBLE and VISIBLE can be told
	 * apart.
	 */
	private static int shown(Activity _a, int _id) {
		return _a.findViewById(_id).getVisibility();
	}

	@Test
	public void filledFieldsAreKeptAndGiveThePageAddressThatTheWebViewLoads() {
		// POS "12" and serial "345" become c=12&s=345; the empty WTP fields add nothing.
		Intent page = shadowOf(fill("12", "345", "", "", "")).getNextStartedActivity();
		assertEquals(SchedaMySki.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost:8765/myski?lang=en&c=12&s=345", page.getStringExtra("<URL>"));

		// When a WTP code is given it wins over POS and serial: only w=W1 and wan=9 appear, and
		// the empty CRC is left out.
		Activity form = fill("12", "345", "W1", "", "9");
		assertEquals("12", field(form, R.id.skipassPos));
		page = shadowOf(form).getNextStartedActivity();
		assertEquals("http://localhost:8765/myski?lang=en&w=W1&wan=9", page.getStringExtra("<URL>"));
		// A new form reads all five fields back from Configuration, empty ones included.
		Activity again = Robolectric.buildActivity(SchedaPreMySki.class).setup().get();
		String[] kept = { "12", "345", "W1", "", "9" };
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(kept[i], field(again, FIELDS[i]));
		}

		Activity mySki = Robolectric.buildActivity(SchedaMySki.class, page).setup().get();
		WebView web = (WebView) mySki.findViewById(R.id.webView1);
		assertEquals(page.getStringExtra("<URL>"), shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Starting a page hides the WebView and shows the hourglass panel with the loading text.
		client.onPageStarted(web, page.getStringExtra("<URL>"), null);
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, shown(mySki, R.id.linearLayoutHourGlass));
		assertEquals(View.VISIBLE, shown(mySki, R.id.imageViewHourglass));
		assertEquals(mySki.getString(R.string.label_loading), ((TextView) mySki.findViewById(R.id.textViewHourglass)).getText().toString());
		// An error swaps the hourglass image for the network-error image and the text for the
		// error label.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", page.getStringExtra("<URL>"));
		assertEquals(View.INVISIBLE, shown(mySki, R.id.imageViewHourglass));
		assertEquals(View.VISIBLE, shown(mySki, R.id.imageViewNetworkError));
		assertEquals(mySki.getString(R.string.label_networkerror), ((TextView) mySki.findViewById(R.id.textViewHourglass)).getText().toString());
		// A page that finishes after an error keeps the error panel and keeps the WebView hidden.
		client.onPageFinished(web, page.getStringExtra("<URL>"));
		assertEquals("the failed page keeps the error", View.INVISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, shown(mySki, R.id.linearLayoutHourGlass));
		assertEquals(View.VISIBLE, shown(mySki, R.id.imageViewNetworkError));
		// A new start clears the error state, so finishing this time shows the WebView and hides
		// the panel.
		client.onPageStarted(web, page.getStringExtra("<URL>"), null);
		client.onPageFinished(web, page.getStringExtra("<URL>"));
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, shown(mySki, R.id.linearLayoutHourGlass));
	}

	/** A page's confirm() gets its answer also when Back closes the dialog. */
	@Test
	public void aConfirmClosedWithBackIsCancelled() {
		Intent page = new Intent().putExtra("<URL>", "http://localhost:8765/myski");
		WebView web = (WebView) Robolectric.buildActivity(SchedaMySki.class, page).setup().get().findViewById(R.id.webView1);
		// The receiver does nothing; only the cancel flag recorded by the shadow is checked.
		JsResult result = new JsResult(r -> { });
		// Returning true means the app shows its own dialog and is responsible for answering the
		// result.
		assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://localhost:8765/myski", "Sure?", result));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		// Runs the main-looper messages, so the dialog's cancel handling reaches the JsResult.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(result).wasCancelled());
	}

	@Test
	public void aHalfFilledPassIsRefusedAndEmptyFieldsGiveThePlainPage() {
		// POS without a serial number is refused with a toast; no page is started and skipassPOS
		// stays empty in the database.
		Activity form = fill("12", "", "", "", "");
		assertEquals("Please fill or blank both POS and serial number values.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals("", DBUtils.getFirstValue(new DBClass(form).FastExecuteQuery("select skipassPOS from configuration"), "skipassPOS"));

		// All fields empty is allowed and gives the base URL with no parameters at all.
		form = fill("", "", "", "", "");
		assertEquals("http://localhost:8765/myski", shadowOf(form).getNextStartedActivity().getStringExtra("<URL>"));
	}
}
