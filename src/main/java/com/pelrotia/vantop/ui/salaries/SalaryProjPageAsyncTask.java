package com.pelrotia.vantop.ui.salaries;

import android.content.Context;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.NetMapAsyncTask;

import java.util.Map;

/**
 * Reused load task that carries the refresh direction, the pulled view and the years index.
 * showProgress is empty, so no dialog appears.
 */
public abstract class SalaryProjPageAsyncTask extends NetMapAsyncTask<Map> {

    public EventType type;
    public PullToRefreshBase<ListView> refreshView;
    public int yearIndex;
    public SalaryProjPageAsyncTask(Context context) {
        super(context);
    }

    //不显示对话框
    @Override
    protected void showProgress() {

    }

    enum EventType {
        UpRefresh,
        DownRefresh
    }
}
