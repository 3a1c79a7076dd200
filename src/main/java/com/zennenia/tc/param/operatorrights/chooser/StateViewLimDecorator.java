/*
 * Decorates a state view for PersonalDataItem nodes: the wrapped view draws first, then the label
 * text is replaced by a configurable mapper, toString by default.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;

import java.util.function.Function;

import javax.swing.JLabel;

public class StateViewLimDecorator<S>
        implements StateView<PersonalDataItem, S> {
    final StateView<PersonalDataItem, S> decorated;

    private Function<PersonalDataItem, String> mapper = PersonalDataItem::toString;

    public StateViewLimDecorator(StateView<PersonalDataItem, S> decorated) {
        this.decorated = decorated;
    }

    @Override
    public void draw(JLabel label, PersonalDataItem object, S state) {
        decorated.draw(label, object, state);
        // Set after the delegate draws, so the mapper's text replaces any text the delegate wrote.
        String text = mapper.apply(object);
        label.setText(text);
    }

    /**
     * Sets cell renderer mapper function
     * @param mapper Mapping function producing the label text for an item
     */
    public void setCellRendererMapper(Function<PersonalDataItem, String> mapper) {
        this.mapper = mapper;
    }
}
