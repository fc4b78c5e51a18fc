/*
 * Lists installed packages, either user apps or system apps depending on the page number, and lets
 * the user search, sort, multi-select, share the selected APK files through a chooser, or copy
 * them to external storage. onCreateView passes the page's APK type to getItemView, which builds
 * two lists of the same ApkInfo objects from PackageManager: apkInfoListAll holds every match, and
 * apkInfoList holds what is shown and is replaced by search results. Extraction runs on a worker
 * thread that reports to the UI through handler messages. The fields it shares with that thread
 * are the selection counts, alertDialog and isErrorOccurred. The dialog-creating message must be
 * handled before any progress or close message, because those look up views in alertDialog.
 */
package com.ralderex.apkshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralderex.apkshare.widgets.LineProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageFragment extends Fragment {

    /**
     * Preference key under which one of the three sort codes below is stored; both pages read the
     * same default preferences, so a choice made on one page applies when the other builds its
     * view.
     */
    static final String EXTRA_SORT_TYPE = "extra.sort.type";
    static final int SORT_TYPE_BY_NAME = 180;
    static final int SORT_TYPE_BY_SIZE_L_H = 181;
    static final int SORT_TYPE_BY_SIZE_H_L = 182;
    /**
     * Values for Message.what; handler switches on them to open, advance, or close the extraction
     * dialog.
     */
    static final int HANDLER_CREATE_DIALOG_PROGRESS = 300;
    static final int HANDLER_UPDATE_PROGRESS = 301;
    static final int HANDLER_CLOSE_DIALOG = 302;
    static final int HANDLER_CLOSE_WITH_ERROR_DIALOG = 303;
    /**
     * Pager positions; onCreateView maps position 0 to INSTALLED_APKS and 1 to SYSTEM_APKS.
     */
    static final int INSTALLED_APK_POSITION = 0;
    static final int SYSTEM_APK_POSITION = 1;
    static final int INSTALLED_APKS = 200;
    static final int SYSTEM_APKS = 201;
    /**
     * Appended directly to the external storage directory, so both slashes are needed: copyFile
     * concatenates folder and file name with no separator.
     */
    static final String EXTRACTED_DIRECTORY = "/Extracted Apps/";
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Read from the arguments in onCreate; decides which APK type this page shows.
     */
    int pageNumber;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Items currently shown and acted on by clicks, share and extract; afterTextChanged swaps in
     * the search result list, but the ApkInfo objects are the same ones held in apkInfoListAll.
     */
    List<ApkInfo> apkInfoList = new ArrayList<ApkInfo>();

    /**
     * Stores the page in the argument bundle so onCreate can read it back, including when the
     * system recreates the fragment.
     */
    static PageFragment newInstance(int page) {
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Per-type selection counters; a page only ever touches the one matching its apkType, and
     * handler uses it as the progress maximum and the total in "n/total".
     */
    int installedApksSelectedCount = 0;
    int systemApksSelectedCount = 0;
    AlertDialog alertDialog;
    /**
     * Set by copyFile on the extraction thread when a copy fails; that thread then skips the
     * remaining copies and clears it when done.
     */
    boolean isErrorOccurred = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is only filled when the fragment was made through newInstance.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // A page number other than 0 or 1 leaves view null, so that page shows no content.
        switch (pageNumber) {
            case INSTALLED_APK_POSITION:
                view = getItemView(inflater, INSTALLED_APKS);
                break;
            case SYSTEM_APK_POSITION:
                view = getItemView(inflater, SYSTEM_APKS);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Inflates the page layout, loads packages of the given type, applies the stored sort, and
     * wires the search box, sort menu, selection bar, share and extract actions; apkType is
     * captured by every listener and the worker thread.
     */
    View getItemView(LayoutInflater inflater, final int apkType) {
        View view = inflater.inflate(R.layout.installed_apk_layout, null, false);

        TextView sortByTextView = (TextView) view.findViewById(R.id.sortByTextView);
        final EditText searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        final TextView touchToSearchTextView = (TextView) view.findViewById(R.id.touchToSearchTextView);
        final LinearLayout sortByLayout = (LinearLayout) view.findViewById(R.id.sortByLayout);
        ListView installedApkListView = (ListView) view.findViewById(R.id.installedApkListView);
        final RelativeLayout extractShareLayout = (RelativeLayout) view.findViewById(R.id.extractShareLayout);
        final TextView cancelSelectedItemsTextView = (TextView) view.findViewById(R.id.selectedCancelTextView);
        final TextView selectedItemCountsTextView = (TextView) view.findViewById(R.id.selectedItemCountTextView);
        ImageView extractImageView = (ImageView) view.findViewById(R.id.selectedExtractImageView);
        ImageView shareImageView = (ImageView) view.findViewById(R.id.selectedShareImageView);

        // Hide a keyboard and show a touchToSearchTextView when an info list is scrolling
        View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Scrolling re-shows the search hint so the user can tap it to search again.
                touchToSearchTextView.setVisibility(View.VISIBLE);
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Returning false lets the ListView still receive the touch and scroll normally.
                return false;
            }
        };
        installedApkListView.setOnTouchListener(listViewOnTouchListener);

        /* Get all an installed android package
            and comparing */
        List<ApkInfo> apkInfoListAll = new ArrayList<>();
        final PackageManager pm = getContext().getPackageManager();
        // Flags 0 is enough here because only the name, version, package name and source path are
        // read.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            // && binds tighter than ||, so this keeps non-system packages on the installed page
            // and system packages on the system page.
            if (apkType == INSTALLED_APKS && !isSystemPackage(packageInfo)
                    || apkType == SYSTEM_APKS && isSystemPackage(packageInfo)) {
                ApkInfo apkInfo = new ApkInfo();
                apkInfo.setAppName((String) pm.getApplicationLabel(packageInfo.applicationInfo));
                // Size comes from the APK file on disk; File.length gives 0 if the path cannot be
                // read.
                apkInfo.setFileSize(new File(packageInfo.applicationInfo.publicSourceDir).length());
                apkInfo.setVersionName(packageInfo.versionName);
                apkInfo.setPackageName(packageInfo.packageName);
                // The same object goes into both lists, so toggling selection through apkInfoList
                // also shows in apkInfoListAll and survives a search.
                apkInfoList.add(apkInfo);
                apkInfoListAll.add(apkInfo);
            }
        }

        // Get a type of sort type, set stored an item, and assign the sort items into ListView
        final InstalledApkAdapter apkAdapter = new InstalledApkAdapter(getContext(), apkInfoList);
        // With nothing stored, the name sort is used; an unknown stored value leaves both lists in
        // PackageManager order and the label as laid out.
        switch (preferences.getInt(EXTRA_SORT_TYPE, SORT_TYPE_BY_NAME)) {
            case SORT_TYPE_BY_NAME:
                sortBy(apkInfoListAll, SORT_TYPE_BY_NAME);
                sortBy(apkInfoList, SORT_TYPE_BY_NAME);
                sortByTextView.setText(getResources().getString(R.string.sort_by_name).toUpperCase());
                break;
            case SORT_TYPE_BY_SIZE_L_H:
                sortBy(apkInfoListAll, SORT_TYPE_BY_SIZE_L_H);
                sortBy(apkInfoList, SORT_TYPE_BY_SIZE_L_H);
                sortByTextView.setText(getResources().getString(R.string.sort_by_size_low_high).toUpperCase());
                break;
            case SORT_TYPE_BY_SIZE_H_L:
                sortBy(apkInfoListAll, SORT_TYPE_BY_SIZE_H_L);
                sortBy(apkInfoList, SORT_TYPE_BY_SIZE_H_L);
                sortByTextView.setText(getResources().getString(R.string.sort_by_size_high_low).toUpperCase());
                break;
            default:
                break;
        }
        // The adapter holds apkInfoList, so sorting that list in place before this call sets the
        // initial order.
        installedApkListView.setAdapter(apkAdapter);

        //Show PopupMenu for sorting
        final PopupMenu popupMenu = new PopupMenu(getContext(), sortByLayout);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The label shows the menu item's title in upper case, matching how the stored
                // sort is labelled on creation.
                sortByTextView.setText(item.getTitle().toString().toUpperCase());
                int beforeSortType = preferences.getInt(EXTRA_SORT_TYPE, SORT_TYPE_BY_NAME);
                switch (item.getItemId()) {
                    case R.id.sortByNameMenu:
                        editor.putInt(EXTRA_SORT_TYPE, SORT_TYPE_BY_NAME);
                        // commit writes synchronously, so the new sort is stored before the lists
                        // are re-sorted and redrawn.
                        editor.commit();
                        // Both lists are re-sorted, so later search results come out in this order.
                        sortBy(apkInfoListAll, SORT_TYPE_BY_NAME);
                        sortBy(apkInfoList, SORT_TYPE_BY_NAME);
                        apkAdapter.refreshApkInfoList(apkInfoList);
                        apkAdapter.notifyDataSetChanged();
                        break;
                    case R.id.sortBySizeLHMenu:
                        editor.putInt(EXTRA_SORT_TYPE, SORT_TYPE_BY_SIZE_L_H);
                        editor.commit();
                        sortBy(apkInfoListAll, SORT_TYPE_BY_SIZE_L_H);
                        sortBy(apkInfoList, SORT_TYPE_BY_SIZE_L_H);
                        apkAdapter.refreshApkInfoList(apkInfoList);
                        apkAdapter.notifyDataSetChanged();
                        break;
                    case R.id.sortBySizeHLMenu:
                        editor.putInt(EXTRA_SORT_TYPE, SORT_TYPE_BY_SIZE_H_L);
                        editor.commit();
                        sortBy(apkInfoListAll, SORT_TYPE_BY_SIZE_H_L);
                        sortBy(apkInfoList, SORT_TYPE_BY_SIZE_H_L);
                        apkAdapter.refreshApkInfoList(apkInfoList);
                        apkAdapter.notifyDataSetChanged();
                        break;

                }
                // Returning false reports the menu click as not consumed; the sort has already
                // been applied above.
                return false;
            }
        });

        // searching, be called when a sortByLayout or touchToSearchTextView has been clicked, cancel and extract button
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sortByLayout:
                        touchToSearchTextView.setVisibility(View.VISIBLE);
                        // The sort menu is anchored to sortByLayout, set when the PopupMenu was
                        // built.
                        popupMenu.show();
                        break;
                    case R.id.touchToSearchTextView:
                        touchToSearchTextView.setVisibility(View.INVISIBLE);
                        // Clearing the text fires afterTextChanged with "", which every name
                        // contains, so the full list (in current sort order) is shown again before
                        // the user types.
                        searchEditText.setText("");
                        searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED opens the keyboard even though the focus change came from
                        // code rather than a tap.
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                        break;
                    case R.id.selectedCancelTextView:
                        // Cancel drops the selection: counters go to 0, the selection bar is
                        // swapped back for the sort bar, and each shown item's flag is cleared.
                        installedApksSelectedCount = 0;
                        systemApksSelectedCount = 0;
                        extractShareLayout.setVisibility(View.INVISIBLE);
                        sortByLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < apkInfoList.size(); i++) {
                            ApkInfo newApkInfo = apkInfoList.get(i);
                            newApkInfo.setSelected(false);
                            apkInfoList.set(i, newApkInfo);
                            apkAdapter.refreshApkInfoList(apkInfoList);
                            apkAdapter.notifyDataSetChanged();
                        }
                        break;
                    case R.id.selectedShareImageView:

                        ArrayList<Uri> apkUris = new ArrayList<Uri>();

                        // Only selected items in the currently shown list are shared; a package
                        // that can no longer be found is skipped, so the chooser may receive fewer
                        // files than were selected.
                        for(int i=0; i<apkInfoList.size(); i++) {
                            if(apkInfoList.get(i).getIsSelected()) {
                                String packageName = apkInfoList.get(i).getPackageName();
                                try {
                                    // sourceDir is the path of the installed APK file, which is
                                    // sent as a file Uri.
                                    String fileName = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.sourceDir;
                                    Uri apkUri = Uri.fromFile(new File(fileName));
                                    apkUris.add(apkUri);

                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace(); }
                            }
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, apkUris);
                        // The APK MIME type lets the chooser offer apps that accept package
                        // archives.
                        shareIntent.setType("application/vnd.android.package-archive");
                        startActivity(Intent.createChooser(shareIntent, getResources().
                                getString(R.string.share_app_title)));

                        // The selection is reset right after the chooser starts, the same way the
                        // cancel button resets it.
                        installedApksSelectedCount = 0;
                        systemApksSelectedCount = 0;
                        extractShareLayout.setVisibility(View.INVISIBLE);
                        sortByLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < apkInfoList.size(); i++) {
                            ApkInfo newApkInfo = apkInfoList.get(i);
                            newApkInfo.setSelected(false);
                            apkInfoList.set(i, newApkInfo);
                            apkAdapter.refreshApkInfoList(apkInfoList);
                            apkAdapter.notifyDataSetChanged();
                        }

                        break;
                    case R.id.selectedExtractImageView:

                        // This message is queued before the worker starts, so handler builds the
                        // dialog before any HANDLER_UPDATE_PROGRESS message from the worker is
                        // processed.
                        Message message = new Message();
                        message.what = HANDLER_CREATE_DIALOG_PROGRESS;
                        message.arg1 = apkType;
                        handler.sendMessage(message);


                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Counts items handled before the current one, so with 3 selected
                                // the dialog shows 0/3, 1/3, 2/3 and then closes, never 3/3.
                                int extractedCount = 0;
                                for (int i = 0; i < apkInfoList.size(); i++) {
                                    if (apkInfoList.get(i).getIsSelected()) {

                                        Message message = new Message();
                                        message.what = HANDLER_UPDATE_PROGRESS;
                                        message.arg1 = extractedCount;
                                        message.arg2 = apkType;
                                        handler.sendMessage(message);

                                        // The worker reads apkInfoList while the UI thread may
                                        // replace it through a search.
                                        String packageName = apkInfoList.get(i).getPackageName();
                                        try {
                                            String sourceFileName = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.sourceDir;
                                            File sourceFile = new File(sourceFileName);
                                            // copyFile takes folder and name separately and needs
                                            // the trailing slash on the folder.
                                            String inputPath = sourceFile.getParent() + "/";
                                            String inputFileName = sourceFile.getName();
                                            // Output goes to the external storage root plus
                                            // EXTRACTED_DIRECTORY, e.g. the storage path followed
                                            // by "/Extracted Apps/".
                                            String outputPath = Environment.getExternalStorageDirectory() + EXTRACTED_DIRECTORY;

                                            // After the first failed copy the remaining copies are
                                            // skipped, but the loop still sends progress updates
                                            // and counts on.
                                            if(!isErrorOccurred)
                                            copyFile(inputPath, inputFileName, outputPath, apkInfoList.get(i).getAppName() + ".apk");
                                            Log.i("tags", sourceFileName);
                                            extractedCount++;

                                        } catch (PackageManager.NameNotFoundException e) {
                                        }
                                    }
                                }

                                // On failure copyFile has already sent
                                // HANDLER_CLOSE_WITH_ERROR_DIALOG, so the success close is only
                                // sent when no error happened.
                                if(!isErrorOccurred)
                                    handler.sendEmptyMessage(HANDLER_CLOSE_DIALOG);

                                // Cleared after the whole batch so the next extraction starts
                                // without the skip.
                                isErrorOccurred = false;

                                // View changes are posted to the UI thread through the handler
                                // because this runs on the worker thread, and a rotation may have
                                // taken the fragment's activity away by now.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same reset as the cancel button: counters to 0, sort bar
                                        // back, all shown items unselected.
                                        installedApksSelectedCount = 0;
                                        systemApksSelectedCount = 0;
                                        extractShareLayout.setVisibility(View.INVISIBLE);
                                        sortByLayout.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < apkInfoList.size(); i++) {
                                            ApkInfo newApkInfo = apkInfoList.get(i);
                                            newApkInfo.setSelected(false);
                                            apkInfoList.set(i, newApkInfo);
                                            apkAdapter.refreshApkInfoList(apkInfoList);
                                            apkAdapter.notifyDataSetChanged();
                                        }

                                    }
                                });

                            }
                    }).start();
                    break;
                }
            }
        };
        sortByLayout.setOnClickListener(onClickListener);
        touchToSearchTextView.setOnClickListener(onClickListener);
        cancelSelectedItemsTextView.setOnClickListener(onClickListener);
        extractImageView.setOnClickListener(onClickListener);
        shareImageView.setOnClickListener(onClickListener);

        // Be involved in the item selection of a ListView, handling selecting and unselecting
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewAdapter, int position, long id) {
                // position indexes apkInfoList, which the adapter shows, so the tapped row and the
                // toggled item match.
                ApkInfo newApkInfo = apkInfoList.get(position);
                newApkInfo.setSelected(!apkInfoList.get(position).getIsSelected());
                apkInfoList.set(position, newApkInfo);
                apkAdapter.changeItem(newApkInfo, position);

                // Reads the state after the toggle: a newly selected item increments the counter
                // and shows the selection bar with the count.
                if (((ApkInfo) apkAdapter.getItem(position)).getIsSelected()) {
                    ((ImageView) viewAdapter.findViewById(R.id.selectedItem)).setImageResource(R.drawable.not_selected_img);
                    if (apkType == INSTALLED_APKS) {
                        installedApksSelectedCount++;
                        extractShareLayout.setVisibility(View.VISIBLE);
                        sortByLayout.setVisibility(View.INVISIBLE);
                        selectedItemCountsTextView.setText(getResources().getString(R.string.selected) + " (" + installedApksSelectedCount + ")");
                    } else if (apkType == SYSTEM_APKS) {
                        systemApksSelectedCount++;
                        extractShareLayout.setVisibility(View.VISIBLE);
                        sortByLayout.setVisibility(View.INVISIBLE);
                        selectedItemCountsTextView.setText(getResources().getString(R.string.selected) + " (" + systemApksSelectedCount + ")");
                    }
                } else {
                    ((ImageView) viewAdapter.findViewById(R.id.selectedItem)).setImageResource(R.drawable.selected);
                    if (apkType == INSTALLED_APKS) {
                        installedApksSelectedCount--;
                        // Deselecting the last item hides the selection bar and brings back the
                        // sort bar.
                        if (installedApksSelectedCount == 0) {
                            extractShareLayout.setVisibility(View.INVISIBLE);
                            sortByLayout.setVisibility(View.VISIBLE);
                        }
                        selectedItemCountsTextView.setText(getResources().getString(R.string.selected) + " (" + installedApksSelectedCount + ")");
                    } else if (apkType == SYSTEM_APKS) {
                        systemApksSelectedCount--;
                        if (systemApksSelectedCount == 0) {
                            extractShareLayout.setVisibility(View.INVISIBLE);
                            sortByLayout.setVisibility(View.VISIBLE);
                        }
                        selectedItemCountsTextView.setText(getResources().getString(R.string.selected) + " (" + systemApksSelectedCount + ")");
                    }
                }
                apkAdapter.notifyDataSetChanged();
            }
        };
        installedApkListView.setOnItemClickListener(onItemClickListener);

        // This method receive information from an EditText and manage searching
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matches the typed text, ignoring case, against either the app label or the
                // package name, e.g. "cam" matches a label "Camera" or a package containing "cam".
                List<ApkInfo> searchedApkInfoList = new ArrayList<ApkInfo>();
                // Always filters the full list, so deleting characters can widen the result, and
                // results keep the current sort order.
                for (ApkInfo apkInfo : apkInfoListAll) {
                    if (apkInfo.getAppName().toLowerCase().contains(s.toString().toLowerCase())
                            || apkInfo.getPackageName().toLowerCase().contains(s.toString().toLowerCase())) {
                        searchedApkInfoList.add(apkInfo);
                    }
                }
                apkAdapter.refreshApkInfoList(searchedApkInfoList);
                // Rebinding apkInfoList makes item clicks, share, extract and later sorting work
                // on the filtered items only.
                apkInfoList = searchedApkInfoList;
                apkAdapter.notifyDataSetChanged();

            }
        });
        return view;
    }

    /* This method be called by a popup menu and configuring sorting */
    public void sortBy(List<ApkInfo> apkInfoList, final int sortType) {
        Collections.sort(apkInfoList, new Comparator<ApkInfo>() {
            @Override
            public int compare(ApkInfo lhs, ApkInfo rhs) {
                if (sortType == SORT_TYPE_BY_NAME) {
                    // Name order is ascending by String.compareTo, which is case-sensitive: "Zoom"
                    // sorts before "alarm" because upper-case letters come first.
                    return rhs.getAppName().compareTo(lhs.getAppName()) > 0 ? -1 :
                            rhs.getAppName().compareTo(lhs.getAppName()) < 0 ? 1 : 0;
                } else if (sortType == SORT_TYPE_BY_SIZE_H_L) {
                    // Largest first, e.g. sizes 5, 2 and 9 become 9, 5, 2.
                    return lhs.getAppSizeLong() > rhs.getAppSizeLong() ? -1 :
                            lhs.getAppSizeLong() < rhs.getAppSizeLong() ? 1 : 0;
                } else if (sortType == SORT_TYPE_BY_SIZE_L_H) {
                    // Smallest first, e.g. sizes 5, 2 and 9 become 2, 5, 9.
                    return lhs.getAppSizeLong() < rhs.getAppSizeLong() ? -1 :
                            lhs.getAppSizeLong() > rhs.getAppSizeLong() ? 1 : 0;
                }
                // Any other sort code treats all items as equal; Collections.sort is stable, so
                // the order stays as it was.
                return 0;
            }
        });
    }

    // Check if app is system package
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // FLAG_SYSTEM is a bit in ApplicationInfo.flags; a non-zero mask means the package is a
        // system app.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the fragment; the worker thread sends it progress and close messages, which then
     * run on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A page that a rotation has detached has no context left to show the dialog on.
            if (!isAdded())
                return false;
            switch (msg.what) {
                case HANDLER_CREATE_DIALOG_PROGRESS:

                    Log.i("tags", "handler sfsdf");

                    LayoutInflater layoutInflater = (LayoutInflater) getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.extracting_layout, null, false);
                    LineProgressBar extractingProgressBar = (LineProgressBar) view.findViewById(R.id.extractingLayoutProgressBar);
                    int apkType = msg.arg1;
                    // The bar's maximum is the selection count for the page's type, taken from
                    // arg1 of the message.
                    extractingProgressBar.setMax(apkType == INSTALLED_APKS ? installedApksSelectedCount : systemApksSelectedCount);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setView(view);
                    alertDialogBuilder.setTitle(getString(R.string.extracting));
                    alertDialog = alertDialogBuilder.create();
                    // Non-cancelable so the dialog stays up until handler closes it after the copy
                    // loop.
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                    break;
                case HANDLER_UPDATE_PROGRESS:
                    int extractedCount = msg.arg1;
                    int selectedApkType = msg.arg2;

                    // Looks up views inside alertDialog, so HANDLER_CREATE_DIALOG_PROGRESS must
                    // have run first.
                    TextView progressTextView = (TextView) alertDialog.findViewById(R.id.extractingLayoutProgressTextView);
                    // Shows "extracted n/total", where total is the current selection count for
                    // the type in arg2, e.g. "2/5".
                    progressTextView.setText(getResources().getString(R.string.extracted) + " " + extractedCount + "/" + (selectedApkType == INSTALLED_APKS ? installedApksSelectedCount : systemApksSelectedCount));
                    LineProgressBar progressBar = (LineProgressBar) alertDialog.findViewById(R.id.extractingLayoutProgressBar);
                    progressBar.setProgress(extractedCount);
                    return true;
                case HANDLER_CLOSE_DIALOG:
                    // Closes the progress dialog and shows where the files were written.
                    alertDialog.cancel();
                    Toast.makeText(getContext(), getResources().getString(R.string.extracted_in) + " " + Environment.getExternalStorageDirectory() + EXTRACTED_DIRECTORY, Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_CLOSE_WITH_ERROR_DIALOG:
                    // Sent by copyFile on any exception; the worker then skips the remaining
                    // copies.
                    alertDialog.cancel();
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });


    /**
     * inputPath and outputPath must end with "/" because names are appended without a separator.
     * The file is copied under its original name and then renamed to appLabel, e.g. base.apk
     * becomes "MyApp.apk" in the output folder. Any exception posts the error message.
     */
    public void copyFile(String inputPath, String inputFile, String outputPath, String appLabel) {
        // Start as null so the finally block can tell which streams are still open.
        InputStream in = null;
        OutputStream out = null;
        try {

            File file = new File(outputPath);
            // mkdirs also creates missing parent folders; if it fails, opening the output stream
            // below throws and the error path runs.
            if (!file.exists())
                file.mkdirs();

            in = new FileInputStream(inputPath + inputFile);
            // The copy is first written under the source file's own name, then renamed below.
            out = new FileOutputStream(outputPath + inputFile);

            // Copies in 1 KiB chunks; read returns -1 at end of file, and only the bytes actually
            // read are written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // give the copy the app's label as its name
            File oldfile = new File(outputPath + inputFile);
            File newfile = new File(outputPath + appLabel);
            // The boolean result of renameTo is not checked, so a failed rename leaves the copy
            // under its source name with no error shown.
            oldfile.renameTo(newfile);
        }
        catch (FileNotFoundException e) {
            // The flag is set before the message so the worker sees it when it checks after this
            // call returns.
            isErrorOccurred = true;
            handler.sendEmptyMessage(HANDLER_CLOSE_WITH_ERROR_DIALOG);
        }
        catch (Exception e) {
            isErrorOccurred = true;
            handler.sendEmptyMessage(HANDLER_CLOSE_WITH_ERROR_DIALOG);
        }
        finally {
            // Both are null after a full copy; this closes what an exception left open.
            try {
                // An IOException while closing is swallowed here, since an exception in the copy
                // has already been reported.
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }

    }
}
