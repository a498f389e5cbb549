/*
 * Holds a course's video URL; the field name is its JSON key.
 */
package com.tormerex.shop.model.entity;

/**
 * courseinfo 返回的课程信息
 */
public class CourseEntity {

    private String video_url;

    public String getVideo_url() {
        return video_url;
    }
}
