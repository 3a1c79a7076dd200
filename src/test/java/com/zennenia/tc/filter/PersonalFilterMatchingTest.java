package com.zennenia.tc.filter;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterState;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterState;
import com.zennenia.tc.filter.additionalfilter.state.TreeFilterState;
import com.zennenia.tc.filter.additionalfilter.state.personal.PersonalAdditionalFilterState;
import com.zennenia.tc.filter.filtermodel.predicate.PersonalPredicateBuilder;
import com.zennenia.tc.filter.search.NameMatcherUtil;
import com.zennenia.tc.filter.utils.PredicateUtil;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the personnel filter decides whether an item matches: names by query words in order, the
 * other fields by substring or whole word, and the yes/no choices of the additional filter. No
 * database is needed.
 */
class PersonalFilterMatchingTest {

    @Test
    void nameMatchesQueryWordsInOrderSkippingOthers() {
        // "smi" and "edw" are prefixes matched in order, and "John" between them is skipped.
        assertTrue(NameMatcherUtil.matches("Smith John Edward", "smi edw", false));
        // words in the wrong order do not match
        assertFalse(NameMatcherUtil.matches("Smith John Edward", "edw smi", false));
        // whole words: a part of a word is not enough
        assertFalse(NameMatcherUtil.matches("Smith John Edward", "smi", true));
        // The hyphen separates "John" and "Edward" into two whole words.
        assertTrue(NameMatcherUtil.matches("Smith John-Edward", "john edward", true));
        // a blank query matches nothing
        assertFalse(NameMatcherUtil.matches("Smith", "  ", false));
    }

    @Test
    void highlightedRangesCoverEveryOccurrenceOnAFullMatch() {
        NameMatcherUtil.SearchQuery query = NameMatcherUtil.compileQuery("a b", false);
        // In "a x a b", "a" sits at 0 and 4 and "b" at 6, with exclusive ends; both a's are
        // highlighted, not only the one the match used.
        assertEquals(List.of(new NameMatcherUtil.TextRange(0, 1), new NameMatcherUtil.TextRange(4, 5),
                        new NameMatcherUtil.TextRange(6, 7)),
                NameMatcherUtil.findMatchingRanges("a x a b", query));
    }

    @Test
    void fieldsMatchBySubstringOrByWholeWord() {
        // The match ignores case, and a null field never matches.
        assertTrue(PredicateUtil.safeContains("Cargo VAN", "van"));
        assertFalse(PredicateUtil.safeContains(null, "van"));
        // The trailing period still counts as a word boundary after "car".
        assertTrue(PredicateUtil.matchWholeWords("my car.", "car"));
        assertFalse(PredicateUtil.matchWholeWords("cargo", "car"));
        // a search text ending in a separator need not end at a word boundary
        assertTrue(PredicateUtil.matchWholeWords("+44-20", "+44-"));
    }

    @Test
    void yesNoChoiceLetsThroughWhatIsSelected() {
        List<String> labels = List.of("With photo", "Without photo");
        // Nothing selected lets everything through, and so does selecting both labels; the first
        // label stands for true.
        assertTrue(PredicateUtil.matchesBooleanSelection(labels, List.of(), false));
        assertTrue(PredicateUtil.matchesBooleanSelection(labels, List.of("With photo"), true));
        assertFalse(PredicateUtil.matchesBooleanSelection(labels, List.of("With photo"), false));
        assertTrue(PredicateUtil.matchesBooleanSelection(labels, labels, false));
    }

    @Test
    void selectedDepartmentStaysVisibleUnderTheAdditionalFilter() {
        PersonalDataItem department = new PersonalDataItem(5, 0, "Sales", "", "", new ArrayList<>(), false,
                PersonalDataItem.EmpType.EMP, false, "", false, false);
        ListFilterState noChoice = new ListFilterState("", List.of(), List.of());
        StringFilterState noText = new StringFilterState("", "");
        PersonalPredicateBuilder builder = new PersonalPredicateBuilder(null);
        // The tree filter has the department itself selected, and every other part of the filter
        // is left empty.
        builder.setAdditionalFilterState(new PersonalAdditionalFilterState(
                new TreeFilterState<>("", null, List.of(department)), noChoice, noText, noText, noChoice, noChoice,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), 1));

        // With an empty search text, only the tree selection decides, and the selected department
        // passes.
        assertTrue(builder.buildFilterPredicate("", builder.captureFilterParameters()).test(department));
    }
}
