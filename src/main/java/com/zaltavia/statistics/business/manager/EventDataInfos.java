/*
 * Pairs one table's packed record bytes with their record count; DataManager appends the bytes and
 * adds the count to the body total.
 */
package com.zaltavia.statistics.business.manager;

/**
 * 一个表打包好的上传数据: 记录字节及记录条数
 */
public class EventDataInfos {

    private byte[] mEventDataArray;
    private short mEventSum;

    public EventDataInfos(byte[] eventDataArray, short eventSum) {
        mEventDataArray = eventDataArray;
        mEventSum = eventSum;
    }

    public byte[] getmEventDataArray() {
        return mEventDataArray;
    }

    public short getmEventSum() {
        return mEventSum;
    }
}
