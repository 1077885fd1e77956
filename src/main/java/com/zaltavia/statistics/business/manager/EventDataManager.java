/*
 * Contract for building one table's upload batch, limited by today's byte budget and network type.
 */
package com.zaltavia.statistics.business.manager;

import android.content.Context;

import com.zaltavia.statistics.rule.Ruler;

public interface EventDataManager {
    
    EventDataInfos getEventDataArray(Context context, int uploadedBytesToday, int maxGprsUploadSizePerDay, int maxWifiUploadSizePerDay, Ruler ruler, int flowSum);

}
