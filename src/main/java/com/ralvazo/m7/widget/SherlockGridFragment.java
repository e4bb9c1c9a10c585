/*
 * Keeps the adapter in a field so it can be set before or after the view exists. setListAdapter
 * applies it at once when the grid is present, and onViewCreated applies an adapter stored
 * earlier. Item clicks go to onGridItemClick, which subclasses override. The grid reference is
 * dropped in onDestroyView, so getGridView returns null while no view exists.
 */
package com.ralvazo.m7.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Fragment that serves the GridView with id android.R.id.list in the subclass's view, the way
 * ListFragment serves a ListView.
 */
public class SherlockGridFragment extends Fragment {

    private ListAdapter mAdapter;
    private GridView mGridView;

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mGridView != null) {
            mGridView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public GridView getGridView() {
        return mGridView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(android.R.id.list);
        // A layout without a GridView under this id fails here immediately, rather than at the
        // first adapter or click call.
        if (!(list instanceof GridView)) {
            throw new IllegalStateException("content must have a GridView with id android.R.id.list");
        }
        mGridView = (GridView) list;
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onGridItemClick((GridView) parent, v, position, id);
            }
        });
        if (mAdapter != null) {
            mGridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        mGridView = null;
        super.onDestroyView();
    }

    /**
     * Does nothing by default; subclasses override it to handle clicks.
     */
    public void onGridItemClick(GridView g, View v, int position, long id) {
    }
}
