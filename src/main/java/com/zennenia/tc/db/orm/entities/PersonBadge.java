/*
 * Holds two nullable Integer badge values, badge and badgeb, which are fixed at construction and
 * read through getters.
 */
package com.zennenia.tc.db.orm.entities;

public class PersonBadge {
    private final Integer badge;
    private final Integer badgeb;

    public PersonBadge(Integer badge, Integer badgeb) {
        this.badge = badge;
        this.badgeb = badgeb;
    }

    public Integer getBadge() {
        return badge;
    }

    public Integer getBadgeb() {
        return badgeb;
    }
}
