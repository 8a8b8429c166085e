/*
 * Response holding user locations; getUsers returns a new empty list when users is null, and
 * setUsers replaces the stored list with the given reference.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.UserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationList extends ResponseModel {

    private List<UserLocation> users;

    public List<UserLocation> getUsers() {
        return users == null ? new ArrayList<UserLocation>() : users;
    }

    public void setUsers(List<UserLocation> users) {
        this.users = users;
    }
}
