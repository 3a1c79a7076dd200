package com.zennenia.tc.guests;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How the guest management tab classes a guest card (active, expired, closed) from its issue and
 * expiry times, and how it sorts the cards: issued cards first in either direction.
 */
class GuestCardRulesTest {

    /**
     * This is one hour in milliseconds; the one-hour margins keep the statuses fixed while the
     * test runs.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * A null issue time is a card that is not issued.
     */
    private static GuestCard card(int id, Date cre, Date exp) {
        return new GuestCard(id, null, cre, exp, "guest " + id, 0);
    }

    @Test
    void statusFollowsIssueAndExpiryTimes() {
        Date now = new Date();
        assertEquals(GuestCard.Status.ACTIVE, card(1, now, new Date(now.getTime() + HOUR)).getStatus());
        // With no expiry time, an issued card stays active.
        assertEquals(GuestCard.Status.ACTIVE, card(2, now, null).getStatus());
        assertEquals(GuestCard.Status.EXPIRED, card(3, now, new Date(now.getTime() - HOUR)).getStatus());
        // a card that is not issued is closed, whatever its old expiry time says
        assertEquals(GuestCard.Status.CLOSED, card(4, null, new Date(now.getTime() - HOUR)).getStatus());
    }

    @Test
    void prolongingAnExpiredCardMakesItActiveAgain() {
        Date now = new Date();
        GuestCard c = card(1, now, new Date(now.getTime() - HOUR));
        // The status follows the current expiry time, not the one the card was built with.
        c.setDateExp(new Date(now.getTime() + HOUR));
        assertEquals(GuestCard.Status.ACTIVE, c.getStatus());
    }

    @Test
    void twoEntriesOfTheSameCardAreOneCardInASet() {
        Date now = new Date();
        // Only the id decides equality: the same id with different issue times is one card.
        Set<GuestCard> cards = new HashSet<>(List.of(card(7, now, null), card(7, null, null)));
        assertEquals(1, cards.size());
    }

    @Test
    void sortingByIssueTimeKeepsFreeCardsLastInBothDirections() {
        Date now = new Date();
        GuestCard early = card(1, new Date(now.getTime() - 2 * HOUR), null);
        GuestCard late = card(2, new Date(now.getTime() - HOUR), null);
        GuestCard free = card(3, null, null);

        // The starting order is scrambled, with the free card first.
        List<GuestCard> cards = new ArrayList<>(List.of(free, late, early));
        cards.sort(GuestCardsHolder.SortMode.BY_DATE_CRE.getComparator(GuestCardsHolder.SortDirection.ASCENDING));
        assertEquals(List.of(early, late, free), cards);

        cards.sort(GuestCardsHolder.SortMode.BY_DATE_CRE.getComparator(GuestCardsHolder.SortDirection.DESCENDING));
        // Descending order reverses only the issued cards; the free card stays last.
        assertEquals(List.of(late, early, free), cards);
    }
}
