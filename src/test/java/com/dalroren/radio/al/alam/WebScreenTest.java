/*
 * Opens each of the three web screens with Robolectric and drives its WebView through the shadow:
 * the WebViewClient, the WebChromeClient and the download listener. Each test checks what the
 * screen does in return, such as the URL it loads, the intents it starts, its toasts and dialogs,
 * and how it handles the back key. Every test loops over SCREENS, so each behaviour must hold on
 * all three screens, and each screen is expected to follow the same naming for its asset folder
 * and its title string.
 */
package com.dalroren.radio.al.alam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Each entry's simple name must match both an asset folder holding index.html and a string
     * named <simple name>_activity_title.
     */
    private static final Class<?>[] SCREENS = {Html158185.class, Html158494.class, Html158499.class};
    private static final String MAIL = "mailto:listeners@example.com";

    private static Activity open(Class<?> screen) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the WebView is already set up and loading when a test starts.
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
    }

    private static WebView webView(Activity screen) {
        // The cast requires each screen's layout to hold a WebView with the id webView1.
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    @Test
    public void eachWebScreenLoadsItsPage() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            // The title string is looked up by name at run time; if it is missing, getIdentifier
            // gives 0 and getString throws, which fails the test.
            assertEquals(page.getString(page.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                    "string", page.getPackageName())), page.getTitle().toString());
            String url = shadowOf(webView(page)).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", url);
            InputStream asset = page.getAssets().open(url.substring("file:///android_asset/".length()));
            assertTrue(asset.read() != -1);
            asset.close();
        }
    }

    @Test
    public void mailtoLinkOpensMailAppOrToastsWithoutOne() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            // A result of true means the screen handled the mailto link itself and the WebView
            // won't load it.
            assertTrue(client(page).shouldOverrideUrlLoading(webView(page), MAIL));
            Intent mail = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals(MAIL, mail.getDataString());
        }

        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the screen must catch that and show the no-email toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            // Clearing old toasts makes sure the toast read below came from this screen.
            ShadowToast.reset();
            assertTrue(client(page).shouldOverrideUrlLoading(webView(page), MAIL));
            assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToAnAppForItsType() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            // The arguments are the URL, user agent, content disposition, MIME type and content
            // length; only the URL and the MIME type should reach the intent.
            shadowOf(webView(page)).getDownloadListener().onDownloadStart("http://127.0.0.1/track.mp3",
                    "agent", "attachment", "audio/mpeg", 10);
            Intent download = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://127.0.0.1/track.mp3", download.getDataString());
            assertEquals("audio/mpeg", download.getType());
        }
    }

    @Test
    public void telLinkDialsTheNumber() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "tel://5550100"));
            Intent dial = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:5550100", dial.getDataString());
        }
    }

    @Test
    public void locationPromptAnswersThePage() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            final Object[] answer = new Object[3];
            shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    (origin, allow, retain) -> {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    });
            // These pages have geolocation off: the page is refused at once, and asked again next time.
            assertEquals("https://example.com", answer[0]);
            assertEquals(false, answer[1]);
            assertEquals(false, answer[2]);
        }
    }

    @Test
    public void failedPageShowsDialogAndRefreshLoadsItAgain() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            WebView view = webView(page);
            String url = shadowOf(view).getLastLoadedUrl();
            // The error is reported after the load has started, in the same order a real WebView
            // uses.
            client(page).onPageStarted(view, url, null);
            client(page).onReceivedError(view, WebViewClient.ERROR_CONNECT, "no connection", url);
            // After the error, the failed page is replaced by about:blank.
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("Please check your connection and try again.", message.getText().toString());

            // Refresh must reload the URL that failed, not the about:blank that replaced it.
            assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void backGoesThroughThePageHistoryFirst() {
        for (Class<?> screen : SCREENS) {
            Activity page = open(screen);
            WebView view = webView(page);
            shadowOf(view).setCanGoBack(true);
            assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            // One goBack call while the screen stays open shows that back went to the page
            // history.
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            assertFalse(page.isFinishing());

            // With no page left, back is the screen's own.
            shadowOf(view).setCanGoBack(false);
            // The return value isn't checked here; the unchanged goBack count shows the WebView
            // history was not used.
            page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(view).getGoBackInvocations());

            // Once the page's renderer is gone, back is the screen's own too.
            page = open(screen);
            // Null is passed as the RenderProcessGoneDetail; the screen is still expected to
            // handle back afterwards.
            client(page).onRenderProcessGone(webView(page), null);
            assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }
}
