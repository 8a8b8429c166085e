/*
 * Room entity keyed on the task id plus the option value, so a value can appear only once per
 * task. The value is kept non-null because it is part of the key.
 */
package eu.valtavik.sapporo.data.model.mdo;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One choice of a selection list task, stored per task.
 */
@Entity(primaryKeys = {"fk_task_id", "value"})
public class SelectionListOption {
    private long fk_task_id;
    @NonNull
    private String value = "";

    public long getFk_task_id() {
        return fk_task_id;
    }

    public void setFk_task_id(long fk_task_id) {
        this.fk_task_id = fk_task_id;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public void setValue(@NonNull String value) {
        this.value = value;
    }
}
