/*
 * Reloads the routes shown in a route dialog and keeps the user's selection where it can. List
 * position 0 is not a route, so route i sits at list position i + 1, and the selection is
 * remembered by route text across the reload.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public final class RouteListRefresher
        implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String channelKey;
    public final ListView listView;
    public final MainActivity.RouteGroup[] routeGroups;
    public final MainActivity.ChannelItem routeLoader;
    public final ArrayAdapter routeAdapter;
    public final TextView statusText;

    public RouteListRefresher(MainActivity activity, AlertDialog dialog, String channelKey, ListView listView, MainActivity.RouteGroup[] routeGroups, MainActivity.ChannelItem routeLoader, ListRowAdapter routeAdapter, TextView statusText) {
        this.activity = activity;
        this.dialog = dialog;
        this.channelKey = channelKey;
        this.listView = listView;
        this.routeGroups = routeGroups;
        this.routeLoader = routeLoader;
        this.routeAdapter = routeAdapter;
        this.statusText = statusText;
    }

    public void run() {
        // Does nothing unless this dialog is still the activity's route dialog, is showing, and
        // its channel is still current.
        if (this.activity.routeDialog == this.dialog && this.dialog.isShowing() && this.activity.isChannelCurrent(this.channelKey)) {
            int selected = this.listView.getSelectedItemPosition();
            // Records the selected route by its text rather than its index, since the reload may
            // move or drop routes. For example, position 3 records routes[2].
            String currentText = MainActivity.hasRoutes(routeGroups[0]) && selected > 0 && selected <= routeGroups[0].routes.size() ? routeGroups[0].routes.get(selected - 1) : "";
            // routeGroups is a one-element holder, so the new group is seen by everything sharing
            // that array.
            routeGroups[0] = this.activity.loadRouteGroup(this.routeLoader);
            // Notification is off during clear and addAll, so the list changes once, at
            // notifyDataSetChanged.
            this.routeAdapter.setNotifyOnChange(false);
            this.routeAdapter.clear();
            this.routeAdapter.addAll(MainActivity.routeLabels(routeGroups[0], true));
            this.routeAdapter.notifyDataSetChanged();
            int newIndex = MainActivity.hasRoutes(routeGroups[0]) ?  routeGroups[0].routes.indexOf(currentText) : -1;
            // Position 0 stays selected if any routes remain. A route that vanished leaves the
            // list's selection untouched.
            if (selected == 0 && MainActivity.hasRoutes(routeGroups[0])) this.listView.setSelection(0);
            else if (newIndex >= 0) this.listView.setSelection(1 + newIndex);
            this.statusText.setText(MainActivity.hasRoutes(this.routeGroups[0]) ? "已获取" + this.routeGroups[0].routes.size() + "条线路，请选择" : "当前配置中已没有该频道的线路");
        }
    }
}
