package com.nokia.components.user;

/**
 * A group of users.
 */
public class Group {

    private long gid;

    private String name;

    /**
     * Constructor.
     * 
     * @param gid Group ID
     * @param name Group name
     */
    public Group(long gid, String name) {
        this.gid = gid;
        this.name = name;
    }

    /**
     * @return the group ID
     */
    public long getGid() {
        return gid;
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }
}
