/*
 * Plain holder for one text message's address, formatted date, body and type, plus a list of
 * further messages when an instance is used as a group.
 */
package gn.com.android.update.msgbackup;

import java.util.ArrayList;

/**
 * One text message (address, formatted date, body, type); an instance used as a container also
 * holds the list of one thread's messages.
 */
public class SmsInfoModel {

    private String mSmsAddress;
    private String mSmsDate;
    private String mSmsBody;
    private int mSmsType;

    /**
     * Created empty with the object, so it is never null; getSmsInfoModels hands out this same
     * list, not a copy.
     */
    private ArrayList<SmsInfoModel> mSmsInfoModels = new ArrayList<SmsInfoModel>();

    public String getSmsAddress() {
        return mSmsAddress;
    }

    public void setSmsAddress(String smsAddress) {
        mSmsAddress = smsAddress;
    }

    public String getSmsDate() {
        return mSmsDate;
    }

    public void setSmsDate(String smsDate) {
        mSmsDate = smsDate;
    }

    public String getSmsBody() {
        return mSmsBody;
    }

    public void setSmsBody(String smsBody) {
        mSmsBody = smsBody;
    }

    public int getSmsType() {
        return mSmsType;
    }

    public void setSmsType(int smsType) {
        mSmsType = smsType;
    }

    public void addSmsInfoModel(SmsInfoModel model) {
        mSmsInfoModels.add(model);
    }

    public ArrayList<SmsInfoModel> getSmsInfoModels() {
        return mSmsInfoModels;
    }

    /**
     * Counts the held messages, not this object's own fields.
     */
    public int getCount() {
        return mSmsInfoModels.size();
    }

    /**
     * Empties the list only; this object's own message fields are kept.
     */
    public void resetSmsInfoModels() {
        mSmsInfoModels.clear();
    }
}
