/*
 * Shows the video notifications screen for a camera that has no cloud recording: a title bar
 * offering only Back, and a text link that passes the cloud-activation page address to
 * UIHelper.OpenUrl.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.UIHelper;

public class M7NotificationsNoCVR extends BaseActivity {
    private M7Title mTitle;

    @Override
    public void onResume()
    {
        // The title is set here, after onCreate has attached the fragment through initHeadView.
        mTitle.HideButton(M7Title.ButtonType.All_But_Back);
        mTitle.ShowButton(M7Title.ButtonType.Back);
        mTitle.SetTitle(R.string.title_notifications_v);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_nocvr);

        final TextView activateCVR = (TextView) this.findViewById(R.id.id_activate_cvr);
        activateCVR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.OpenUrl(M7NotificationsNoCVR.this, "http://www.camvendor.example/activate-cloud.html");
            }
        });

        initHeadView();
    }

    /**
     * Attaches the title fragment; Back is the only button it acts on, by finishing the activity.
     */
    private void initHeadView() {
        // Title
        mTitle = new M7Title();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mTitle = new M7Title();
        mTitle.SetOnTitleButtonClickListener(new M7Title.TitleButtonClickListener(){
            @Override
            public boolean onButtonClick(M7Title.ButtonType button) {
                if(button == M7Title.ButtonType.Back){
                    finish();
                }
                return true;
            }});

        transaction.replace(R.id.id_title, mTitle);
        transaction.commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean finished = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mTitle.clickBack();
        } else {
            finished = super.onKeyDown(keyCode, event);
        }
        return finished;
    }
}
