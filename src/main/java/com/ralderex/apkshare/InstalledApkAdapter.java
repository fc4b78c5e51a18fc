/*
 * Feeds ApkInfo rows to a list view: getView inflates apk_item only when no recycled row is
 * offered, caches its child views in a ViewHolder kept as the row's tag, then binds the entry at
 * that position. The adapter keeps the caller's list by reference, so refreshApkInfoList and
 * changeItem change what getCount and getItem return, but neither notifies observers.
 */
package com.ralderex.apkshare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class InstalledApkAdapter extends BaseAdapter {

    Context context;
    List<ApkInfo> apkInfos;

    InstalledApkAdapter(Context context, List<ApkInfo> apkInfos){
        this.context = context;
        this.apkInfos = apkInfos;
    }

    public void refreshApkInfoList(List<ApkInfo> apkInfoList){
        this.apkInfos = apkInfoList;
    }

    /**
     * Replaces the entry in place; position must lie in 0..size-1.
     */
    public void changeItem(ApkInfo apkInfo, int position){
        this.apkInfos.set(position,apkInfo);
    }

    @Override
    public int getCount() {
        return this.apkInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return this.apkInfos.get(i);
    }

    /**
     * Ids are plain positions, so they shift when the list changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means no layout params come from the list.
            view = inflater.inflate(R.layout.apk_item, null, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.appIcon = (ImageView) view.findViewById(R.id.appIcon);
            viewHolder.appNameTextView = (TextView) view.findViewById(R.id.appNameTextView);
            viewHolder.packageNameTextView = (TextView) view.findViewById(R.id.packageNameTextView);
            viewHolder.appSizeTextView = (TextView) view.findViewById(R.id.appSizeTextView);
            viewHolder.selectedImageView = (ImageView) view.findViewById(R.id.selectedItem);

            view.setTag(viewHolder);
        }

        // Every inflated row got a holder at setTag, so this works for new and recycled rows
        // alike.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ApkInfo apkInfo = (ApkInfo) this.getItem(i);

        viewHolder.packageNameTextView.setText(apkInfo.getPackageName());
        viewHolder.appNameTextView.setText(apkInfo.getAppName());
        // Set on each bind, since a recycled row still shows the previous entry's image.
        viewHolder.selectedImageView.setImageResource(apkInfo.getIsSelected() ? R.drawable.selected : R.drawable.not_selected_img);

        // If the package is not found, icon stays null and setImageDrawable clears the recycled
        // row's old icon.
        Drawable icon = null;
        try {
            icon = this.context.getPackageManager().getApplicationIcon(apkInfo.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        viewHolder.appIcon.setImageDrawable(icon);
        viewHolder.appSizeTextView.setText(apkInfo.getAppSize());

        return view;
    }

    /**
     * Caches child views so findViewById runs once per inflated row.
     */
    private static class ViewHolder{
        ImageView appIcon;
        TextView appNameTextView;
        TextView packageNameTextView;
        TextView appSizeTextView;
        ImageView selectedImageView;
    }
}
