/*
 * Extends ReadableDataDetecter with a data-ready callback and a pending-data query.
 */
package app.core;

import qhs.interfaces.ReadableDataDetecter;

public interface PendingDataDetecter extends ReadableDataDetecter {
    void onDataReady();

    boolean hasPendingData();
}
