/*
 * Drives the installed apps page through the sort popup, the search box, row selection, share, and
 * extract to external storage, including extract across an activity recreation and after a failed
 * copy. setUp installs three user apps of 100, 5000 and 2000 random bytes and one system app, then
 * opens the activity. open() points the page and listView fields at the new activity, and every
 * helper reads those fields, so helpers follow the latest page. The tall screen qualifier keeps
 * every row as a child view, which tap needs.
 */
package com.ralderex.apkshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on screen
public class PageFragmentTest {

    /**
     * Kept so the tests can compare extracted copies and shared URIs against the original APK
     * files.
     */
    File zebra, apple, notes;
    View page;
    ListView listView;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        zebra = Device.install(context, "com.example.zebra", "Zebra", 100, false);
        apple = Device.install(context, "com.example.apple", "Apple", 5000, false);
        notes = Device.install(context, "org.sample.notes", "Notepad", 2000, false);
        Device.install(context, "android.settings", "Settings", 200, true);
        open();
    }

    /**
     * Returns the controller only for tests that recreate the activity. The fields now point at
     * this activity's page.
     */
    ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = Device.page(controller.get(), PageFragment.INSTALLED_APK_POSITION);
        listView = (ListView) page.findViewById(R.id.installedApkListView);
        return controller;
    }

    /** The shown app names, the app itself left out. */
    List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            ApkInfo apkInfo = (ApkInfo) listView.getAdapter().getItem(i);
            // The app's own package is always listed, so it is dropped to keep the expected lists
            // short.
            if (!apkInfo.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                names.add(apkInfo.getAppName());
        }
        return names;
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    /** Taps the row showing {@code appName}. */
    void tap(String appName) {
        // Runs pending layout and adapter updates so the child rows match the current list.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (((TextView) listView.getChildAt(i).findViewById(R.id.appNameTextView)).getText().equals(appName)) {
                // Turns a child index into an adapter position. With every row on screen, the
                // first visible position is 0.
                int position = listView.getFirstVisiblePosition() + i;
                listView.performItemClick(listView.getChildAt(i), position, position);
                return;
            }
        }
        throw new AssertionError(appName + " not shown");
    }

    @Test
    public void sortMenuResortsAndIsRemembered() {
        assertEquals("SORT BY NAME", text(R.id.sortByTextView));
        page.findViewById(R.id.sortByLayout).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Acts as if the user chose that item in the popup.
        popupMenu.getMenu().performIdentifierAction(R.id.sortBySizeHLMenu, 0);
        // By APK size, Apple (5000 bytes) comes before Notepad (2000) and then Zebra (100).
        assertEquals(Arrays.asList("Apple", "Notepad", "Zebra"), shown());
        assertEquals("SORT BY SIZE: HIGH TO LOW", text(R.id.sortByTextView));

        popupMenu.getMenu().performIdentifierAction(R.id.sortBySizeLHMenu, 0);
        assertEquals(Arrays.asList("Zebra", "Notepad", "Apple"), shown());
        ((EditText) page.findViewById(R.id.searchEditText)).setText("a");
        assertEquals(Arrays.asList("Zebra", "Notepad", "Apple"), shown());

        // A new activity still shows the size order and its label, so the choice is stored and
        // outlives the page.
        open();
        assertEquals(Arrays.asList("Zebra", "Notepad", "Apple"), shown());
        assertEquals("SORT BY SIZE: LOW TO HIGH", text(R.id.sortByTextView));
    }

    @Test
    public void searchFiltersByNameOrPackageIgnoringCase() {
        page.findViewById(R.id.touchToSearchTextView).performClick();
        EditText searchEditText = (EditText) page.findViewById(R.id.searchEditText);
        // Tapping the hint hides it, focuses the search box and shows the soft keyboard.
        assertEquals(View.INVISIBLE, visibility(R.id.touchToSearchTextView));
        assertTrue(searchEditText.hasFocus());

        searchEditText.setText("NOTE");
        assertEquals(Arrays.asList("Notepad"), shown());
        // "Sample" appears only in the package name org.sample.notes, so this checks the package
        // match.
        searchEditText.setText("Sample");
        assertEquals(Arrays.asList("Notepad"), shown());
        searchEditText.setText("");
        // An empty query brings every app back, in name order.
        assertEquals(Arrays.asList("Apple", "Notepad", "Zebra"), shown());

        InputMethodManager imm = (InputMethodManager) page.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Robolectric leaves the activity's focused view to the test
        shadowOf((Activity) page.getContext()).setCurrentFocus(searchEditText);
        listView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, visibility(R.id.touchToSearchTextView));
        // A touch on the list brings back the hint and hides the keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void tappingRowsSelectsAndCancelClears() {
        tap("Apple");
        tap("Zebra");
        assertEquals("Selected (2)", text(R.id.selectedItemCountTextView));
        // While anything is selected, the extract/share bar is shown and the sort bar is hidden.
        assertEquals(View.VISIBLE, visibility(R.id.extractShareLayout));
        assertEquals(View.INVISIBLE, visibility(R.id.sortByLayout));

        tap("Zebra");
        assertEquals("Selected (1)", text(R.id.selectedItemCountTextView));
        assertEquals(View.VISIBLE, visibility(R.id.extractShareLayout));
        ShadowLooper.idleMainLooper();
        // In name order, ApkShare comes before Apple, so child 1 is Apple, which is still
        // selected.
        ImageView mark = (ImageView) listView.getChildAt(1).findViewById(R.id.selectedItem);
        assertEquals(R.drawable.selected, shadowOf(mark.getDrawable()).getCreatedFromResId());

        tap("Apple");
        // Deselecting the last row also hides the bar. The label reads 0 at that point.
        assertEquals("Selected (0)", text(R.id.selectedItemCountTextView));
        assertEquals(View.INVISIBLE, visibility(R.id.extractShareLayout));
        assertEquals(View.VISIBLE, visibility(R.id.sortByLayout));

        tap("Notepad");
        // Cancel clears the selection flag of every item, not only the row that was tapped.
        page.findViewById(R.id.selectedCancelTextView).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.extractShareLayout));
        assertEquals(View.VISIBLE, visibility(R.id.sortByLayout));
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            assertFalse(((ApkInfo) listView.getAdapter().getItem(i)).getIsSelected());
    }

    @Test
    public void shareSendsTheSelectedApkFiles() {
        tap("Apple");
        tap("Zebra");
        page.findViewById(R.id.selectedShareImageView).performClick();

        Intent chooser = shadowOf((Activity) page.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share apps via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The URIs point at the APK files from setUp, Apple's first, then Zebra's.
        assertEquals(Arrays.asList(Uri.fromFile(apple), Uri.fromFile(zebra)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Sharing also ends the selection mode.
        assertEquals(View.INVISIBLE, visibility(R.id.extractShareLayout));
    }

    @Test
    public void extractGoesOnWhenTheScreenRotates() throws Exception {
        // A pipe as the APK file: its copy waits until the test writes to it.
        File pipe = new File(zebra.getParent(), "pipe.apk");
        // mkfifo fails if the file already exists, so any earlier pipe is removed first.
        pipe.delete();
        // Needs a Unix-like system with mkfifo on the PATH.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Device.install(RuntimeEnvironment.getApplication(), "com.example.slow", "Slow", pipe, false);
        ActivityController<MainActivity> controller = open();
        tap("Slow");
        page.findViewById(R.id.selectedExtractImageView).performClick();
        // The copy has now started and is blocked reading the empty pipe.
        ShadowLooper.idleMainLooper();

        // The activity is rebuilt while the copy is still waiting. The three bytes written next
        // let the copy finish, and the result must still be written under the app's name.
        controller.recreate();
        Files.write(pipe.toPath(), new byte[] {1, 2, 3});
        Device.waitFor(() -> visibility(R.id.extractShareLayout) == View.INVISIBLE);
        assertArrayEquals(new byte[] {1, 2, 3},
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Extracted Apps/Slow.apk").toPath()));
    }

    void extract() throws Exception {
        page.findViewById(R.id.selectedExtractImageView).performClick();
        // Extraction runs off the main thread. The bar hides once it finishes and its result is
        // posted back.
        Device.waitFor(() -> visibility(R.id.extractShareLayout) == View.INVISIBLE);
    }

    @Test
    public void extractCopiesTheSelectedApksUnderTheirNames() throws Exception {
        tap("Apple");
        tap("Notepad");
        extract();

        File directory = new File(Environment.getExternalStorageDirectory(), "Extracted Apps");
        // Each copy is byte-for-byte identical to its APK and is named after the app's label plus
        // ".apk".
        assertArrayEquals(Files.readAllBytes(apple.toPath()), Files.readAllBytes(new File(directory, "Apple.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(directory, "Notepad.apk").toPath()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Extracting", shadowOf(dialog).getTitle().toString());
        // The "Extracting" progress dialog is dismissed when the work ends. The toast then gives
        // the destination folder.
        assertFalse(dialog.isShowing());
        assertEquals("Extracted in " + Environment.getExternalStorageDirectory() + "/Extracted Apps/",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractOfAMissingApkShowsTheErrorAndTheNextExtractWorks() throws Exception {
        // This file is never created, so copying it fails.
        File missing = new File(zebra.getParent(), "missing.apk");
        Device.install(RuntimeEnvironment.getApplication(), "com.example.gone", "Gone", missing, false);
        open();
        tap("Gone");
        extract();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        tap("Zebra");
        extract();
        // The failure leaves no dialog open, and a later extract still runs and writes its file.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Extracted Apps/Zebra.apk").exists());
    }
}
