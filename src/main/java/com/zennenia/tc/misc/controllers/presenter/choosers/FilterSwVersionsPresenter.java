/*
 * Software version filter: the chooser lists all firmware versions from the controller info
 * repository under one localized root and returns the picked versions as strings.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.misc.controllers.exceptions.AccessDBException;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class FilterSwVersionsPresenter extends BaseFilterWithChooserPresenter<String> {

    public FilterSwVersionsPresenter(ChooserFilterPanelView view) {
        super(view);
    }

    /**
     * The version set is copied into a list under the root, empty or not; an SQLException is
     * wrapped in AccessDBException with a localized message, so no chooser opens.
     */
    private ObjectsChooser createObjectChooser(Collection<Object> selected) throws AccessDBException {
        Map<Object, Collection<Object>> map = new HashMap<>();
        try {
            Set<String> fwVersions = RepositoryProvider.getInstance().getRepository(ControllerInfoRepository.class).getAllFwVersions();
            map.put(Common.getStr("SwVerChooserFrame.Root"), new ArrayList<>(fwVersions));
        } catch (SQLException e) {
            throw new AccessDBException(Common.getStr("Common.errorAccessingDb"), e);
        }
        return new ObjectsChooser(Common.getStr("SwVerChooserFrame.DefaultTitle"), map, selected);
    }

    @Override
    protected @Nullable Set<String> getChooserResult() throws AccessDBException {
        ObjectsChooser chooser = createObjectChooser(new HashSet<>(setItems));
        chooser.setVisible(true);
        if (chooser.getCloseAction() == ObjectsChooser.CloseAction.OK) {
            return chooser.getSelectedObjects().stream().map(obj -> ((String) obj)).collect(Collectors.toSet());
        }
        return null;
    }
}
