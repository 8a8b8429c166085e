package eu.valtavik.sapporo.room_database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Table of the MDO database schema; no code reads or writes it.
 */
@Entity
public class OfflineData {
    @PrimaryKey(autoGenerate = true)
    public long id;
}
