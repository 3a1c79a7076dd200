package com.zennenia.tc.filter.additionalfilter.state.personal;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.filter.additionalfilter.state.AdditionalFilterState;
import com.zennenia.tc.filter.additionalfilter.state.DateFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.DateTimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterState;
import com.zennenia.tc.filter.additionalfilter.state.ListFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterState;
import com.zennenia.tc.filter.additionalfilter.state.StringFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TimeFilterStateParam;
import com.zennenia.tc.filter.additionalfilter.state.TreeFilterState;

import java.util.List;

/**
 * Состояние табличных фильтров персональной карточки.
 * Поля неизменяемы; изменение состояния = создание нового snapshot.
 */
public record PersonalAdditionalFilterState(
        TreeFilterState<PersonalDataItem> department,
        ListFilterState positions,
        StringFilterState carModels,
        StringFilterState note,
        ListFilterState photoAvail,
        ListFilterState isOperator,
        List<StringFilterStateParam> sideParamString,
        List<ListFilterStateParam> sideParamBool,
        List<ListFilterStateParam> sideParamList,
        List<DateFilterStateParam> sideParamDate,
        List<TimeFilterStateParam> sideParamTime,
        List<DateTimeFilterStateParam> sideParamDateTime,
        int filtersCount
) implements AdditionalFilterState {}
