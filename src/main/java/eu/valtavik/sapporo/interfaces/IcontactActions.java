/*
 * Delivers a list of users together with one of five integer codes for the contact action; the
 * Type annotation exists only in source.
 */
package eu.valtavik.sapporo.interfaces;

import eu.valtavik.sapporo.data.model.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface IcontactActions {

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
        int ADD_USER_MESSAGE = 1;
        int ADD_USER_CONTINUATION_MESSAGE = 2;
        int DELETE_USER_MESSAGE = 3;
        int SHOW_USERS = 4;
        int ADD_USERS_TO_CHAT = 5;
    }

    void contactsResult(List<User> users, @Type int type);
}
