/*
 * Robolectric tests for MainActivity. They cover loading the agenda page into its WebView, the
 * network-error panel and its retry button, how links are routed, the back key, and the takePhoto
 * bridge that uploads a photo and reports back to the page. start() builds and resumes the
 * activity, and setNetwork fakes what ConnectivityManager reports before or between steps.
 * callPage invokes the page's "Android" object by reflection, and answerCamera plays the camera
 * that object launches. AsyncTasks run inline on the calling thread unless a test swaps the
 * executor, so results wait only on the paused main looper, which idle() drains.
 */
package com.brarozo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.calmevan.visioagenda.push_notification.PushServerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void runAsyncTasksInline() {
        // Background work runs on the calling thread, so a connection check or upload completes
        // inside the call that started it; only what it posts to the main looper still needs
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves set controller to null, which skips this so a
        // destroyed activity is not paused again.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // setup() drives create, start, postCreate, resume and visible, so the first page load or
        // error panel from startup has already happened before the fields are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_webview);
        idle();
    }

    private static void idle() {
        // Robolectric's main looper is paused, so anything posted to it (AsyncTask results, view
        // callbacks) runs only when a test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setNetwork(boolean connected) {
        setNetwork(connected, connected);
    }

    /**
     * connected sets both the Wi-Fi and mobile entries to CONNECTED or DISCONNECTED, and active
     * chooses whether Wi-Fi is also the active network; setNetwork(true, false) gives two
     * connected networks while getActiveNetworkInfo() returns null.
     */
    private static void setNetwork(boolean connected, boolean active) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        // Arguments are detailed state, type, subtype 0, availability and state, with availability
        // following connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, connected, state);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, connected, state);
        // Setting no active network forgets the others, so it comes first.
        shadowOf(cm).setActiveNetworkInfo(active ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private View panel() {
        return activity.findViewById(R.id.ll_net_error);
    }

    private Button retry() {
        return activity.findViewById(R.id.btn_retry);
    }

    /**
     * Checks that the panel is visible and that its title and message TextViews hold exactly the
     * text of the given string resources.
     */
    private void assertPanel(int title, int msg) {
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.txt_error_title)).getText().toString());
        assertEquals(activity.getString(msg), ((TextView) activity.findViewById(R.id.txt_error_msg)).getText().toString());
    }

    /** Calls a method of the object that the page sees as "Android". */
    private void callPage(String name, Class<?>[] types, Object... args) throws Exception {
        Object android = web().getJavascriptInterface("Android");
        // getMethod finds only public methods; setAccessible still lets the call through when the
        // class declaring the method is not public.
        Method m = android.getClass().getMethod(name, types);
        m.setAccessible(true);
        m.invoke(android, args);
    }

    @Test
    public void startLoadsTheAgendaWithJavaScriptAndTheAndroidInterface() {
        setNetwork(true);
        start();

        assertTrue(activity.getApplication() instanceof VisioAgendaApplication);
        // Starting the activity must leave the push settings singleton holding this project
        // number.
        assertEquals("100000000001", PushServerSettings.getInstance().getProjectNumber());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(MainActivity.MAIN_URL, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(web().getJavascriptInterface("Android"));
        assertEquals(View.GONE, panel().getVisibility());

        // Destroying here instead of in tearDown lets the test check that the WebView's destroy()
        // was called; nulling controller keeps tearDown from repeating the lifecycle.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(web().wasDestroyCalled());
    }

    @Test
    public void offlineStartShowsWhyThePageIsMissing() {
        setNetwork(false);
        // With every network down, startup shows the Wi-Fi panel and loads no URL, and retry stays
        // enabled.
        start();
        assertPanel(R.string.error_wifi_disabled, R.string.error_wifi_disabled_msg);
        assertTrue(retry().isEnabled());
        assertNull(web().getLastLoadedUrl());

        // Networks up, but none active: the host is not looked up and the page is not loaded.
        setNetwork(true, false);
        retry().performClick();
        idle();
        assertPanel(R.string.error_no_net_connect_title, R.string.error_no_net_connect_msg);
        assertTrue(retry().isEnabled());
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void retryLoadsThePageOnceTheNetworkIsBack() {
        setNetwork(false);
        start();
        setNetwork(true);

        retry().performClick();
        // The button is disabled as soon as it is clicked and, as the steps below show, enabled
        // again only once the requested page finishes.
        assertFalse(retry().isEnabled());
        idle();
        assertEquals(MainActivity.MAIN_URL, web().getLastLoadedUrl());

        // Finishing the URL that retry asked for hides the panel and re-enables retry.
        client().onPageFinished(webView, MainActivity.MAIN_URL);
        assertEquals(View.GONE, panel().getVisibility());
        assertTrue(retry().isEnabled());
    }

    @Test
    public void pageErrorShowsThePanelUntilARequestedLoadFinishes() {
        setNetwork(true);
        start();

        // A host lookup error while the networks are up shows the no-connection panel, not the
        // Wi-Fi one.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", MainActivity.MAIN_URL);
        assertPanel(R.string.error_no_net_connect_title, R.string.error_no_net_connect_msg);

        // The failed load finishing keeps the panel.
        client().onPageFinished(webView, MainActivity.MAIN_URL);
        assertEquals(View.VISIBLE, panel().getVisibility());

        // Only after retry requests a new load does a finished page hide the panel again.
        retry().performClick();
        idle();
        client().onPageFinished(webView, MainActivity.MAIN_URL);
        assertEquals(View.GONE, panel().getVisibility());
    }

    @Test
    public void linksGoToTheDialerTheWebViewOrTheBrowser() {
        setNetwork(true);
        start();

        // A tel: link is consumed (true) and starts ACTION_DIAL with the same URI, so nothing is
        // dialled without the user.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        String inApp = "http://app.example/agenda/mobile/day";
        // A URL the app treats as its own loads in the same WebView and starts no activity.
        assertTrue(client().shouldOverrideUrlLoading(webView, inApp));
        assertEquals(inApp, web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host is consumed too, but it goes to an ACTION_VIEW intent while the WebView
        // keeps its last URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, "http://other.example/page"));
        assertEquals(inApp, web().getLastLoadedUrl());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://other.example/page", view.getDataString());
    }

    @Test
    public void backGoesBackInHistoryOrShowsTheWifiPanelWhenOffline() {
        setNetwork(true);
        // A Wi-Fi-only tablet has no mobile network at all.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        start();
        assertEquals(MainActivity.MAIN_URL, web().getLastLoadedUrl());
        // Fakes history so that the first back press has somewhere to go in the WebView.
        web().setCanGoBack(true);

        // While online, back calls goBack exactly once and shows no panel.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(View.GONE, panel().getVisibility());

        setNetwork(false);
        // Offline, back does not call goBack again (the count stays 1) and shows the Wi-Fi panel
        // instead.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertPanel(R.string.error_wifi_disabled, R.string.error_wifi_disabled_msg);
    }

    /** Plays the camera: writes the photo where it was asked and answers with the result code. */
    private File answerCamera(int resultCode, byte[] photo, Intent data) throws Exception {
        // peek leaves the intent queued; the camera request must be the next activity started for
        // a result.
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity names the photo file through EXTRA_OUTPUT, so the test writes there before
        // answering; with no photo the file is never created, as after a cancel.
        File file = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (photo != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), photo);
        }
        // receiveResult calls onActivityResult with the request code the activity used, and idle()
        // then lets the upload's result reach the page.
        shadowOf(activity).receiveResult(capture, resultCode, data);
        idle();
        return file;
    }

    @Test
    public void takePhotoUploadsItAndTellsThePageTheServersPath() throws Exception {
        File uploads = Files.createTempDirectory("uploads").toFile();
        // The stub server listens on port 80 and stores uploads in a temp folder, so the stored
        // file can be compared byte for byte.
        StubServer server = new StubServer(80, uploads);
        server.start();
        try {
            setNetwork(true);
            start();
            // The file stored on the server must match these seven bytes exactly.
            byte[] photo = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

            callPage("takePhoto", new Class<?>[0]);
            // Some cameras answer with an intent that holds no data when given EXTRA_OUTPUT.
            File taken = answerCamera(Activity.RESULT_OK, photo, new Intent());

            // The camera was asked to write into a folder named Environment.DIRECTORY_PICTURES.
            assertEquals(Environment.DIRECTORY_PICTURES, taken.getParentFile().getName());
            File[] stored = uploads.listFiles();
            assertEquals(1, stored.length);
            assertTrue(java.util.Arrays.equals(photo, Files.readAllBytes(stored[0].toPath())));
            // The page is told by loading a javascript: URL that calls photoUploadActionSucceded
            // with the path the server answered.
            assertEquals("javascript:photoUploadActionSucceded('" + stored[0].getAbsolutePath() + "')",
                    web().getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void takePhotoTellsThePageWhenTheUploadFailsOrTheCameraIsCancelled() throws Exception {
        setNetwork(true);
        start();

        // No upload server is listening.
        callPage("takePhoto", new Class<?>[0]);
        // A null result intent is accepted as well; the failed upload reports
        // photoUploadActionFailed() to the page.
        answerCamera(Activity.RESULT_OK, new byte[] { 1, 2, 3 }, null);
        assertEquals("javascript:photoUploadActionFailed()", web().getLastLoadedUrl());

        // The camera covers the activity; coming back must not reload the page.
        callPage("takePhoto", new Class<?>[0]);
        // Pausing before the result and resuming after it mirrors the camera covering the
        // activity; if the last URL is the cancel callback, resume did not load MAIN_URL
        // afterwards.
        controller.pause();
        answerCamera(Activity.RESULT_CANCELED, null, null);
        controller.resume();
        idle();
        assertEquals("javascript:takePhotoActionCancelled()", web().getLastLoadedUrl());

        // The upload ends after the activity is gone.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are now queued and not run, so the upload below runs only after the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        callPage("takePhoto", new Class<?>[0]);
        answerCamera(Activity.RESULT_OK, new byte[] { 1, 2, 3 }, null);
        controller.pause().stop().destroy();
        controller = null;
        // No assertion follows: the test passes as long as the late upload and its posted result
        // raise nothing.
        background.forEach(Runnable::run);
        idle();
    }
}
