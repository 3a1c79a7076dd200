/*
 * Maps annotated fields or classes to Swing editor panels and their captions. getEditor reads the
 * ComponentEditor annotation and picks an editor by exact string match on its value; without that
 * annotation getDefaultEditor chooses one from the element's type. Both paths return null when
 * nothing matches. getLabel and getLocale read a Locale annotation whose value and help are
 * resource keys resolved through Common.getStr. Each annotation lookup goes through getAnnotation,
 * so an annotation placed on a field's type counts the same as one on the field itself.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.commonevent.CommonEventType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.Cond;
import com.zennenia.tc.db.orm.entities.FullCondition;
import com.zennenia.tc.db.orm.provider.zones.ZoneType;
import com.zennenia.tc.db.orm.provider.zones.ZonesProvider;
import com.zennenia.tc.event.condhelpers.MonButtonCombo;
import com.zennenia.tc.event.condhelpers.OnScheduleSetEditor;
import com.zennenia.tc.hwtab.confedit.portmap.Port;
import com.zennenia.tc.login.ServerListDataHolder;
import com.zennenia.tc.login.ServerListDataItem;
import com.zennenia.tc.param.cctv.CCTVAxxonEditor;
import com.zennenia.tc.param.cctv.CCTVBewardEditor;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.param.cctv.CCTVMilestoneEditor;
import com.zennenia.tc.param.cctv.CCTVOnvifChanelEditor;
import com.zennenia.tc.param.cctv.CCTVTrassirEditor;
import com.zennenia.tc.param.monitoringparam.editor.NotShowEmployeeEditor;
import com.zennenia.tc.param.onec.OnecConnectionMethod;
import com.zennenia.tc.reports.fw2.IdFilterParamPanel;
import com.zennenia.tc.reportstab.reports.paylog.IdParamPanel;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.sideparam.SideParamType;
import com.zennenia.tc.sideparam.SideParamTypesManager;
import com.zennenia.tc.sound.SoundEffectEditor;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.users.UsersList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorsHolder {

    /**
     * Looks on the element first; only when it is a Field without the annotation does it fall back
     * to the field's declared type, so an annotation on the field wins over one on its type.
     */
    public static <T extends Annotation> T getAnnotation(AnnotatedElement element, Class<T> annotationClass) {
        T annotation = element.getAnnotation(annotationClass);
        if (annotation == null && element instanceof Field) {
            return ((Field) element).getType().getAnnotation(annotationClass);
        }
        return annotation;
    }

    /**
     * Resolves the type that getDefaultEditor inspects: a Class is returned as is, a Field gives
     * its declared type.
     */
    public static Class<?> getClass(AnnotatedElement element) {
        if (element instanceof Class) {
            return (Class) element;
        }
        if (element instanceof Field) {
            return ((Field) element).getType();
        }
        // Any other element kind, such as a Method or Parameter, yields null; getDefaultEditor
        // calls getTypeName on the result, so only classes and fields may reach it.
        return null;
    }


    public static SwingPanelDataEditor<?> getEditor(AnnotatedElement element) {
        // The annotation value is a fixed key; each branch compares it with String.equals, so case
        // and spacing must match exactly, e.g. "NumberEditor 1" but not "numbereditor 1".
        ComponentEditor componentEditor = getAnnotation(element, ComponentEditor.class);
        if (componentEditor == null) {
            return getDefaultEditor(element);
        }

        // Each call builds a new editor instance, so every element gets its own panel.
        if ("SoundEffectEditor".equals(componentEditor.value())) {
            return new SoundEffectEditor();
        }
        if ("ObjectsChooserWitchZones".equals(componentEditor.value())) {
            // The zone list is passed as a supplier, so ZonesProvider is queried when the chooser
            // asks for items rather than here.
            return new ObjectsChoosePanel<>(() -> ZonesProvider.getInstance().getAll());
        }
        if ("ObjectsChooserWitchCommonEvents".equals(componentEditor.value())) {
            return new ObjectsChoosePanel<>(CommonEventType::getAll);
        }
        if ("NotShowEmployeeEditor".equals(componentEditor.value())) {
            return new NotShowEmployeeEditor();
        }
        if ("TextField".equals(componentEditor.value())) {
            return new SwingPanelTextField();
        }
        if ("TextField 100".equals(componentEditor.value())) {
            SwingPanelTextField swingPanelTextField = new SwingPanelTextField();
            // Same field as the "TextField" key but with its text length capped at 100 via
            // setMaxTextLength.
            swingPanelTextField.setMaxTextLength(100);
            return swingPanelTextField;
        }
        if ("IpV4TextField".equals(componentEditor.value())) {
            return new SwingPanelIpV4Field();
        }
        if ("IdFilter AP".equals(componentEditor.value())) {
            // The three IdFilter keys differ only in their caption keys and in which
            // IdFilterParamPanel editor the callback creates; a new filter editor is built each
            // time the callback runs.
            return new IdParamPanel(
                    Common.getStr("ReportParamPanel.ApIdFilter.On"),
                    Common.getStr("ReportParamPanel.ApIdFilter.Id0"),
                    set -> new IdFilterParamPanel.ApFilterEditor().onEditIdSetFunc(set));
        }
        if ("IdFilter EMP".equals(componentEditor.value())) {
            return new IdParamPanel(
                    Common.getStr("ReportParamPanel.EmpIdFilter.On"),
                    Common.getStr("ReportParamPanel.EmpIdFilter.Id0"), set -> new IdFilterParamPanel.EmpFilterEditor(null).onEditIdSetFunc(set));
        }
        if ("IdFilter ALARM_ZONE".equals(componentEditor.value())) {
            return new IdParamPanel(
                    Common.getStr("AlarmZoneIdFilter.On"),
                    Common.getStr("AlarmZoneIdFilter.Id0"), set -> new IdFilterParamPanel.AlarmZoneFilterEditor().onEditIdSetFunc(set));
        }
        if ("PersonalFilterTreeChooser".equals(componentEditor.value())) {
            return new SwingPersonalFilterTreeChooser();
        }
        if ("MonButtonCombo".equals(componentEditor.value())) {
            // Items come from a supplier, so MonButtonCombo is read when the combo box fills
            // itself.
            return new SwingPanelComboBox<>(() -> MonButtonCombo.getAllItems().toArray());
        }
        if ("FloatTextField".equals(componentEditor.value())) {
            return new FloatTextField();
        }
        if ("OnScheduleSetEditor".equals(componentEditor.value())) {
            return new OnScheduleSetEditor();
        }
        if ("PortEditor".equals(componentEditor.value())) {
            // Ports use the preset from getPortTextField; the NumberEditor keys below pass
            // explicit bounds: 0 and Integer.MAX_VALUE, then 1 and Integer.MAX_VALUE, then 17 and
            // 99.
            return SwingPanelNumericField.getPortTextField();
        }
        if ("NumberEditor".equals(componentEditor.value())) {
            return new SwingPanelNumericField(0, Integer.MAX_VALUE);
        }
        if ("NumberEditor 1".equals(componentEditor.value())) {
            return new SwingPanelNumericField(1, Integer.MAX_VALUE);
        }
        if ("NumberEditor 17 99".equals(componentEditor.value())) {
            return new SwingPanelNumericField(17, 99);
        }
        if ("PasswordField".equals(componentEditor.value())) {
            return new SwingPanelPasswordField();
        }
        if ("SwingPanelIpCameraPresetEditor".equals(componentEditor.value())) {
            return new SwingPanelIpCameraPresetEditor();
        }
        if ("UrlField".equals(componentEditor.value())) {
            return new SwingPanelUrlField();
        }
        if ("ApIdChooserPanel".equals(componentEditor.value())) {
            // The cast to ObjectChoosePanel.MapSupplier gives the lambda its target type; the
            // hardware tree is read when the supplier is called.
            return new ObjectChoosePanel<>((ObjectChoosePanel.MapSupplier) () -> Database.getHwDataHolder().getTreeData());
        }
        if ("ControllersOutPort".equals(componentEditor.value())) {
            // Only output ports are offered: getAvailablePorts is filtered by Port::isOut once,
            // when the editor is built.
            return new SwingPanelComboBox<>(Arrays.stream(Port.getAvailablePorts()).filter(Port::isOut).toArray(Port[]::new));
        }
        if ("ZoneTypePanel".equals(componentEditor.value())) {
            return new SwingPanelComboBox<>(ZoneType.values());
        }
        if ("DirectoryChooser".equals(componentEditor.value())) {
            return new SwingPanelDirectoryChooser();
        }
        if ("ComboBox ServerHost".equals(componentEditor.value())) {
            // Unlike the supplier-based branches, the host list is read once, when this editor is
            // built.
            return new SwingPanelComboBox<>(
                    new ServerListDataHolder().getData().stream().map(ServerListDataItem::getHost).toArray()
            );
        }
        if ("SwingPanelWindowsHostNameField".equals(componentEditor.value())) {
            return new SwingPanelWindowsHostNameField();
        }
        if ("SwingPanelOnvifChanelEditor".equals(componentEditor.value())) {
            return new CCTVOnvifChanelEditor();
        }
        if ("EditedCombo UserList".equals(componentEditor.value())) {
            // Reloads users from the database on every call, then offers their logins in an
            // editable combo box.
            UsersList usersList = new UsersList();
            usersList.updateFromDb();
            return new SwingPanelEditedComboBox<>(usersList.getData().stream().map(e->e.login).toArray());
        }
        if ("ComboBoxWithGeneratedEditors OnecConnectionMethod".equals(componentEditor.value())) {
            // Each ComboBoxWithGeneratedEditors branch passes the listed classes, in this order;
            // offering another choice means adding its class to the list.
            return new ComboBoxWithGeneratedEditors<>(
                    OnecConnectionMethod.FileMethod.class,
                    OnecConnectionMethod.ClientServerMethod.class
            );
        }
        if ("ComboBoxWithGeneratedEditors CCTVDominationAutoProtocol".equals(componentEditor.value())) {
            return new ComboBoxWithGeneratedEditors<>(
                    CCTVDominationAutoEditor.CCTVDominationAutoProtocol.TCP.class,
                    CCTVDominationAutoEditor.CCTVDominationAutoProtocol.HttpRest.class
            );
        }
        if ("ComboBoxWithGeneratedEditors CCTVTrassir".equals(componentEditor.value())) {
            return new ComboBoxWithGeneratedEditors<>(
                    CCTVTrassirEditor.CCTVTrassir.CCTVTrassirV2.class,
                    CCTVTrassirEditor.CCTVTrassir.CCTVTrassirV3.class
            );
        }
        if ("ComboBoxWithGeneratedEditors CCTVMilestone".equals(componentEditor.value())) {
            return new ComboBoxWithGeneratedEditors<>(
                    CCTVMilestoneEditor.CCTVMilestone.Enterprise.class,
                    CCTVMilestoneEditor.CCTVMilestone.Corporate.class
            );
        }
        if ("ComboBoxWithGeneratedEditors TypedCond".equals(componentEditor.value())) {
            // Fifteen Cond.TypedCond classes are passed; one left out of this list is not given to
            // the combo.
            return new ComboBoxWithGeneratedEditors<>(
                    Cond.TypedCond.Never.class,
                    Cond.TypedCond.Pass.class,
                    Cond.TypedCond.Deny.class,
                    Cond.TypedCond.Break.class,
                    Cond.TypedCond.ApStateCha.class,
                    Cond.TypedCond.OnSchedule.class,
                    Cond.TypedCond.FireAlarm.class,
                    Cond.TypedCond.MngStateChange.class,
                    Cond.TypedCond.OnDoorHold.class,
                    Cond.TypedCond.CE.class,
                    Cond.TypedCond.OnPayBalanceChange.class,
                    Cond.TypedCond.OnMonButton.class,
                    Cond.TypedCond.OnPatrolViolation.class,
                    Cond.TypedCond.OnBodyTempExcess.class,
                    Cond.TypedCond.EmpCountInZones.class
            );
        }
        if ("ComboBoxWithGeneratedEditors HttpAuthType".equals(componentEditor.value())) {
            return new ComboBoxWithGeneratedEditors<>(
                    CCTVBewardEditor.HttpAuthType.None.class,
                    CCTVBewardEditor.HttpAuthType.Basic.class
            );
        }
        if ("ComboBox CCTVAxxon".equals(componentEditor.value())) {
            return new SwingPanelComboBox<>(
                    CCTVAxxonEditor.Protocol.values()
            );
        }
        if ("ObjectsChooserWitchSideParams".equals(componentEditor.value())) {
            // Personal side parameters are loaded once at build time; the supplier keeps returning
            // that same list.
            SideParamTypesManager sideParamTypesManager = new SideParamTypesManager(SideParamType.TableId.PERSONAL);
            ArrayList<SideParamType> sideParamTypes = sideParamTypesManager.getSideParams();
            return new ObjectsChoosePanel<>(() -> sideParamTypes);
        }
        // An unknown key returns null rather than falling back to the type-based default.
        return null;
    }

    private static SwingPanelDataEditor<?> getDefaultEditor(AnnotatedElement element) {
        Class<?> clazz = getClass(element);
        // Comparing type names matches both the primitive boolean and the Boolean wrapper.
        if (clazz.getTypeName().equals(boolean.class.getTypeName()) || clazz.getTypeName().equals(Boolean.class.getTypeName())) {
            return new BooleanEditor();
        }
        if (clazz.isEnum()) {
            // Offers the enum constants in declaration order.
            return new SwingPanelComboBox<>(clazz.getEnumConstants());
        }
        // Identity checks: a subclass of ApMask or FullCondition gets no editor here.
        if (clazz == ApMask.class) {
            return new ApChooserField();
        }
        if (clazz == FullCondition.class) {
            return new SwingPanelFullCondition();
        }
        // Any other type, including String and numeric types, returns null.
        return null;
    }

    public static Optional<Component> getLabel(AnnotatedElement annotatedElement) {
        // Locale here is the annotation read by getAnnotation, carrying a caption key in value and
        // an optional help key.
        Locale locale = getAnnotation(annotatedElement, Locale.class);
        if (locale == null) {
            return Optional.empty();
        }

        // An empty help key counts as no help, so only the caption label is returned.
        if (locale.help() == null || locale.help().isEmpty()) {
            return Optional.of(new JLabel(Common.getStr(locale.value())));
        } else {
            // With help, the panel puts a HelpButton at column 0 and the caption at column 1, 5 px
            // to its right; only the caption column fills horizontally.
            JPanel labelPanel = new JPanel(new GridBagLayout());
            labelPanel.add(
                    new HelpButton(Common.getStr(locale.help())),
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0, GridBagConstraints.LINE_START,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)
            );
            labelPanel.add(
                    new JLabel(Common.getStr(locale.value())),
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.LINE_START,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
            );
            return Optional.of(labelPanel);
        }
    }

    public static Optional<String> getLocale(AnnotatedElement annotatedElement) {
        // Returns just the translated caption text for callers that need a String rather than a
        // component; empty when the Locale annotation is absent.
        Locale locale = getAnnotation(annotatedElement, Locale.class);
        if (locale == null) {
            return Optional.empty();
        }
        return Optional.of(Common.getStr(locale.value()));
    }
}
