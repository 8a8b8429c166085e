/*
 * Room type converters for MDO entity columns. Each pair turns a field type into a stored Integer
 * or String and back by calling conversion helpers on the model classes, and Room picks a pair by
 * the field and column types.
 */
package eu.valtavik.sapporo.room_database;

import androidx.room.TypeConverter;

import eu.valtavik.sapporo.data.model.mdo.Category;
import eu.valtavik.sapporo.data.model.mdo.JobPackageStatusList;
import eu.valtavik.sapporo.data.model.mdo.MdoItem;
import eu.valtavik.sapporo.data.model.mdo.Task;
import eu.valtavik.sapporo.data.model.mdo.TaskType;

import java.util.List;

/**
 * Column conversions of the MDO entities.
 */
public class Converter {
    @TypeConverter
    public static Integer fromMode(MdoItem.Mode mode) {
        return MdoItem.Mode.toInteger(mode);
    }

    @TypeConverter
    public static MdoItem.Mode toMode(Integer mode) {
        return MdoItem.Mode.toMode(mode);
    }

    @TypeConverter
    public static String fromTaskType(TaskType type) {
        // Null maps to null in both directions here, so TaskType.fromType and toType never see
        // null.
        return type == null ? null : TaskType.fromType(type);
    }

    @TypeConverter
    public static TaskType toTaskType(String type) {
        return type == null ? null : TaskType.toType(type);
    }

    @TypeConverter
    public static String fromComment(Object comment) {
        return Task.fromOrig(comment);
    }

    @TypeConverter
    public static Object toComment(String comment) {
        return Task.toOrig(comment);
    }

    @TypeConverter
    public static String fromValues(String[] values) {
        // Each call makes a new Category.Data to run fromList and toList; a null array or column
        // stays null.
        return values == null ? null : new Category.Data().fromList(values);
    }

    @TypeConverter
    public static String[] toValues(String values) {
        return values == null ? null : new Category.Data().toList(values);
    }

    @TypeConverter
    public static String fromStatuses(List<JobPackageStatusList.JobPackageStatus> statuses) {
        // A null list is stored as a null column; on reading, the string goes to the converter as
        // is.
        return statuses == null ? null : JobPackageStatusList.JobPackageStatusTypeConverter.from(statuses);
    }

    @TypeConverter
    public static List<JobPackageStatusList.JobPackageStatus> toStatuses(String statuses) {
        return JobPackageStatusList.JobPackageStatusTypeConverter.to(statuses);
    }
}
