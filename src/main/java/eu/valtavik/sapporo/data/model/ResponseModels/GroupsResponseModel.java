/*
 * Group list response with a total count; list() returns the groups field unchanged, which may be
 * null.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.Group;

import java.util.List;

public class GroupsResponseModel extends ListResponseModel {
    private List<Group> groups;
    public final int total;

    public List<Group> list() {
        return groups;
    }

    public GroupsResponseModel(List<Group> groups, int total) {
        this.groups = groups;
        this.total = total;
    }

}
