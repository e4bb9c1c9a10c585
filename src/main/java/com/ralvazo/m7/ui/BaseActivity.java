/*
 * Common base for the app's screens. On creation it logs the concrete class and registers with
 * AppManager. If the app context reports none of search mode, local-data mode or a logged-in
 * state, it opens Login and asks AppManager to finish all activities. On destroy it deregisters
 * the screen again.
 */
package com.ralvazo.m7.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppManager;
import com.ralvazo.m7.common.M7Common;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        M7Common.M7Debug("BaseActivity create ", getClass().getName());
        AppManager.getAppManager().addActivity(this);

        // Login is forced only when all three flags are false; any one of search, local data or a
        // login lets the screen stay.
        if (!AppContext.getAppContext().isSearch() && !AppContext.getAppContext().isUseLocalData()
                && !AppContext.getAppContext().isLogin()) {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);

            AppManager.getAppManager().finishAllActivity();
        }
    }

    @Override
    protected void onDestroy() {
        M7Common.M7Debug("BaseActivity destroy ", getClass().getName());
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    public void gotoTop() {
        Intent intent = new Intent(this, Main.class);
        // With CLEAR_TOP, if Main is already in the task, the activities above it are finished and
        // that Main receives the intent, instead of a new Main being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
