/*
 * Stores and fetches camera records, sending each add, edit and delete either to the remote API
 * through ApiClient or to a local SQLite cameras table, as AppContext's isUseLocalData flag picks
 * on each call. One shared instance owns one writable database opened in its constructor, and
 * every public method is synchronized on it, so calls from different threads run one at a time.
 * Opening the database runs the helper's upgrade steps, which may set a flag that MergeData then
 * reads to upload old local rows and drop the table. Camera pictures live only in the local
 * table's BLOB column.
 */
package com.ralvazo.m7.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvazo.m7.app.ApiClient;
import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.app.AppException;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7JsonData;
import com.ralvazo.m7.data.M7Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M7Database {

    public static final String TAG = "M7/M7Database";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open; the steps there are keyed to these numbers.
     */
    private final int DB_VERSION = 7;
    public static final String DB_NAME = "M7CMS.db";

    /**
     * Column names double as JSON keys sent to ApiClient; alert, p2pip and chip_type have no
     * column in the created table and appear only in the JSON built by insert and update.
     */
    private final String CAMERA_TABLE_NAME = "cameras";
    private final String CAMERA_CAMID = "camId";
    private final String CAMERA_MODEL = "model";
    private final String CAMERA_NAME = "name";
    private final String CAMERA_IP = "ip";
    private final String CAMERA_PORT = "port";
    private final String CAMERA_RTSP = "rtsp";
    private final String CAMERA_CHANNEL = "channel";
    private final String CAMERA_TYPE = "type"; //sub stream
    private final String CAMERA_AUDIO = "audio";
    private final String CAMERA_ALERT = "alert";
    private final String CAMERA_CVR = "cvr";
    private final String CAMERA_UID = "uid";
    private final String CAMERA_PWD = "pwd";
    private final String CAMERA_PIC = "picture";
    private final String CAMERA_CRDT = "crdt";
    private final String CAMERA_P2PIP = "p2pip";
    private final String CAMERA_CHIP_TYPE = "chip_type";

    /**
     * Notification table, created by onUpgrade only when upgrading to exactly version 5 and
     * dropped again when leaving version 5 for 6 or later.
     */
    private final String ALERT_TABLE_NAME = "notifications";
    private final String ALERT_CAM_ID = "camId";
    private final String ALERT_ALERT_ID = "alertId";
    private final String ALERT_SNAP_URL = "snapUrl";
    private final String ALERT_ALERT_TIME = "alertTime";

	private SQLiteDatabase db;
    private M7DatabaseHelper helper;

	private static M7Database instance;

    /**
     * getWritableDatabase opens or creates the file here, so onCreate or onUpgrade has run before
     * the instance is returned and need_merge_data is already set for MergeData.
     */
    private M7Database(Context context) {
        helper = new M7DatabaseHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Builds the one instance on first call; the application context is kept so no Activity is
     * held for the life of the process.
     */
    public static synchronized M7Database getInstance(Context context) {
        if (instance == null)
            instance = new M7Database(context.getApplicationContext());
        return instance;
    }

    /**
     * Schema steps for the cameras and notifications tables; each query method takes the database
     * handed to the callback rather than the outer field, which is not yet assigned while onCreate
     * and onUpgrade run.
     */
    private class M7DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Set only by onUpgrade when moving from a version below 6 to 6 or later; MergeData reads
         * it once the database is open.
         */
        public boolean need_merge_data = false;

        M7DatabaseHelper(Context context){
            super(context, DB_NAME, null, DB_VERSION);
        }

        public void dropCameraTableQuery(SQLiteDatabase db) {
            String sql = "DROP TABLE IF EXISTS " + CAMERA_TABLE_NAME + ";";
            db.execSQL(sql);
        }

        public void updateCameraModelQuery(SQLiteDatabase db) {
            // Renumbers model 1 rows to 99; run for databases at version 2 or below.
            String sql = "UPDATE " + CAMERA_TABLE_NAME + " SET " + CAMERA_MODEL + "=99 where model=1;";
            db.execSQL(sql);
        }

        public void updateP2PStreamType(SQLiteDatabase db) {
            // Sets type 1 on model 3 rows that still have type 0; run for databases at version 3
            // or below.
            String sql = "UPDATE " + CAMERA_TABLE_NAME + " SET " + CAMERA_TYPE + "=1 where model=3 and " + CAMERA_TYPE + "=0;";
            db.execSQL(sql);
        }

        public void dropAlarmTableQuery(SQLiteDatabase db) {
            String sql = "DROP TABLE IF EXISTS " + ALERT_TABLE_NAME + ";";
            db.execSQL(sql);
        }

        public void createCameraTableQuery(SQLiteDatabase db) {
            // IF NOT EXISTS makes this harmless to repeat, so onUpgrade can call it on a database
            // that already has the table. crdt defaults to the local insert time, which getFromDB
            // uses for ordering.
            String CREATE_CAMERA_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + CAMERA_TABLE_NAME
                    + " (" + CAMERA_CAMID + " TEXT PRIMARY KEY NOT NULL, "
                    + CAMERA_MODEL + " INTEGER, "
                    + CAMERA_NAME + " TEXT, "
                    + CAMERA_IP + " TEXT, "
                    + CAMERA_PORT + " INTEGER, "
                    + CAMERA_RTSP + " INTEGER, "
                    + CAMERA_CHANNEL + " INTEGER, "
                    + CAMERA_TYPE + " INTEGER, "
                    + CAMERA_AUDIO + " INTEGER, "
                    + CAMERA_UID + " TEXT, "
                    + CAMERA_PWD + " TEXT, "
                    + CAMERA_PIC + " BLOB, "
                    + CAMERA_CRDT + " DATETIME DEFAULT (DATETIME(CURRENT_TIMESTAMP,'localtime')) "
                    + ");";
            db.execSQL(CREATE_CAMERA_TABLE_QUERY);
        }

        public void createAlarmTableQuery(SQLiteDatabase db) {
            String CREATE_ALARMS_TABLE_QUERY = "CREATE TABLE IF NOT EXISTS " + ALERT_TABLE_NAME
                    + " (" + ALERT_ALERT_ID + " TEXT PRIMARY KEY NOT NULL, "
                    + ALERT_CAM_ID + " TEXT, "
                    + ALERT_SNAP_URL + " TEXT, "
                    + ALERT_ALERT_TIME + " INTEGER);";
            db.execSQL(CREATE_ALARMS_TABLE_QUERY);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets only the cameras table; the notifications table comes from
            // upgrades alone.
            createCameraTableQuery(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            M7Common.M7Debug(TAG, "onUpgrade old version is " + oldVersion + ", new version is " + newVersion);
            // Version 6 to 7 only recreates the cameras table, which MergeData may have dropped
            // while on 6, so getPicture and updatePicture have a table to use.
            if (oldVersion == 6 && newVersion == 7) {
                createCameraTableQuery(db);
            }

            // Databases at 6 or later need nothing else; the steps below apply only to older ones.
            if (oldVersion >= 6) {
                return;
            }

            // Each step below fires for every older version at or under its threshold, so they add
            // up: for example 3 to 7 skips the first two, runs updateP2PStreamType, skips both
            // version-5 table steps and sets need_merge_data.
            if (oldVersion <= 1 && newVersion > oldVersion) {
                dropCameraTableQuery(db);
                createCameraTableQuery(db);
            }

            if (oldVersion <= 2 && newVersion > oldVersion) {
                updateCameraModelQuery(db);
            }
            if (oldVersion <= 3 && newVersion > oldVersion) {
                updateP2PStreamType(db);
            }
            if (oldVersion <= 4 && newVersion == 5) {
                M7Common.M7Debug(TAG, "db new version is 5, create table");
                createAlarmTableQuery(db);
            }
            // Leaving 5 drops the notifications table it created.
            if (oldVersion == 5 && newVersion >= 6) {
                dropAlarmTableQuery(db);
            }
            // Only sets a flag; the upload happens when a caller invokes MergeData after the
            // database is open.
            if (oldVersion < 6 && newVersion >= 6) {
                need_merge_data = true;
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    //merge local data to network when update to v6
    public synchronized void MergeData() {
        // Does nothing unless this process opened the database through an upgrade from below 6.
        // Rows are read from the local table, each sent through insert, and deleted locally once
        // accepted, so a second run sends only what is left.
        M7Common.M7Debug(TAG, "MergeData is " + helper.need_merge_data);
        if (!helper.need_merge_data) return;
        M7Common.M7Debug(TAG, "MergeData");
        ArrayList<M7CameraInfo> cams = getFromDB();
        // A row whose upload fails stays, and so does the table.
        boolean merged = true;
        for (M7CameraInfo m7CameraInfo : cams) {
            try {
                if (!insert(m7CameraInfo).success) {
                    merged = false;
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                merged = false;
                continue;
            }
            // A failed local delete is only logged; the upload already succeeded, so merged stays
            // true.
            try {
                db.delete(CAMERA_TABLE_NAME, CAMERA_CAMID + "=?", new String[] {m7CameraInfo.getCamId()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!merged)
            return;
        try {
            helper.dropCameraTableQuery(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isUpdate picks edit over add; both routes keep insert's and update's choice between remote
     * and local storage.
     */
    public synchronized M7Result saveCamera(M7CameraInfo camera, boolean isUpdate) throws AppException {
        if (isUpdate)
            return update(camera);
        else
            return insert(camera);
    }

	public synchronized M7Result insert(M7CameraInfo camera) throws AppException {
        // When remote, the whole record including alert, p2pip and chip_type goes as JSON with
        // action add; locally only the table's columns are written.
        if (!AppContext.getAppContext().isUseLocalData()) {
            JSONObject json = new JSONObject();
            try {
                json.put(CAMERA_CAMID, camera.getCamId());
                json.put(CAMERA_MODEL, camera.getModel());
                json.put(CAMERA_NAME, camera.getName());
                json.put(CAMERA_IP, camera.getIp());
                json.put(CAMERA_PORT, camera.getPort());
                json.put(CAMERA_RTSP, camera.getRtsp());
                json.put(CAMERA_CHANNEL, camera.getChannel());
                json.put(CAMERA_TYPE, camera.getType());
                json.put(CAMERA_AUDIO, camera.getAudio());
                json.put(CAMERA_ALERT, camera.getAlert());
                json.put(CAMERA_UID, camera.getUid());
                json.put(CAMERA_PWD, camera.getPwd());
                json.put(CAMERA_P2PIP, camera.getP2pip());
                json.put(CAMERA_CHIP_TYPE, camera.getChip_type());
            } catch (JSONException e) {
                e.printStackTrace();
                throw AppException.json(e);
            }
            return ApiClient.saveCamera(AppContext.getAppContext(), "add", json);
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put(CAMERA_CAMID, camera.getCamId());
                values.put(CAMERA_MODEL, camera.getModel());
                values.put(CAMERA_NAME, camera.getName());
                values.put(CAMERA_IP, camera.getIp());
                values.put(CAMERA_PORT, camera.getPort());
                values.put(CAMERA_RTSP, camera.getRtsp());
                values.put(CAMERA_CHANNEL, camera.getChannel());
                values.put(CAMERA_TYPE, camera.getType());
                values.put(CAMERA_AUDIO, camera.getAudio());
                values.put(CAMERA_UID, camera.getUid());
                values.put(CAMERA_PWD, camera.getPwd());

                // SQLiteDatabase.insert returns the new row id or -1 on error, so a second row
                // with an existing camId, the primary key, yields success false.
                long cnt = db.insert(CAMERA_TABLE_NAME, null, values);
                M7Result res = new M7Result();
                res.success = (cnt > 0);
                res.message = "add new camera";
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                throw AppException.run(e);
            }
        }
	}

	public synchronized M7Result delete(String camId) throws AppException {
        if (!AppContext.getAppContext().isUseLocalData()) {
            return ApiClient.delCamera(AppContext.getAppContext(), camId);
        } else {
            try {
                // delete returns the number of rows removed, so success is true even when no row
                // matched camId.
                int cnt = db.delete(CAMERA_TABLE_NAME, CAMERA_CAMID + "=?", new String[]{camId});
                M7Result res = new M7Result();
                res.success = !(cnt < 0);
                res.message = "delete camera";
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                throw AppException.run(e);
            }
        }
	}

	/**
	 * Sends the same JSON as insert with action edit; the local path leaves camId and picture out
	 * of the values, so only the other columns change and the stored image is kept.
	 */
	public synchronized M7Result update(M7CameraInfo camera) throws AppException {
        if (!AppContext.getAppContext().isUseLocalData()) {
            JSONObject json = new JSONObject();
            try {
                json.put(CAMERA_CAMID, camera.getCamId());
                json.put(CAMERA_MODEL, camera.getModel());
                json.put(CAMERA_NAME, camera.getName());
                json.put(CAMERA_IP, camera.getIp());
                json.put(CAMERA_PORT, camera.getPort());
                json.put(CAMERA_RTSP, camera.getRtsp());
                json.put(CAMERA_CHANNEL, camera.getChannel());
                json.put(CAMERA_TYPE, camera.getType());
                json.put(CAMERA_AUDIO, camera.getAudio());
                json.put(CAMERA_ALERT, camera.getAlert());
                json.put(CAMERA_UID, camera.getUid());
                json.put(CAMERA_PWD, camera.getPwd());
                json.put(CAMERA_P2PIP, camera.getP2pip());
                json.put(CAMERA_CHIP_TYPE, camera.getChip_type());
            } catch (JSONException e) {
                e.printStackTrace();
                throw AppException.json(e);
            }
            return ApiClient.saveCamera(AppContext.getAppContext(), "edit", json);
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put(CAMERA_MODEL, camera.getModel());
                values.put(CAMERA_NAME, camera.getName());
                values.put(CAMERA_IP, camera.getIp());
                values.put(CAMERA_PORT, camera.getPort());
                values.put(CAMERA_RTSP, camera.getRtsp());
                values.put(CAMERA_CHANNEL, camera.getChannel());
                values.put(CAMERA_TYPE, camera.getType());
                values.put(CAMERA_AUDIO, camera.getAudio());
                values.put(CAMERA_UID, camera.getUid());
                values.put(CAMERA_PWD, camera.getPwd());

                // Rows are matched by camId; zero matches still reports success since the count is
                // never negative.
                int cnt = db.update(CAMERA_TABLE_NAME, values, CAMERA_CAMID + "=?", new String[]{camera.getCamId()});
                M7Result res = new M7Result();
                res.success = !(cnt < 0);
                res.message = "update camera";
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                throw AppException.run(e);
            }
        }
	}
	
	/**
	 * Always asks ApiClient, whatever isUseLocalData says, and builds camera objects from the
	 * cameras array in the response data.
	 */
	public synchronized ArrayList<M7CameraInfo> get(int page, int limit) throws Exception {
        ArrayList<M7CameraInfo> cameras = new ArrayList<>();
        M7JsonData info = ApiClient.getCameras(AppContext.getAppContext(), page, limit);
        if (info != null && info.result.success) {
            try {
                // Every key is required except chip_type and cvr, which default to 0; a missing
                // one throws JSONException, rethrown as AppException.json.
                JSONArray cams = info.data.getJSONArray("cameras");
                for (int i = 0; i < cams.length(); i++) {
                    JSONObject json = cams.getJSONObject(i);
                    M7CameraInfo cam = new M7CameraInfo();
                    cam.setCamId(json.getString("camId"));
                    cam.setModel(json.getInt("model"));
                    cam.setName(json.getString("name"));
                    cam.setIp(json.getString("ip"));
                    cam.setPort(json.getInt("port"));
                    cam.setRtsp(json.getInt("rtsp"));
                    cam.setChannel(json.getInt("channel"));
                    cam.setType(json.getInt("type"));
                    cam.setAudio(json.getInt("audio"));
                    cam.setUid(json.getString("uid"));
                    cam.setPwd(json.getString("pwd"));
                    cam.setAlert(json.getInt("alert"));
                    cam.setP2pip(json.getString("p2pip"));
                    if (json.has("chip_type")) {
                        cam.setChip_type(json.getInt("chip_type"));
                    } else {
                        cam.setChip_type(0);
                    }
                    if (json.has("cvr")) {
                        cam.setCvr(json.getInt("cvr"));
                    } else {
                        cam.setCvr(0);
                    }
                    cameras.add(cam);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw AppException.json(e);
            }
        } else {
            // A response whose result is unsuccessful throws its server message; no response at
            // all throws a generic Exception.
            if (info != null)
                throw AppException.msg(info.result.message);
            else
                throw new Exception("Failed to load cameras.");
        }
        return cameras;
	}

	/**
	 * Reads all local rows oldest first by crdt. Alert is set to 1 and chip_type to 0 since the
	 * table has no such columns. Any error is only logged and the list gathered so far is
	 * returned, so a missing table gives an empty list.
	 */
	public synchronized ArrayList<M7CameraInfo> getFromDB() {
		ArrayList<M7CameraInfo> cameras = new ArrayList<>();
		Cursor cursor = null;
        try {
            cursor = db.query(CAMERA_TABLE_NAME, new String[]{CAMERA_CAMID, CAMERA_MODEL, CAMERA_NAME, CAMERA_IP, CAMERA_PORT, CAMERA_RTSP, CAMERA_CHANNEL, CAMERA_TYPE, CAMERA_AUDIO, CAMERA_UID, CAMERA_PWD},
                    null, null, null, null, CAMERA_CRDT + " asc");
            if (cursor.moveToFirst()) {
                do {
                    M7CameraInfo cameraInfo = new M7CameraInfo();
                    cameraInfo.setCamId(cursor.getString(cursor.getColumnIndex(CAMERA_CAMID)));
                    cameraInfo.setModel(cursor.getInt(cursor.getColumnIndex(CAMERA_MODEL)));
                    cameraInfo.setName(cursor.getString(cursor.getColumnIndex(CAMERA_NAME)));
                    cameraInfo.setIp(cursor.getString(cursor.getColumnIndex(CAMERA_IP)));
                    cameraInfo.setPort(cursor.getInt(cursor.getColumnIndex(CAMERA_PORT)));
                    cameraInfo.setRtsp(cursor.getInt(cursor.getColumnIndex(CAMERA_RTSP)));
                    cameraInfo.setChannel(cursor.getInt(cursor.getColumnIndex(CAMERA_CHANNEL)));
                    cameraInfo.setType(cursor.getInt(cursor.getColumnIndex(CAMERA_TYPE)));
                    cameraInfo.setAudio(cursor.getInt(cursor.getColumnIndex(CAMERA_AUDIO)));
                    cameraInfo.setUid(cursor.getString(cursor.getColumnIndex(CAMERA_UID)));
                    cameraInfo.setPwd(cursor.getString(cursor.getColumnIndex(CAMERA_PWD)));
                    cameraInfo.setAlert(1); //enable alert default
                    cameraInfo.setChip_type(0); //we do not save to db
                    cameras.add(cameraInfo);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
		return cameras;
	}

    /**
     * Chooses the local table or the remote list as isUseLocalData says; the remote call passes 0
     * for both page and limit.
     */
    public synchronized ArrayList<M7CameraInfo> get() throws Exception {
        if (AppContext.getAppContext().isUseLocalData())
            return getFromDB();
        else
            return get(0, 0);
    }
	
	/**
	 * Reads the BLOB for camId from the local table even when records are remote. Returns null
	 * when no row matches, the BLOB is null or empty, or BitmapFactory cannot decode it.
	 */
	public synchronized Bitmap getPicture(String camId) {
		Bitmap bm = null;
		Cursor cursor = db.query(CAMERA_TABLE_NAME, new String[] { CAMERA_PIC },
		        CAMERA_CAMID + "=?", new String[] { camId }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null && data.length > 0) {
					bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		} finally {
			cursor.close();
		}
		return bm;
	}
	
	/**
	 * data must be a Bitmap or null. A Bitmap is stored as PNG, which is lossless, so the quality
	 * 80 is ignored; null stores a one-byte array instead. Only an existing row with this camId is
	 * changed; with none, nothing is saved.
	 */
	public synchronized void updatePicture(String camId, Object data) {
		ContentValues values = new ContentValues();
		if(data != null) {
			Bitmap bitmap = (Bitmap)data;	
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
			values.put(CAMERA_PIC,os.toByteArray());
            try { os.close(); } catch (IOException e) { e.printStackTrace(); }
		}else{
			values.put(CAMERA_PIC,new byte[1]);
		}
		db.update(CAMERA_TABLE_NAME, values, CAMERA_CAMID + "=?", new String[] { camId });
	}

    /**
     * Audio and alert switches always go to the remote API, whatever isUseLocalData says.
     */
    public synchronized M7Result updateAudio(String camId, int on) throws AppException {
        return ApiClient.updateCameraAudio(AppContext.getAppContext(), camId, on);
    }

    public synchronized M7Result updateAlert(String camId, int on) throws AppException {
        return ApiClient.updateCameraAlert(AppContext.getAppContext(), camId, on);
    }
}
