/*
 * Plain pair of ids with no checks; either value may be null.
 */
package com.dalrovel.russiac2c.model;

/**
 * One entry of groups.json: a Facebook user id and the id of the group that user posts to.
 */
public class Group {
    public String userId;
    public String groupId;

    public Group(String userId, String groupId) {
        this.userId = userId;
        this.groupId = groupId;
    }
}
