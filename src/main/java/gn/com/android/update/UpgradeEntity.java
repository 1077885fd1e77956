/*
 * Keeps the description and progress of one update package as a single shared instance and mirrors
 * most of its fields into the private SharedPreferences file named UpgradeEntity, so they survive
 * a process restart. The constructor restores the fields from that file, ParseUpgrade fills them
 * from a server JSON reply while the status is CHECKING, and each setter commits its change at
 * once. The local package path is built from the MD5 when it is a hex string, and isMd5OK hashes
 * the file at that path to check a finished download against the expected digest.
 */
package gn.com.android.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the object to describe the update file
 * 
 */
public class UpgradeEntity {


    /**
     * Name of the SharedPreferences file; the constants below are keys inside it.
     */
    public static final String UPGRADE_ENTITY = "UpgradeEntity";

    public static final String UPGRADE_ENTITY_DESC = "UpgradeEntity_Desc";

    public static final String UPGRADE_ENTITY_STATE = "UpgradeEntity_State";

    public static final String UPGRADE_ENTITY_VERSION = "UpgradeEntity_Version";

    public static final String UPGRADE_ENTITY_INTERNAL_VERSION = "UpgradeEntity_Internal_Version";

    public static final String UPGRADE_ENTITY_FILE_TOTAL_SIZE = "UpgradeEntity_FileTotalSize";

    public static final String UPGRADE_ENTITY_FILE_ = "UpgradeEntity_File_";

    public static final String UPGRADE_ENTITY_DOWNLOAD_URL = "UpgradeEntity_DownloadSizeURL";
    
    public static final String UPGRADE_ENTITY_FILE_MD5 = "UpgradeEntity_FileMd5";
    
    public static final String UPGRADE_ENTITY_FILE_SIZE = "UpgradeEntity_FileSize";
    
    public static final String UPGRADE_ENTITY_RELEASENOTE = "UpgradeEntity_ReleaseNote";
    
    /**
     * Only the temporary path below is used by the shown code; this package name is not read here.
     */
    public static final String UPGRADE_ENTITY_FILE_NAME = Config.GIONEE_LOCAL_SDCARD_ROOT + "update.zip";

    // Default local file path; also used as the preference key for the stored local file name
    public static final String UPGRADE_ENTITY_FILE_LOCAL_NAME = Config.GIONEE_LOCAL_SDCARD_ROOT + "update.temp";
    
    // the possible status of upgrade
    public enum State {
        /**
         * The int values, not the ordinals, are what setStatus and ParseUpgrade store, and the
         * constructor matches them back. Renumbering a state would make a stored status restore as
         * a different state or fall back to INITIAL.
         */
        INITIAL(1),
        CHECKING(2),
        READY_TO_DOWNLOAD(3),
        DOWNLOADING(4), // download file
        DOWNLOAD_WAITING(5), // wait file download complete
        DOWNLOAD_PAUSE(6),
        DOWNLOADCOMPLETE(7),
        BACKUP(8), // command recovery to backup
        BACKUPING(9), // waiting for backing up content
        BACKUPCOMPLETE(10),
        INSTALLING(11),
        INSTALLCOMPLETE(12);

        private int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Check result codes held in mCheckResult; any value above zero makes ParseUpgrade drop back
     * to INITIAL.
     */
    public static final int INIT_VALUE = 0;

    public static final int NO_NEW_VERSION = 1;

    public static final int SYSTEM_ERROR = 2;

    public static final int PARAMETER_ERROR = 3;

    public static final int UNKNOWN_PARSE_ERROR = 4;

    private static int mCheckResult = 0;

    private static final String TAG = "UpgradeEntity";

    private String mDesc = "";

    private String mReleaseNote = "";

    private String mMd5 = "";

    private String mDownloadurl = "";

    private String mVersion = "";

    private String mFilesize = "";

    private long mLastCheckTime = 0;

    private State mStatus = State.INITIAL;

    private State mFileStatus = State.INITIAL;

    private String mInternalVer = "";

    private int mTotleSize = 0;

    private int mDownloadedSize = 0; // 已下载的大小

    /**
     * Starts as the temporary path and is switched to an MD5-named path once a hex MD5 is known.
     */
    private String mLocalUpdateFileName = UPGRADE_ENTITY_FILE_LOCAL_NAME;

    private static UpgradeEntity mUpgradeEntity = null;

    public SharedPreferences mUpgradeEntityPreferences;

    private String mDownloadedSize_str = null;

