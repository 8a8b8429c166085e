/*
 * Contact page response in which list() and getUsers hand out the same users list. The present,
 * absent and total counts arrive alongside it and are not checked against the list.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

import eu.valtavik.sapporo.data.model.User;

import java.util.List;

public class ContactResponseModel extends ListResponseModel<User> {
    private List<User> users;
    private int present;
    private int absent;
    private int total;

    @Override
    public List<User> list() {
        return users;
    }

    public List<User> getUsers() {
        return users;
    }

    public int getPresent() {
        return present;
    }

    public int getAbsent() {
        return absent;
    }

    public int getTotal() {
        return total;
    }
}
