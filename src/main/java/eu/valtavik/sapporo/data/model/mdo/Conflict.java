/*
 * Stores the server's version of a task that clashed with a local one, keyed by the task's id and
 * linked to a JobPackage row through fk_job_id. The remote task's files and options are written as
 * Gson JSON strings in the constructor. After a Room query, Loader.conflict() must be called to
 * put those lists back on the remote task. The local task and the two choice flags are not stored.
 */
package eu.valtavik.sapporo.data.model.mdo;

import android.text.TextUtils;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

@Entity(foreignKeys = @ForeignKey(entity = JobPackage.class, parentColumns = "job_id",
        childColumns = "fk_job_id"))
public class Conflict {

    @Embedded
    private Task remote;

    @Ignore
    public Task local;

    /**
     * These flags are not stored, so they are true on every new or freshly loaded instance.
     */
    @Ignore
    public boolean localResponse = true;
    @Ignore
    public boolean localComment = true;

    @PrimaryKey
    private long pk;

    @ColumnInfo(name = "fk_job_id")
    private Long job_id;

    private String filesJson;
    private String optionsJson;

    public Conflict() {
    }

    @Ignore
    public Conflict(Task remote) {
        this.remote = remote;
        // The primary key is the remote task's id, so each task can have at most one stored
        // conflict.
        this.pk = remote.getId();
        Gson gson = new Gson();
        this.filesJson = gson.toJson(remote.getFiles());
        this.optionsJson = gson.toJson(remote.getOptions());
    }

    public Task getRemote() {
        return remote;
    }

    public void setRemote(Task remote) {
        this.remote = remote;
    }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public Long getJob_id() {
        return job_id;
    }

    public void setJob_id(Long job_id) {
        this.job_id = job_id;
    }

    public String getFilesJson() {
        return filesJson;
    }

    public void setFilesJson(String filesJson) {
        this.filesJson = filesJson;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    public static class Loader {
        @Embedded
        public Conflict conflict;

        /**
         * Parses the JSON columns back into lists and sets them on the remote task. A null or
         * empty column leaves that list on the task as Room built it.
         */
        public Conflict conflict() {
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(conflict.filesJson)) {
                Type listType = new TypeToken<List<MdoFile>>() {}.getType();
                List<MdoFile> allAttachments = gson.fromJson(conflict.filesJson, listType);
                conflict.getRemote().setFiles(allAttachments);
            }

            if (!TextUtils.isEmpty(conflict.optionsJson)) {
                Type listType = new TypeToken<List<SelectionListOption>>() {}.getType();
                List<SelectionListOption> allOptions = gson.fromJson(conflict.optionsJson, listType);
                conflict.getRemote().setOptions(allOptions);
            }
            return conflict;
        }
    }
}