    private UpgradeEntity(Context ctx) {
        mUpgradeEntityPreferences = ctx.getSharedPreferences(UPGRADE_ENTITY, Context.MODE_PRIVATE);
        // If the stored int matches no state, the loop changes nothing and mStatus keeps its
        // INITIAL default.
        int stateValue = mUpgradeEntityPreferences.getInt(UPGRADE_ENTITY_STATE, State.INITIAL.getValue());
        for (State temp : State.values()) {
            if (temp.value == stateValue) {
                mStatus = temp;
            }
        }

        // a stored CHECKING state is not restored
        if (mStatus == State.CHECKING) {
            // ParseUpgrade only acts in CHECKING, so a restored CHECKING would leave the object
            // waiting on a reply; a caller must call setStatus(CHECKING) again to start a new
            // check.
            mStatus = State.INITIAL;
        }

        // In INITIAL nothing else is restored, because initial() and ParseUpgrade clear the whole
        // file and leave those fields empty.
        if (mStatus != State.INITIAL) {
            mTotleSize = mUpgradeEntityPreferences.getInt(UPGRADE_ENTITY_FILE_TOTAL_SIZE, 0);
            mDownloadurl = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_DOWNLOAD_URL, "");
            mFilesize = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_FILE_SIZE, "");
            mMd5 = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_FILE_MD5, "");
            // The key is the default path constant itself. If no path was stored, it is derived
            // from the stored MD5, e.g. MD5 "9f3a" gives the sd-card root plus "9f3a.zip".
            mLocalUpdateFileName = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_FILE_LOCAL_NAME, 
                                  isHexDigest(mMd5) ? Config.GIONEE_LOCAL_SDCARD_ROOT + mMd5 + ".zip"
                                          : UPGRADE_ENTITY_FILE_LOCAL_NAME);
            Log.d(TAG, "UpgradeEntity(): mLocalUpdateFileName=" + mLocalUpdateFileName);
            mVersion = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_VERSION, "");
            mInternalVer = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_INTERNAL_VERSION, "");
            mDesc = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_DESC, "");
            mReleaseNote = mUpgradeEntityPreferences.getString(UPGRADE_ENTITY_RELEASENOTE, "");
        }
    }

    public String getMd5() {
        return mMd5;
    }

    private static boolean isHexDigest(String s) {
        // The pattern needs at least one character, so an empty MD5 fails and callers fall back to
        // the temporary name.
        return s != null && s.matches("[0-9a-fA-F]+");
    }
    
    public String getLocalFileName() {
    	return mLocalUpdateFileName;
    }
    
    /* 修改下载升级包的路径，由调用方传入目录 */
    public void setLocalFileName(String path) {
    	
    	// A null or empty directory leaves both the field and the stored path unchanged.
    	if(path == null || path.length() == 0) {
    		Log.e(TAG,"path is null");
    		return;
    	}
    	
    	// Adding the separator lets "/sdcard/ota" and "/sdcard/ota/" give the same result, e.g.
    	// "/sdcard/ota/9f3a.zip".
    	if(!path.endsWith("/")) {
    		path += "/";
    	}
    	
    	if(mMd5 != null && isHexDigest(mMd5)) {
    		mLocalUpdateFileName = path + mMd5 + ".zip";
    		// Storing the path lets the constructor restore it in a later process before it falls
    		// back to the MD5-derived default.
    		mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_FILE_LOCAL_NAME,mLocalUpdateFileName).commit();
    	    Log.d(TAG, "setLocalFileName(): mLocalUpdateFileName=" + mLocalUpdateFileName);
    	}
    	else {
    		mLocalUpdateFileName = path +"update.temp";
    		mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_FILE_LOCAL_NAME,mLocalUpdateFileName).commit();
    	    Log.d(TAG, "setLocalFileName(): mMd5 is null ,mLocalUpdateFileName=" + mLocalUpdateFileName);
    	    Log.e(TAG," mMd5 is null");
    	}
    }
    
    public void renameUpgradeFile() {
    	// The target is the current name plus ".zip", e.g. "update.temp" becomes
    	// "update.temp.zip". The field is left unchanged, so later calls still use the source
    	// name.
    	String dstFileName = mLocalUpdateFileName + ".zip";
    	CommonHelper.rename(mLocalUpdateFileName, dstFileName);
    }
    
    public boolean isMd5OK() {
    	String filePath = mLocalUpdateFileName;
    	
		try {
			File file = new File(filePath);
			// A missing file returns false without hashing.
			if(file.exists()) {
				String fileMd5 = getFileMd5(file);
				// getFileMd5 yields lowercase hex, so the comparison ignores case to accept an
				// uppercase digest from the server.
				if(fileMd5.equalsIgnoreCase(mMd5)) {
					return true;
				}else {
					return false;
				}
			}
		}
		catch(Exception e) {
			// The RuntimeException that getFileMd5 throws on read errors ends here, so an
			// unreadable file also yields false.
			e.printStackTrace();
		}
		return false;
    }

    public static UpgradeEntity getInstance(Context ctx) {
        // Created on the first call; the Context passed later is ignored because the instance is
        // reused.
        if (null == mUpgradeEntity)
            mUpgradeEntity = new UpgradeEntity(ctx);
        return mUpgradeEntity;
    }

    public int getDownloadedSize() {
        int result = 0;
        File f = new File(mLocalUpdateFileName);
        if (f.exists()) {
            // Progress is the length of the file on disk, so it stays correct across restarts
            // without storing a counter; a missing file counts as 0.
            result = (int)f.length();
        }
        return result;
    }

    public State getStatus() {
        return mStatus;
    }

    public int getTotleSize() {
        return mTotleSize;
    }

    public void setTotleSize(int totleSize) {
        mTotleSize = totleSize;
        // commit() writes synchronously, so the value is on disk when this returns.
        mUpgradeEntityPreferences.edit().putInt(UPGRADE_ENTITY_FILE_TOTAL_SIZE, mTotleSize).commit();
    }

    public void setStatus(State status) {
        mStatus = status;
        // Persisted so the constructor can resume a download or install after a restart.
        mUpgradeEntityPreferences.edit().putInt(UPGRADE_ENTITY_STATE, status.getValue()).commit();
    }

    public State getFileStatus() {
        return mFileStatus;
    }

    public String getDesc() {
        return mDesc;
    }

    private void addDesc(String desc) {
        // Appends rather than replaces; ParseUpgrade clears mDesc first, so after a check it holds
        // just the server text.
        if (null == mDesc)
            mDesc = "";
        mDesc += desc;
        mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_DESC, mDesc).commit();
    }

    public String getDownloadurl() {
        return mDownloadurl;
    }

    public boolean CheckDownloadFileOK() {
        return isMd5OK();
    }

    protected static String getFileMd5(File file) {
        byte[] digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[8192];
        int len;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            try {
                // Reads in 8 KB chunks so large packages are not loaded into memory at once; the
                // loop ends when read returns -1 at end of file.
                while ((len = in.read(buffer)) > 0) {
                    digester.update(buffer, 0, len);
                }
                digest = digester.digest();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing MD5 provider or an IO error, is rethrown unchecked
            // with the file path in the message.
            throw new RuntimeException("Unable to compute MD5 of \"" + file + "\"", e);
        }
        return digest != null ? byteArrayToHexString(digest) : null;
    }

    private static String byteArrayToHexString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte element : data) {
            int v = element;
            // Each byte gives two lowercase hex digits. For byte 0xAB, which is -85 as an int, the
            // high nibble (0xA0 >> 4) gives "a" and the low nibble gives "b"; masking first drops
            // the sign-extended bits, so a 16-byte MD5 gives 32 characters.
            result.append(Integer.toHexString((v & 0xf0) >> 4));
            result.append(Integer.toHexString(v & 0x0f));
        }
        return result.toString();
    }

    /**
     * Resets memory and clears the whole preference file, stored state and local path included.
     * mInternalVer and mLocalUpdateFileName keep their values in memory.
     */
    public void initial() {
        mStatus = State.INITIAL;
        mDownloadurl = "";
        mMd5 = "";
        mVersion = "";
        mDesc = "";
        mFilesize = "";
        mReleaseNote = "";
        mTotleSize = 0;
        mDownloadedSize = 0;
        mUpgradeEntityPreferences.edit().clear().commit();

    }

    // parses resultcode, or url, fsize, desc, md5, vc, vn and releaseNote
    public void ParseUpgrade(Context ctx, String result) {
        // Replies are only taken while a check is running; in any other status the call does
        // nothing.
        if (State.CHECKING == mStatus) {
            mVersion = "";
            mInternalVer = "";
            mDownloadurl = "";
            mDesc = "";
            mMd5 = "";
            mFilesize = "";
            mTotleSize = 0;
            mDownloadedSize = 0;
            mReleaseNote = "";
            mCheckResult = INIT_VALUE;
            // Clearing first means a failed or empty reply leaves no fields from an earlier
            // package.
            mUpgradeEntityPreferences.edit().clear().commit();
            if (null == result)
                mStatus = State.INITIAL;
            else {
                try {
                    JSONObject jsobjRes = new JSONObject(result);
                    Log.v(TAG,jsobjRes + "");
                    try {
                        // A reply with "resultcode" is a check result such as NO_NEW_VERSION, and
                        // no package fields are read. When the key is missing, getInt throws and
                        // the catch reads the package fields.
                        mCheckResult = jsobjRes.getInt("resultcode");
                    } catch (JSONException e) {
                        // url, desc, md5, fsize, vc and vn are required; if any is missing the
                        // exception reaches the outer catch and the result becomes
                        // UNKNOWN_PARSE_ERROR.
                        mDownloadurl = jsobjRes.getString("url");
                        try {
                            // A size that is not an int, such as "12.5", leaves mTotleSize at 0,
                            // but the raw text is still kept in mFilesize.
                            mTotleSize = Integer.parseInt(jsobjRes.getString("fsize"));
                        } catch (Exception ex) {
                            mTotleSize = 0;
                        }
                        Log.v(TAG,"mDownloadurl=" + mDownloadurl);
                        addDesc(jsobjRes.getString("desc"));
                        mMd5 = jsobjRes.getString("md5");
                        Log.d(TAG,"mMd5" + mMd5);
                        mFilesize = jsobjRes.getString("fsize");
                        mInternalVer = jsobjRes.getString("vc");
                        setVersion(jsobjRes.getString("vn"));
                        Log.v(TAG,"vn=" + jsobjRes.getString("vn"));
                        try {
                        	setReleaseNote(jsobjRes.getString("releaseNote"));
                        	Log.v(TAG,"releaseNote = " + mReleaseNote);
                        } catch(JSONException ex) {
                        	// releaseNote is optional; when it is missing an empty note is stored.
                        	setReleaseNote("");
                        }

                    }
                } catch (JSONException e) {
                    System.out.println("Json parse error");
                    mCheckResult = UNKNOWN_PARSE_ERROR;
                    e.printStackTrace();
                }

                // E.g. {"resultcode":1} gives 1 and returns to INITIAL. A full package reply
                // leaves mCheckResult at INIT_VALUE and moves on to READY_TO_DOWNLOAD.
                if (mCheckResult > 0)
                    mStatus = State.INITIAL;
                else {
                    mStatus = State.READY_TO_DOWNLOAD;
                    if (mMd5 != null && isHexDigest(mMd5)) {
                        // The path is not stored here; after a restart the constructor derives the
                        // same name again from the stored MD5.
                        mLocalUpdateFileName = Config.GIONEE_LOCAL_SDCARD_ROOT + mMd5 + ".zip";
                    }
                }
                
                // Every field is written again because the earlier clear() erased them. addDesc,
                // setVersion and setReleaseNote already committed some of them.
                mUpgradeEntityPreferences.edit().putInt(UPGRADE_ENTITY_STATE, mStatus.getValue()).commit();
                mUpgradeEntityPreferences.edit().putInt(UPGRADE_ENTITY_FILE_TOTAL_SIZE, mTotleSize).commit();
                mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_DESC, mDesc).commit();
                
                mUpgradeEntityPreferences.edit()
                        .putString(UPGRADE_ENTITY_INTERNAL_VERSION, mInternalVer).commit();
                mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_FILE_SIZE, mFilesize).commit();
                mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_VERSION, mVersion).commit();
                mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_FILE_MD5, mMd5).commit();
                mUpgradeEntityPreferences.edit()
                        .putString(UPGRADE_ENTITY_DOWNLOAD_URL, mDownloadurl).commit();
                mUpgradeEntityPreferences.edit()
                        .putString(UPGRADE_ENTITY_RELEASENOTE, mReleaseNote).commit();
                        
            }
        }
    }

    private void addFileSize(String filesize) {
        // Takes the text before the first "M", e.g. "350M" gives 350. Text without leading digits,
        // such as "M5", throws NumberFormatException.
        String strfile = filesize.split("M")[0];
        mTotleSize = Integer.parseInt(strfile);
        mUpgradeEntityPreferences.edit().putInt(UPGRADE_ENTITY_FILE_TOTAL_SIZE, mTotleSize).commit();
    }
    
    public void setVersion(String v) {
    	mVersion = v;
    	mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_VERSION, v).commit();    	
    }
    
    public void setReleaseNote(String s) {
    	mReleaseNote = s;
    	mUpgradeEntityPreferences.edit().putString(UPGRADE_ENTITY_RELEASENOTE, s).commit();
    }
    
    public String getReleaseNote() {
    	return mReleaseNote;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getInteranlVersion() {
        return mInternalVer;
    }
}
