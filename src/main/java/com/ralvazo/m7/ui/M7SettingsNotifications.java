/*
 * Shows and edits the notification preferences kept in AppContext: a master switch, sound,
 * vibrate, and a do-not-disturb window with a start and an end time. onCreateView finds the views
 * and wires every control so that each change is written straight to AppContext. onResume then
 * loads the stored values into the controls and calls resetViewStatus to hide rows that depend on
 * switches that are off. Turning the master switch on or off also starts or unregisters FcmPush.
 * The time rows open SetTimeDialog, whose callback updates both the label and the stored hour and
 * minute. The title-bar listener is added in onResume and removed in onPause, and its Back button
 * returns Main to the settings page.
 */
package com.ralvazo.m7.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralvazo.m7.R;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.SwitchButton;
import com.ralvazo.m7.fcmpush.FcmPush;

import java.util.Locale;

public class M7SettingsNotifications extends Fragment {

    private AppContext ac;
    private M7Title mTitle;

    private SwitchButton notifications_enable;

    private LinearLayout notifications_sound_ll;
    private SwitchButton notifications_sound;

    private LinearLayout notifications_vibrate_ll;
    private SwitchButton notifications_vibrate;

    private LinearLayout notificatoin_notdisturb_ll;
    private SwitchButton notificatoin_notdisturb;

    private LinearLayout notificatoin_nodisturb_start_ll;
    private TextView notificatoin_nodisturb_start;
    private LinearLayout notificatoin_nodisturb_end_ll;
    private TextView notificatoin_nodisturb_end;

    public M7SettingsNotifications(){ ac = AppContext.getAppContext(); }
    /**
     * The title bar is only set through this constructor, and onResume and onPause both call into
     * it.
     */
    public M7SettingsNotifications(M7Title title)
    {
        mTitle = title;
        ac = AppContext.getAppContext();
    }
    @Override
    public void onPause() {
        // Removing the listener here keeps it paired with the add in onResume, so the title bar
        // holds at most one copy while the page is visible.
        mTitle.RemoveOnTitleButtonClickListener(titleButtonClickListener);
        super.onPause();
    }

    /**
     * Formats an hour of 0..23 and a minute as text, following the device's 24-hour setting.
     * Locale.US keeps the digits ASCII. For example, (7,5) gives "07:05" in 24-hour mode.
     */
    private String getTime(int h, int m)
    {
        if(DateFormat.is24HourFormat(getActivity()))
        {
            return String.format(Locale.US,"%02d:%02d",h,m);
        }
        else
        {
            // In 12-hour mode, 13 becomes "01:.. PM" and 12 stays "12:.. PM".
            if(h >= 12)
            {
                if(h != 12)
                    h -= 12;
                return String.format(Locale.US,"%02d:%02d PM",h,m);
            }
            else
            {
                // Midnight (hour 0) is shown as "12:.. AM".
                if(h == 0)
                    h = 12;
                return String.format(Locale.US,"%02d:%02d AM",h,m);
            }
        }
    }

    private String getTimeStart()
    {
        int h = ac.getNotificationNotDisturbStartH();
        int m = ac.getNotificationNotDisturbStartM();
        return getTime(h,m);
    }

    private String getTimeEnd()
    {
        int h = ac.getNotificationNotDisturbEndH();
        int m = ac.getNotificationNotDisturbEndM();
        return getTime(h,m);
    }

    @Override
    public void onResume() {
        mTitle.SetTitle(R.string.notificatoin_setting);
        mTitle.HideButton(M7Title.ButtonType.All_But_Back);
        mTitle.ShowButton(M7Title.ButtonType.Back);
        mTitle.AddOnTitleButtonClickListener(titleButtonClickListener);
        // The switches are set from the stored values before resetViewStatus runs, because that
        // method reads isChecked to decide visibility.
        notifications_enable.setChecked(ac.isNotification());
        notifications_sound.setChecked(ac.isNotificationSound());
        notifications_vibrate.setChecked(ac.isNotificationVibrate());
        notificatoin_notdisturb.setChecked(ac.isNotificationNotDisturb());
        notificatoin_nodisturb_start.setText(getTimeStart());
        notificatoin_nodisturb_end.setText(getTimeEnd());

        resetViewStatus();
        super.onResume();
    }

