/*
 * Plain id and name pair used for both users and user groups in the picker lists, with a
 * no-argument constructor and setters.
 */
package kd.epm.far.business.common.other.dto;

/**
 * A picked user or user group: its id and name.
 */
public class UserAndGroupSelectItem {

    private Long id;
    private String name;

    public UserAndGroupSelectItem() {
    }

    public UserAndGroupSelectItem(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
