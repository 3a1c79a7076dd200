/*
 * Controller model filter: the chooser tree is built from the branch ids recorded in the
 * controller info repository, each turned into its device model under one localized root. A
 * database error surfaces as AccessDBException, which the base class reports to the user.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.misc.controllers.exceptions.AccessDBException;
import com.zennenia.tc.misc.controllers.exceptions.ObjectChooserException;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;
import com.zennenia.tc.tools.editor.ObjectsChooser;
import com.zennenia.tc.unit1.fw.ControllerModel;
import com.zennenia.tc.unit1.fw.DevVar;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class FilterModelsPresenter extends BaseFilterWithChooserPresenter<ControllerModel> {


    public FilterModelsPresenter(ChooserFilterPanelView view) {
        super(view);
    }

    private ObjectsChooser createObjectChooser(Collection<Object> selected) throws ObjectChooserException {
        return new ObjectsChooser(Common.getStr("ModelsChooserFrame.DefaultTitle"), createModelsTreeForObjectChooser(), selected);
    }

    /**
     * With no branch ids recorded the tree is an empty map, so the chooser gets no root at all; an
     * SQLException is wrapped in AccessDBException with a localized message.
     */
    private Map<Object, Collection<Object>> createModelsTreeForObjectChooser() throws ObjectChooserException {
        Set<Integer> allAvailableBranchId;
        try {
            allAvailableBranchId = RepositoryProvider.getInstance().getRepository(ControllerInfoRepository.class).getAllBranchIdSet();
            if (allAvailableBranchId.isEmpty()) {
                return new HashMap<>();
            }
        } catch (SQLException e) {
            throw new AccessDBException(Common.getStr("Common.errorAccessingDb"), e);
        }
        return createAvailableModelsTree(allAvailableBranchId);
    }

    /**
     * Keys collect in a set, so several branch ids mapping to the same model give one entry; for
     * example, ids 3 and 7 of the same model produce a single child. The map holds exactly one
     * root entry whose children are the distinct models.
     */
    private Map<Object, Collection<Object>> createAvailableModelsTree(Set<Integer> allAvailableBranchId) {
        Map<Object, Collection<Object>> availableModelsTree = new HashMap<>();
        Set<Object> keys = new HashSet<>();
        for (Integer branchId : allAvailableBranchId) {
            ControllerModel controllerModel = DevVar.branchIdToDeviceDetails(branchId).devModel();
            keys.add(controllerModel);
        }
        availableModelsTree.put(Common.getStr("ModelsChooserFrame.Root"), keys);
        return availableModelsTree;
    }

    @Override
    protected @Nullable Set<ControllerModel> getChooserResult() throws ObjectChooserException {
        ObjectsChooser chooser = createObjectChooser(new HashSet<>(setItems));
        chooser.setVisible(true);
        if (chooser.getCloseAction() == ObjectsChooser.CloseAction.OK) {
            return chooser.getSelectedObjects().stream().map(obj -> ((ControllerModel) obj)).collect(Collectors.toSet());
        }
        return null;
    }
}
