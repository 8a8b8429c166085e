/*
 * Shared contract: an id, pending file uploads, and merging from another target.
 */
package eu.valtavik.sapporo.data.model.mdo;

import java.util.List;

public interface SyncServiceTarget {
    long getId();
    List<MdoFile> getFilesNeedingUpload();
    void updateFrom(SyncServiceTarget item);
}
