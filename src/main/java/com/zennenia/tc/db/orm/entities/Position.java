package com.zennenia.tc.db.orm.entities;

import lombok.Getter;

/**
 * An entry of the positions list (POSITIONS_LIST).
 */
@Getter
public class Position {
    /**
     * The id and the position text are fixed at construction; Lombok supplies only getters.
     */
    private final int id;
    private final String position;

    public Position(int id, String position) {
        this.id = id;
        this.position = position;
    }
}
