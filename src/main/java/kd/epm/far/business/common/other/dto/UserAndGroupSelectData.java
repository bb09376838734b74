/*
 * Mutable pair of lists for the user picker, one of users and one of user groups. Both start
 * empty.
 */
package kd.epm.far.business.common.other.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The users and user groups of the user picker: those it starts with, and those picked.
 */
public class UserAndGroupSelectData {

    private List<UserAndGroupSelectItem> users = new ArrayList<>();
    private List<UserAndGroupSelectItem> userGourps = new ArrayList<>();

    public List<UserAndGroupSelectItem> getUsers() {
        return users;
    }

    public void setUsers(List<UserAndGroupSelectItem> users) {
        // Replaces the list as given; passing null makes getUsers return null.
        this.users = users;
    }

    public List<UserAndGroupSelectItem> getUserGourps() {
        return userGourps;
    }

    public void setUserGourps(List<UserAndGroupSelectItem> userGourps) {
        // Replaces the list as given; passing null makes getUserGourps return null.
        this.userGourps = userGourps;
    }
}
