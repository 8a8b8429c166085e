/*
 * Response with a total count and an array of group users.
 */
package eu.valtavik.sapporo.data.model.ResponseModels;

public class ListGroupUsersResponse extends ResponseModel {
    int total;
    GroupUser users[];

    public int getTotal() {
        return total;
    }

    public GroupUser[] getUsers() {
        return users;
    }

    /**
     * Copies each user's id in order into a same-length array, so users with ids 4 and 9 give [4,
     * 9].
     */
    public long[] userIds() {
        long[] l = new long[users.length];
        for (int i = 0; i < l.length; i++) {
            l[i] = users[i].id;
        }
        return l;
    }

    public class GroupUser {
        private long id;
        private String name;
    }
}
