/*
 * Common parent that lets each event type turn itself into ContentValues.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

public abstract class BaseEvent {

    public abstract ContentValues toContentValues();
}