    /**
     * Rows for sound, vibrate and do-not-disturb are shown only when the master switch is on. The
     * start and end rows need both the master switch and the do-not-disturb switch to be on;
     * otherwise every dependent row is GONE.
     */
    private void resetViewStatus()
    {
        if(notifications_enable.isChecked())
        {
            notifications_sound_ll.setVisibility(View.VISIBLE);
            notifications_vibrate_ll.setVisibility(View.VISIBLE);
            notificatoin_notdisturb_ll.setVisibility(View.VISIBLE);

            if(notificatoin_notdisturb.isChecked())
            {
                notificatoin_nodisturb_start_ll.setVisibility(View.VISIBLE);
                notificatoin_nodisturb_end_ll.setVisibility(View.VISIBLE);
            }else{
                notificatoin_nodisturb_start_ll.setVisibility(View.GONE);
                notificatoin_nodisturb_end_ll.setVisibility(View.GONE);
            }
        }else{
            notifications_sound_ll.setVisibility(View.GONE);
            notifications_vibrate_ll.setVisibility(View.GONE);
            notificatoin_notdisturb_ll.setVisibility(View.GONE);
            notificatoin_nodisturb_start_ll.setVisibility(View.GONE);
            notificatoin_nodisturb_end_ll.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true reports the Back click as handled and moves Main to the settings page. Any
     * other button returns false.
     */
    private M7Title.TitleButtonClickListener titleButtonClickListener = new M7Title.TitleButtonClickListener(){
        @Override
        public boolean onButtonClick(M7Title.ButtonType buttonType) {
            if(buttonType == M7Title.ButtonType.Back)
            {
                Main main = (Main)M7SettingsNotifications.this.getActivity();
                main.SwitchFragment(M7Title.ViewType.Settings);
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification,container,false);

        // Each time row opens a picker preset with the stored hour and minute. The picker's
        // callback shows the new time through getTime and saves both parts, so the label and the
        // stored value stay in step.
        notificatoin_nodisturb_start_ll = (LinearLayout)v.findViewById(R.id.notificatoin_nodisturb_start_ll);
        notificatoin_nodisturb_start_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment fragment = new SetTimeDialog(ac.getNotificationNotDisturbStartH(), ac
                        .getNotificationNotDisturbStartM(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        notificatoin_nodisturb_start.setText(getTime(h,m));
                        ac.setConfigNotificationNotDisturbStartH(h);
                        ac.setConfigNotificationNotDisturbStartM(m);
                    }
                });
                // The tags "start" and "end" tell the two picker dialogs apart in the fragment
                // manager.
                fragment.show(getFragmentManager(), "start");
            }
        });
        notificatoin_nodisturb_end_ll = (LinearLayout)v.findViewById(R.id.notificatoin_nodisturb_end_ll);
        notificatoin_nodisturb_end_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment fragment = new SetTimeDialog(ac.getNotificationNotDisturbEndH(), ac
                        .getNotificationNotDisturbEndM(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        notificatoin_nodisturb_end.setText(getTime(h,m));
                        ac.setConfigNotificationNotDisturbEndH(h);
                        ac.setConfigNotificationNotDisturbEndM(m);
                    }
                });
                fragment.show(getFragmentManager(), "end");
            }
        });
        notificatoin_nodisturb_start = (TextView)v.findViewById(R.id.notificatoin_nodisturb_start);
        notificatoin_nodisturb_end = (TextView)v.findViewById(R.id.notificatoin_nodisturb_end);
        notifications_sound_ll = (LinearLayout)v.findViewById(R.id.notifications_sound_ll);
        notifications_vibrate_ll = (LinearLayout)v.findViewById(R.id.notifications_vibrate_ll);
        notificatoin_notdisturb_ll = (LinearLayout)v.findViewById(R.id.notificatoin_notdisturb_ll);
        notifications_enable = (SwitchButton)v.findViewById(R.id.notifications_enable);
        // Besides saving the choice, this listener starts FcmPush when enabled and unregisters it
        // when disabled. It then recomputes which rows are shown.
        notifications_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ac.setConfigNotification(b);
                if(b){
                    FcmPush.init(ac);
                }else{
                    FcmPush.unRegister();
                }
                resetViewStatus();
            }
        });

        notifications_sound = (SwitchButton)v.findViewById(R.id.notifications_sound);
        notifications_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Sound and vibrate only save their state, because they have no dependent rows.
                ac.setConfigNotificationSound(b);
            }
        });
        notifications_vibrate = (SwitchButton)v.findViewById(R.id.notifications_vibrate);
        notifications_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ac.setConfigNotificationVibrate(b);
            }
        });
        notificatoin_notdisturb = (SwitchButton)v.findViewById(R.id.notificatoin_notdisturb);
        notificatoin_notdisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ac.setConfigNotificationNotDisturb(b);
                // The start and end rows depend on this switch, so visibility is refreshed after
                // saving.
                resetViewStatus();
            }
        });

        return v;
    }

    /**
     * Time picker wrapped in a DialogFragment. It keeps the initial hour, minute and callback
     * given by the fragment that opens it.
     */
    public static class SetTimeDialog extends DialogFragment {
        private int hour;
        private int minute;
        private TimePickerDialog.OnTimeSetListener listener;

        public SetTimeDialog(int h, int m, TimePickerDialog.OnTimeSetListener l)
        {
            hour = h;
            minute = m;
            listener = l;
        }

        // The system re-creates a shown dialog through this constructor (e.g. after a change of
        // language). Main then shows the camera list, so the dialog, without its page and
        // listener, closes.
        public SetTimeDialog() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the no-argument constructor leaves listener null; such a dialog is dismissed at
            // once instead of showing a picker with no callback.
            if (listener == null)
                dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the same 24-hour rule as getTime, so the picker and the label agree on format.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
            dialog.setTitle(R.string.notificatoin_nodisturb_select_time);
            return dialog;
        }
    }

}
