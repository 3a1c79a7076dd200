/*
 * An immutable pair of a user's numeric ID and a non-null login.
 */
package com.zennenia.tc.personal.userentityrights;

import java.util.Objects;

public record UserEntityRightsUser(int id, String login) {

    public UserEntityRightsUser {
        Objects.requireNonNull(login);
    }
}
