/*
 * Shared contract for items that can be uploaded and synced, giving a display name, description,
 * icon, in-memory files, files saved through a DAO, and a dirty-flag setter.
 */
package eu.valtavik.sapporo.data.model.mdo;

import eu.valtavik.sapporo.data.model.MdoUploadable;
import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.room_database.daos.MdoDao;

import java.util.List;

public interface TaskOrCategory extends MdoUploadable<ResponseModel>, SyncServiceTarget {
    String getItemName();

    List<MdoFile> getFiles();

    String getDescription();

    int getIconResource();

    List<MdoFile> getSavedFiles(MdoDao mdoDao);

    void addFile(MdoFile file);

    void setNeedsUpdate(boolean needsUpdate);
}
