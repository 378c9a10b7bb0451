package com.garrorel.animeradio.ui.fragments;

import android.os.Bundle;
import android.widget.ExpandableListView;

import butterknife.BindView;

import com.garrorel.animeradio.adapters.ChannelClickListener;
import com.garrorel.animeradio.adapters.StationsListAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.dialogs.EditStationDialog;
import com.garrorel.base.ui.fragments.BaseFragment;

import java.util.HashMap;

/**
 * The station list, grouped under expandable headers. A tap plays a station, the star sets a
 * favorite, a long press on a custom station edits it. RadioActivity reports the connecting and
 * playing station; the last report is kept while the view is gone, and applied when it is back.
 */
public class StationsListFragment extends BaseFragment {

    /**
     * The tag RadioActivity.showFragment gives it.
     */
    public static final String TAG = StationsListFragment.class.getSimpleName();

    private static final String STATE_EXPANDED_GROUPS = "outstate:expandedGroups";

    @BindView(R.id.listView)
    ExpandableListView lvChannels;

    private StationsListAdapter adapter;

    private int connectingChannelId = -1;
    private boolean isPlaying = false;
    private int playingChannelId = -1;

    /**
     * Expanded or collapsed, by group name: the group list changes (favorites and custom stations
     * come and go), and positions move with it. A group not in here opens as its defaultExpanded
     * says.
     */
    private HashMap<String, Boolean> expandedGroups = new HashMap<>();

    public static StationsListFragment getInstance() {
        return new StationsListFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_stations_list;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        showToolbar();
        showControls();
        setTitle(R.string.app_name);

        adapter = new StationsListAdapter(getContext(), true, channelClickListener);
        lvChannels.setAdapter(adapter);
        lvChannels.setOnGroupExpandListener(groupPosition -> expandedGroups.put(getGroupName(groupPosition), true));
        lvChannels.setOnGroupCollapseListener(groupPosition -> expandedGroups.put(getGroupName(groupPosition), false));

        adapter.setPlaying(isPlaying, playingChannelId);
        if (connectingChannelId != -1)
            adapter.setConnecting(connectingChannelId);

        updateGroupsExpansion();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restoreState(Bundle savedInstanceState) {
        HashMap<String, Boolean> groups = (HashMap<String, Boolean>) savedInstanceState.getSerializable(STATE_EXPANDED_GROUPS);
        if (groups != null) {
            expandedGroups = groups;
            updateGroupsExpansion();
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putSerializable(STATE_EXPANDED_GROUPS, expandedGroups);
    }

    @Override
    protected void releaseFragment() {
        adapter = null;
    }

    /**
     * Reloads the list from RadioList, after a station was added, edited or made a favorite.
     */
    public void updateData() {
        if (adapter == null)
            return;

        adapter.notifyDataSetChanged();
        updateGroupsExpansion();
    }

    public void setConnecting(int channelId) {
        connectingChannelId = channelId;
        if (adapter != null)
            adapter.setConnecting(channelId);
    }

    public void setPlaying(boolean playing, int channelId) {
        connectingChannelId = -1;
        isPlaying = playing;
        playingChannelId = channelId;
        if (adapter != null)
            adapter.setPlaying(playing, channelId);
    }

    private String getGroupName(int groupPosition) {
        return ((GroupItem) adapter.getGroup(groupPosition)).name;
    }

    private void updateGroupsExpansion() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            GroupItem group = (GroupItem) adapter.getGroup(i);
            Boolean expanded = expandedGroups.get(group.name);
            if (expanded != null ? expanded : group.defaultExpanded)
                lvChannels.expandGroup(i);
            else
                lvChannels.collapseGroup(i);
        }
    }

    private final ChannelClickListener channelClickListener = new ChannelClickListener() {
        @Override
        public void onClick(RadioChannel channel) {
            getBaseActivity().playStream(channel);
        }

        @Override
        public void onLongClick(RadioChannel channel) {
            if (channel.isCustom) {
                EditStationDialog.newInstance(channel, StationsListFragment.this)
                        .show(getParentFragmentManager(), EditStationDialog.TAG);
            }
        }

        @Override
        public void setFavorite(RadioChannel channel, boolean isFavorite) {
            RadioList.getInstance().setChannelFavorite(channel.id, isFavorite);
            updateData();
        }
    };
}
