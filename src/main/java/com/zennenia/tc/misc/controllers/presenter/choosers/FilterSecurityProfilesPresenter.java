/*
 * Security profile filter: the chooser offers every profile name from the security profile
 * repository under one localized root and returns the chosen names as strings.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.SecurityProfileRepository;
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

public class FilterSecurityProfilesPresenter extends BaseFilterWithChooserPresenter<String> {

    public FilterSecurityProfilesPresenter(ChooserFilterPanelView view) {
        super(view);
    }

    /**
     * Names are copied into a list under the root even when there are none, so an empty repository
     * still yields a root with no children; an SQLException becomes AccessDBException before any
     * dialog is built.
     */
    private ObjectsChooser createObjectChooser(Collection<Object> selected) throws AccessDBException {
        Map<Object, Collection<Object>> map = new HashMap<>();
        try {
            Set<String> securityProfilesName = RepositoryProvider.getInstance().getRepository(SecurityProfileRepository.class).getSecurityProfilesNames();
            map.put(Common.getStr("SecurityProfilesChooserFrame.Root"), new ArrayList<>(securityProfilesName));
        } catch (SQLException e) {
            throw new AccessDBException(Common.getStr("Common.errorAccessingDb"), e);
        }
        return new ObjectsChooser(Common.getStr("SecurityProfilesChooserFrame.DefaultTitle"), map, selected);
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
