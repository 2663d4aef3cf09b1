/*
 * Developer dialog page listing ResolveInfo entries from DeviceInfoService: the view is inflated
 * with the dialog's themed inflater, the list is rebuilt on every resume and on swipe-to-refresh,
 * and tapping a row launches the package named in that row. The source list depends on
 * BuildConfig.DEBUG_MODE, and entries are sorted by display name before being handed to a new
 * adapter. checkForRestart always answers false for this page.
 */
package de.valdario.viewneo.player.fragments.develop;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.adapter.DeveloperDialogAppsAdapter;
import de.valdario.viewneo.player.services.DeviceInfoService;

import java.util.Collections;
import java.util.List;

public class DeveloperDialogAppsFragment extends DeveloperDialogBaseFragment {

    private static final String TAG = DeveloperDialogAppsFragment.class.getSimpleName();

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutInflater(inflater) is the base class's helper that clones the inflater into
        // DeveloperDialogStyle, so this layout takes that theme.
        View view = getLayoutInflater(inflater).inflate(R.layout.fragment_developer_menu_apps, container, false);
        // Lookup the swipe container view
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.developer_menu_apps_swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAppList();
                // The refresh indicator is switched off right after updateAppList returns, because
                // the list is rebuilt on the calling thread.
                swipeContainer.setRefreshing(false);
            }
        });
        mListView = (ListView) view.findViewById(R.id.developer_menu_apps_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The package name is read back from the row's TextView rather than from the
                // adapter data; rows lacking that view are ignored.
                TextView textView = (TextView) view.findViewById(R.id.view_develop_apps_item_app_package_name_text);
                if (textView != null) {
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(textView.getText().toString());
                    getActivity().startActivity(intent);
                }

            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rebuilds the list each time the page comes back to the foreground, not
        // only on the first show.
        updateAppList();
    }

    @Override
    public boolean checkForRestart() {
        return false;
    }

    private void updateAppList() {

        List resolveInfoList;

        // Debug builds list everything from getAllApps; other builds use getAllAppsWithoutViewneo
        // instead.
        if (BuildConfig.DEBUG_MODE) {
            resolveInfoList = DeviceInfoService.getAllApps(getContext());
        } else {
            resolveInfoList = DeviceInfoService.getAllAppsWithoutViewneo(getContext());
        }
        // A null result leaves the current adapter, and so the previous list, in place.
        if (resolveInfoList != null) {
            // Sorts in place by the label the PackageManager resolves for each entry.
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(getActivity().getPackageManager()));
            mListView.setAdapter(new DeveloperDialogAppsAdapter(getActivity(), resolveInfoList));
        }
    }
}
