package com.zennenia.tc.param.appl.visitplaces;

import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.db.orm.repository.VisitPlaceRepo;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Visit places as the settings tab saves them: the whole list goes to the repository, which adds,
 * removes and changes rows. Logs in as the client does: needs MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class VisitPlacesTest {

    @BeforeAll
    static void loginLikeTheClient() {
        // Runs once before the tests; the repository needs the client's login.
        ClientLogin.asSeededOperator();
    }

    @Test
    void aPlaceAddedByTheListCanBeRemovedAgain() {
        VisitPlaceRepo repo = new VisitPlaceRepo();
        List<VisitPlace> places = repo.getPlaces();
        // The nanoTime suffix keeps the name unique, so getByName finds this test's row and not
        // one left from an earlier run.
        String name = "Reception " + System.nanoTime();
        // A null ID marks the place as new; the repository gives it an ID on saving.
        places.add(new VisitPlace(null, name, "", -1, new HashSet<>(), false, false));
        repo.setPlaces(places);
        assertNotNull(repo.getByName(name).id);

        // Removing the place from the same list and saving that list again must delete its row.
        places.removeIf(place -> place.name.equals(name));
        repo.setPlaces(places);

        assertTrue(repo.getPlaces().stream().noneMatch(place -> place.name.equals(name)));
    }
}
