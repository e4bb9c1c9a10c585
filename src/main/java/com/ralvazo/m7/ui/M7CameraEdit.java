/*
 * Activity for adding or editing a camera. It reads the type, camera id, pin and camera info from
 * the intent extras, then places an M7Title bar and an M7CameraInfoView in one fragment
 * transaction. The title's Back and the hardware back key go to the view's cancel action, and Save
 * goes to its done action. The view reports back through a listener: success and delete each
 * broadcast a reload event and finish, dismiss finishes, and fail only logs.
 */
package com.ralvazo.m7.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralvazo.m7.R;
import com.ralvazo.m7.common.M7Common;
import com.ralvazo.m7.common.M7Event;
import com.ralvazo.m7.data.M7CameraInfo;

public class M7CameraEdit extends BaseActivity
{
	private M7Title 		      mTitle;
	
	M7CameraInfoView.Type 	 mType;
	M7CameraInfo     	 mCameraInfo;
	private M7CameraInfoView         mCamera;
	
	private final static String TAG = "M7CameraEdit";
	
    @Override
	public void onResume ()
	{
    	// Everything but Back is hidden first, so the ShowButton calls that follow are not undone.
    	mTitle.HideButton (M7Title.ButtonType.All_But_Back);
    	mTitle.ShowButton (M7Title.ButtonType.Back);
    	mTitle.ShowButton (M7Title.ButtonType.Save);
    	mTitle.SetTitle (mType == M7CameraInfoView.Type.Edit ? R.string.title_edit : R.string.title_add);
    	super.onResume ();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate (savedInstanceState);
		setContentView(R.layout.camera_edit);
        
        // getExtras() returns null for an intent with no extras, so callers must pass a bundle. If
        // "type" is missing, mType is null: the Edit test fails, and the add title and CamAdd view
        // type are used.
        mType = (M7CameraInfoView.Type)getIntent().getExtras().getSerializable("type");
		String camera_id = getIntent().getExtras().getString("camera_id");
		String camera_pin = getIntent().getExtras().getString("camera_pin");
		mCameraInfo = (M7CameraInfo )getIntent().getExtras().getSerializable("camera");
		
        FragmentManager fm 	    = getFragmentManager ();
        FragmentTransaction transaction = fm.beginTransaction ();
        
        mTitle = new M7Title();    
        mTitle.SetViewType (mType == M7CameraInfoView.Type.Edit ? M7Title.ViewType.CamEdit : M7Title.ViewType.CamAdd); 
		// Back and Save are consumed; other buttons return false.
		mTitle.SetOnTitleButtonClickListener (new M7Title.TitleButtonClickListener () 
		{
			@Override
			public boolean onButtonClick (M7Title.ButtonType button) 
			{
                if (button == M7Title.ButtonType.Back)
                {
                    mCamera.clickBtnCancel ();
                    return true;
                }
                else
                
                if (button == M7Title.ButtonType.Save)
                {
                    mCamera.clickBtnDone ();
                    return  true;
                }
            
            return false;
			}
        });
        
       	transaction.replace (R.id.id_title, mTitle);

       	// The view gets the activity, the mode, the camera id, the pin, the existing info and a
       	// listener that finishes the activity on a completed outcome.
       	mCamera = new M7CameraInfoView (M7CameraEdit.this,
                                              mType,
                               		          camera_id,
                               		          camera_pin,
                                      		  mCameraInfo,
                                              new M7CameraInfoView.M7CameraInfoViewListener ()
        {
    		@Override
    		public void success (M7CameraInfo info)
    		{
    		    M7Common.M7Debug(TAG,"success");
    			// A save sends the full info under "camera", while a delete sends only the id
    			// under "camId"; both use the reload event type.
    			M7Event.sendBroadcast (M7CameraEdit.this,M7Event.EventType.reload,"camera",info);
    			finish();
    		}

    		@Override
    		public void fail ()
    		{
    		    // On failure the activity stays open so the form remains available.
    		    M7Common.M7Debug(TAG,"fail");
    		}
    		
    		// Requests to show or hide the back button are ignored; the title's Back stays as
    		// onResume set it.
    		@Override
    		public void showBackBtn (boolean show)
    		{
    		}

    		@Override
    		public void dismiss ()
    		{
                finish ();
    		}

            @Override
            public void delete(String camId) {
                M7Event.sendBroadcast (M7CameraEdit.this, M7Event.EventType.reload, "camId", camId);
                finish();
            }
        });

       	transaction.replace (R.id.id_content, mCamera);
    	
        transaction.commit ();
	}

    /**
     * Back is consumed and routed to the camera view's cancel action, which decides whether to
     * close through dismiss(). Other keys get the default handling.
     */
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
    		mCamera.clickBtnCancel ();
    		return true;
        }
        
        return super.onKeyDown (keyCode, event);
    }
}
