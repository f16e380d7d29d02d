/*
 * Backs a list view with a growing list of News items, building or reusing each row through
 * NewsView.getNewsView. Callers append pages with addData and empty the list with clear; neither
 * method calls notifyDataSetChanged, so the caller must do that.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrovel.russiac2c.utils.response.News;
import com.dalrovel.russiac2c.view.NewsView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of news items; each row is bound by NewsView.getNewsView.
 */
public class NewsAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<News> data;

    public NewsAdapter(Context c) {
        context = c;
        data = new ArrayList<News>();
    }

    public void addData(List<News> _data) {
        // A null page is skipped rather than passed to addAll.
        if (_data != null)
            data.addAll(_data);
    }

    /**
     * Returns the live list, not a copy, so changes made through it show in the adapter.
     */
    public ArrayList<News> getData() {
        return data;
    }

    public void clear() {
        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int pos) {
        return data.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids change after clear or addData.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        return NewsView.getNewsView(context, data.get(pos), view);
    }
}
