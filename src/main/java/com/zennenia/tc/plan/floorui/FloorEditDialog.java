/*
 * Shows a form for editing one plan floor's name, parent catalog, background colour and image,
 * page size, orientation and scale, and copies the result into the floor only after OK. execute
 * builds the dialog, loads the floor into the controls with floorToPanel, applies the user's edit
 * rights, shows it, and after OK writes the controls back with panelToFloor. updateControlsState
 * re-derives enabled states, the image status text and the mirrored custom-field text whenever a
 * radio button, combo or the image changes, reading the shared isEditable and bgImage fields. The
 * floor stores page dimensions multiplied by the scale, so loading divides by the scale and saving
 * multiplies by it.
 */
package com.zennenia.tc.plan.floorui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.cacheddata.CachedData;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.param.operatorrights.chooser.TreeUtils;
import com.zennenia.tc.plan.objects.PlanDataHolder;
import com.zennenia.tc.plan.objects.PlanFloor;
import com.zennenia.tc.platform.win32.NativeWin32Exception;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.MetricTools;
import com.zennenia.tc.tools.NamedColorComboBox;
import com.zennenia.tc.tools.OpenImageDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.editor.choosers.SimpleObjectChooser;
import com.zennenia.tc.tools.image.AnyImage;
import com.zennenia.tc.tools.image.ImageHelper;
import com.zennenia.tc.tools.image.RasterImage;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.DoubleValueTextFieldValidator;
import com.zennenia.tc.tools.validation.MetricValueTextFieldValidator;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Created only through execute, since the constructor is private; the constructor places every
 * control below at absolute coordinates.
 */
public class FloorEditDialog extends TCDialog
{
    JLabel nameLabel;
    JTextField nameField;

    JLabel catalogLabel;
    JTextField catalogTextField;
    JButton changeDirButton;

    JLabel bgColorLabel;
    NamedColorComboBox bgColorField;

    JLabel bgImageLabel;
    JTextField bgImageField;
    JButton bgImageSetButton;
    JButton bgImageDelButton;

    JCheckBox bgImageKeepArCheck;

    JLabel pageSizeLabel;
    JRadioButton pageSizePredefinedButton;
    FilterableComboBox pageSizePredefinedSelector;
    JRadioButton pageSizeCustomButton;
    JTextField pageSizeWidthField;
    /**
     * Checked in onOkClick only while the custom page size radio is selected; predefined sizes
     * skip this check.
     */
    MetricValueTextFieldValidator pageSizeWidthFieldValidator;
    JLabel pageSizeByLabel;
    JTextField pageSizeHeightField;
    MetricValueTextFieldValidator pageSizeHeightFieldValidator;

    JLabel pageOrientLabel;
    JRadioButton pageOrientPButton;
    JRadioButton pageOrientLButton;

    JLabel scaleLabel;
    JRadioButton scalePredefinedButton;
    FilterableComboBox scalePredefinedCombo;
    JRadioButton scaleCustomButton;
    JTextField scaleCustom1Field;
    /**
     * Like the page size validators, checked only while the custom scale radio is selected.
     */
    DoubleValueTextFieldValidator scaleCustom1FieldValidator;
    JLabel scaleToLabel;
    JTextField scaleCustom2Field;
    DoubleValueTextFieldValidator scaleCustom2FieldValidator;

    JButton okButton;
    JButton cancelButton;

    /**
     * The edited background image; null means no image, which sets the status text and disables
     * the delete button and the keep-ratio check in updateControlsState.
     */
    private CachedData<AnyImage> bgImage;
    /**
     * Set true only by onOkClick after every check passes; execute reads it to decide whether to
     * copy the controls into the floor.
     */
    private boolean ok = false;
    /**
     * Target catalog of the floor: seeded from the floor in floorToPanel, changed by onChangeDir,
     * written back in panelToFloor.
     */
    private int parentId;
    /**
     * Rejects blank names and is checked first in onOkClick.
     */
    private final AbstractTextFieldValidator nameValidator;
    /**
     * Starts true, so the updateControlsState call in floorToPanel first enables everything;
     * execute then applies the real rights through setEditable.
     */
    private boolean isEditable = true;

    private FloorEditDialog()
    {
        super(MainWindow.get(), Common.getStr("FloorEditDialog.Title"));
        // With no layout manager, each row is placed by the running y offset, and w1 is the label
        // column width, so input controls start at x = 10 + 160 = 170.
        setLayout(null);

        int y = 10;
        int w1 = 160;

        // Shared by both radio pairs and both combos, so any change to the page size or scale
        // choice re-derives enabled states and refreshes the mirrored custom fields.
        ActionListener updateControlsStateAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateControlsState();
            }
        };

        // Name
        nameLabel = new JLabel(Common.getStr("FloorEditDialog.Name"));
        add(nameLabel);
        nameLabel.setBounds(10, y, w1, 20);

        nameField = new RestrictedField(200);
        add(nameField);
        nameField.setBounds(10 + w1, y, 420, 20);

        nameValidator = new AbstractTextFieldValidator()
        {
            @Override
            public boolean validate(String value)
            {
                // Whitespace-only names count as empty, the same blank test floorToPanel uses to
                // spot a new floor.
                return !value.isBlank();
            }
        };
        nameValidator.bindTo(nameField);

        y += 30;

        catalogLabel = new JLabel(Common.getStr("FloorCatalogEditDialog.Catalog"));
        catalogLabel.setBounds(10, y, w1, 20);
        add(catalogLabel);

        catalogTextField = new RestrictedField(200);
        // Read-only: the catalog changes only through the "..." button, which updates both this
        // text and parentId.
        catalogTextField.setEditable(false);
        catalogTextField.setBounds(10 + w1, y, 400, 20);
        add(catalogTextField);

        changeDirButton = new JButton("...");
        changeDirButton.setBounds(10 + w1 + 400 + 2, y, 20, 20);
        changeDirButton.addActionListener(e -> onChangeDir());
        add(changeDirButton);

        y += 30;

        // Background color

        bgColorLabel = new JLabel(Common.getStr("FloorEditDialog.BgColor"));
        add(bgColorLabel);
        bgColorLabel.setBounds(10, y, w1, 20);

        bgColorField = new NamedColorComboBox(false);
        add(bgColorField);
        bgColorField.setBounds(10 + w1, y, 420, 20);

        y += 30;

        // Background image

        bgImageLabel = new JLabel(Common.getStr("FloorEditDialog.BgImage"));
        add(bgImageLabel);
        bgImageLabel.setBounds(10, y, w1, 20);

        bgImageField = new JTextField();
        bgImageField.setEditable(false);
        add(bgImageField);
        bgImageField.setBounds(10 + w1, y, 200, 20);

        bgImageSetButton = new JButton(Common.getStr("FloorEditDialog.BgImage.Set"));
        add(bgImageSetButton);
        bgImageSetButton.setBounds(10 + w1 + 200, y, 110, 20);
        bgImageSetButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onBgImageSetClick();
            }
        });

        bgImageDelButton = new JButton(Common.getStr("FloorEditDialog.BgImage.Del"));
        add(bgImageDelButton);
        bgImageDelButton.setBounds(20 + w1 + 200 + 100, y, 110, 20);
        bgImageDelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onBgImageDelClick();
            }
        });

        // A smaller step, so the keep-ratio checkbox sits directly under the image row it belongs
        // to.
        y += 25;

        bgImageKeepArCheck = new JCheckBox(Common.getStr("FloorEditDialog.BgImage.KeepAr"));
        add(bgImageKeepArCheck);
        bgImageKeepArCheck.setBounds(10 + w1, y, 420, 20);

        y += 30;

        // Page size

        pageSizeLabel = new JLabel(Common.getStr("FloorEditDialog.PageSize"));
        add(pageSizeLabel);
        pageSizeLabel.setBounds(10, y, w1, 20);

        pageSizePredefinedButton = new JRadioButton(Common.getStr("FloorEditDialog.PageSize.Predefined"));
        add(pageSizePredefinedButton);
        pageSizePredefinedButton.setBounds(10 + w1, y, 170, 20);
        pageSizePredefinedButton.addActionListener(updateControlsStateAction);

        pageSizePredefinedSelector = new FilterableComboBox();
        add(pageSizePredefinedSelector);
        pageSizePredefinedSelector.setBounds(10 + w1 + 170, y, 250, 20);
        // Filled before the listener is attached, so filling fires no updateControlsState while
        // the controls built later are still null.
        fillPageSizePredefinedSelector();
        pageSizePredefinedSelector.addActionListener(updateControlsStateAction);

        y += 25;

        pageSizeCustomButton = new JRadioButton(Common.getStr("FloorEditDialog.PageSize.Custom"));
        add(pageSizeCustomButton);
        pageSizeCustomButton.setBounds(10 + w1, y, 170, 20);
        pageSizeCustomButton.addActionListener(updateControlsStateAction);

        pageSizeWidthField = new TextFieldWithContextMenu();
        add(pageSizeWidthField);
        pageSizeWidthField.setBounds(10 + w1 + 170, y, 115, 20);

        pageSizeWidthFieldValidator = new MetricValueTextFieldValidator();
        pageSizeWidthFieldValidator.bindTo(pageSizeWidthField);

        pageSizeByLabel = new JLabel("x");
        pageSizeByLabel.setHorizontalAlignment(SwingUtilities.CENTER);
        add(pageSizeByLabel);
        pageSizeByLabel.setBounds(20 + w1 + 170 + 105, y, 20, 20);

        pageSizeHeightField = new TextFieldWithContextMenu();
        add(pageSizeHeightField);
        pageSizeHeightField.setBounds(20 + w1 + 170 + 105 + 20, y, 115, 20);

        pageSizeHeightFieldValidator = new MetricValueTextFieldValidator();
        pageSizeHeightFieldValidator.bindTo(pageSizeHeightField);

        y += 30;

        // The group makes the two page size radios mutually exclusive; updateControlsState and
        // panelToFloor read which one is selected.
        ButtonGroup pageSizeBg = new ButtonGroup();
        pageSizeBg.add(pageSizePredefinedButton);
        pageSizeBg.add(pageSizeCustomButton);

        pageOrientLabel = new JLabel(Common.getStr("FloorEditDialog.PageOrient"));
        add(pageOrientLabel);
        pageOrientLabel.setBounds(10, y, w1, 20);

        pageOrientPButton = new JRadioButton(Common.getStr("FloorEditDialog.PageOrient.P"));
        add(pageOrientPButton);
        pageOrientPButton.setBounds(10 + w1, y, 420, 20);

        y += 25;

        pageOrientLButton = new JRadioButton(Common.getStr("FloorEditDialog.PageOrient.L"));
        add(pageOrientLButton);
        pageOrientLButton.setBounds(10 + w1, y, 420, 20);

        y += 30;

        ButtonGroup pageOrientBg = new ButtonGroup();
        pageOrientBg.add(pageOrientPButton);
        pageOrientBg.add(pageOrientLButton);

        // Scale

        scaleLabel = new JLabel(Common.getStr("FloorEditDialog.Scale"));
        add(scaleLabel);
        scaleLabel.setBounds(10, y, w1, 20);

        scalePredefinedButton = new JRadioButton(Common.getStr("FloorEditDialog.Scale.Predefined"));
        add(scalePredefinedButton);
        scalePredefinedButton.setBounds(10 + w1, y, 170, 20);
        scalePredefinedButton.addActionListener(updateControlsStateAction);

        scalePredefinedCombo = new FilterableComboBox();
        add(scalePredefinedCombo);
        scalePredefinedCombo.setBounds(10 + w1 + 170, y, 250, 20);
        // Filled before its listener for the same reason as the page size selector.
        fillScalePredefinedCombo();
        scalePredefinedCombo.addActionListener(updateControlsStateAction);


        y += 25;

        scaleCustomButton = new JRadioButton(Common.getStr("FloorEditDialog.Scale.Custom"));
        add(scaleCustomButton);
        scaleCustomButton.setBounds(10 + w1, y, 170, 20);
        scaleCustomButton.addActionListener(updateControlsStateAction);

        scaleCustom1Field = new TextFieldWithContextMenu();
        add(scaleCustom1Field);
        scaleCustom1Field.setBounds(10 + w1 + 170, y, 115, 20);

        scaleCustom1FieldValidator = new DoubleValueTextFieldValidator();
        scaleCustom1FieldValidator.bindTo(scaleCustom1Field);

        scaleToLabel = new JLabel(":");
        scaleToLabel.setHorizontalAlignment(SwingUtilities.CENTER);
        add(scaleToLabel);
        scaleToLabel.setBounds(20 + w1 + 170 + 105, y, 20, 20);

        scaleCustom2Field = new TextFieldWithContextMenu();
        add(scaleCustom2Field);
        scaleCustom2Field.setBounds(20 + w1 + 170 + 105 + 20, y, 115, 20);

        scaleCustom2FieldValidator = new DoubleValueTextFieldValidator();
        scaleCustom2FieldValidator.bindTo(scaleCustom2Field);

        y += 30;

        ButtonGroup scaleBg = new ButtonGroup();
        scaleBg.add(scalePredefinedButton);
        scaleBg.add(scaleCustomButton);

        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        // OK lands at x = 30 + 160 + 400 - 300 - 10 = 280 and Cancel at 440, both 150 wide, inside
        // the 610-wide dialog set below.
        okButton.setBounds(30 + w1 + 400 - 300 - 10, y, 150, 30);
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOkClick();
            }
        });
        // Enter activates OK, so it still runs every check in onOkClick.
        this.getRootPane().setDefaultButton(okButton);

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(30 + w1 + 400 - 150, y, 150, 30);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancelClick();
            }
        });

        y += 40;

        setSize(w1 + 400 + 30 + 20, y + 35);

        center();
    }

    /**
     * Sets up the dialog to edit the floor and performs the editing.
     * @param value The floor to be edited. Values from this floor with be set to the dialog controls.
     * @return The floor object with values set from this dialog if confirmed, or {@code null} if
     * the user has canceled editing. No changes in the floor object are made when user cancels the dialog.
     */
    public static PlanFloor execute(PlanFloor value)
    {
        // Check if read-only
        boolean canEditPlans = ActiveUser.getUser().getFlag("USER_T_EDITPLANS");
        // Editing needs both the global plan-edit flag and the right on the floor's current parent
        // catalog; without either, the dialog still shows the values but locks them.
        boolean canEditSelected = ActiveUser.getUser().canEditPlanFloor(value.getParentId());

        FloorEditDialog instance = new FloorEditDialog();
        // Values are loaded before the rights are applied, so the final updateControlsState from
        // setEditable uses the real isEditable.
        instance.floorToPanel(value);
        instance.setEditable(canEditPlans && canEditSelected);
        instance.setVisible(true);
        // Cancel, or closing the window any other way, leaves ok false, and the floor is not
        // touched.
        if (!instance.ok)
        {
            return null;
        }
        else
        {
            // The same object passed in is modified and returned.
            instance.panelToFloor(value);
            return value;
        }
    }

    /**
     * Stores the rights flag and refreshes every control, since all enabled states are derived in
     * updateControlsState.
     */
    private void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
        updateControlsState();
    }

    /**
     * Fills the predefined page sizes combobox with all possible predefined sizes.
     */
    private void fillPageSizePredefinedSelector()
    {
        // Items are the enum constants themselves in declaration order, so selection can be set
        // and read back as a StandartSize.
        for (MetricTools.StandartSize x : MetricTools.StandartSize.values())
        {
            pageSizePredefinedSelector.addItem(x);
        }
    }

    /**
     * Fills predefined scale combo with values.
     */
    private void fillScalePredefinedCombo()
    {
        ArrayList<PredefinedScale> psa = PredefinedScale.getPredefinedScales();
        for (PredefinedScale ps : psa)
        {
            scalePredefinedCombo.addItem(ps);
        }
    }

    /**
     * Updates enabled/disabled state of the controls.
     */
    private void updateControlsState()
    {
        // General
        nameField.setEditable(isEditable);
        // The name field is made read-only rather than disabled, while buttons are disabled
        // outright.
        changeDirButton.setEnabled(isEditable);

        // Fill color
        bgColorField.setEnabled(isEditable);

        // Background image - write text and enable/disable buttons
        boolean imgSet = bgImage != null;
        bgImageField.setText(Common.getStr(imgSet ? "FloorEditDialog.BgImage.Status.Set" : "FloorEditDialog.BgImage.Status.NotSet"));
        bgImageSetButton.setEnabled(isEditable);
        // Delete and keep-ratio only apply to an existing image, so both need imgSet as well as
        // edit rights.
        bgImageDelButton.setEnabled(isEditable && imgSet);
        bgImageKeepArCheck.setEnabled(isEditable && imgSet);

        // Page size
        // *** Custom-and-Predefined selector
        boolean predef = pageSizePredefinedButton.isSelected();
        boolean custom = pageSizeCustomButton.isSelected();

        pageSizePredefinedButton.setEnabled(isEditable);
        pageSizeCustomButton.setEnabled(isEditable);
        // *** Predefined sizes
        pageSizePredefinedSelector.setEnabled(isEditable && predef);
        // *** Custom sizes
        pageSizeWidthField.setEditable(isEditable && custom);
        pageSizeHeightField.setEditable(isEditable && custom);
        // *** In any case - if combo was selected, update custom fields
        if (predef)
        {
            // While predefined is selected, the custom fields are overwritten with the chosen size
            // in millimetres, so switching to custom starts from that size; the cast relies on the
            // combo holding only StandartSize items.
            MetricTools.StandartSize ss = (MetricTools.StandartSize) pageSizePredefinedSelector.getSelectedItem();
            pageSizeWidthField.setText(MetricTools.valueToString(ss.getWidth(), MetricTools.Unit.MM));
            pageSizeHeightField.setText(MetricTools.valueToString(ss.getHeight(), MetricTools.Unit.MM));
        }

        // Orientation
        pageOrientPButton.setEnabled(isEditable);
        pageOrientLButton.setEnabled(isEditable);

        // Scale
        // *** Custom-and-Predefined selector
        predef = scalePredefinedButton.isSelected();
        custom = scaleCustomButton.isSelected();

        scalePredefinedButton.setEnabled(isEditable);
        scaleCustomButton.setEnabled(isEditable);
        // *** Predefined scales
        scalePredefinedCombo.setEnabled(isEditable && predef);
        // *** Custom scales
        scaleCustom1Field.setEditable(isEditable && custom);
        scaleCustom2Field.setEditable(isEditable && custom);
        // *** In any case - if combo was selected, update custom fields
        if (predef)
        {
            PredefinedScale pds = (PredefinedScale) scalePredefinedCombo.getSelectedItem();
            // A null locale applies no localization, so the decimal separator is a dot that
            // Double.parseDouble in onOkClick and panelToFloor accepts; 1:100 shows as 1.0 and
            // 100.0.
            scaleCustom1Field.setText(String.format((Locale) null, "%.1f", pds.getA()));
            scaleCustom2Field.setText(String.format((Locale) null, "%.1f", pds.getB()));
        }

        // With OK disabled, a read-only dialog can only be cancelled, so execute then returns
        // null.
        okButton.setEnabled(isEditable);
    }

    private void floorToPanel(PlanFloor floor)
    {
        // A null or blank name marks a new floor, which gets defaults: white background, no image,
        // keep ratio, A4 portrait at 1:100.
        if (floor.getName() == null || floor.getName().isBlank())
        {
            // Set default values for a new floor
            nameField.setText(Common.getStr("FloorEditDialog.Name.New"));
            bgColorField.setSelectedColor(Color.WHITE);
            bgImage = null;
            bgImageKeepArCheck.setSelected(true);
            pageSizePredefinedButton.setSelected(true);
            pageSizePredefinedSelector.setSelectedItem(MetricTools.StandartSize.A4);
            pageOrientPButton.setSelected(true);
            scalePredefinedButton.setSelected(true);
            scalePredefinedCombo.setSelectedItem(new PredefinedScale(1.0, 100.0)); // Default 1:100
        }
        else
        {
            // Get values from existing floor
            nameField.setText(floor.getName());
            bgColorField.setSelectedColor(floor.getColor());
            bgImage = floor.getBgImage();
            bgImageKeepArCheck.setSelected(floor.isKeepBgImageAr());
            // Stored dimensions include the scale, so dividing recovers the page: stored 21000 x
            // 29700 at scale 100 comes back as 210 x 297.
            setPageSizeAndOrient(floor.getWidth() / floor.getScale(), floor.getHeight() / floor.getScale());
            setScale(floor.getScale());
        }

        // Parent ID
        PlanDataHolder pdh = Database.getPlanDataHolder();
        // Runs for new and existing floors alike; the lookup expects the floor's parent id to
        // resolve to a floor in the plan data holder.
        String parentName = pdh.getFloorById(floor.getParentId()).getName();
        catalogTextField.setText(parentName);
        parentId = floor.getParentId();

        // Runs after all radios and combos are set, so status text, enabled states and mirrored
        // fields match the loaded values.
        updateControlsState();
    }

    /**
     * Shows a w by h page as a predefined size in either orientation when one matches exactly,
     * otherwise as custom width and height plus an orientation.
     */
    private void setPageSizeAndOrient(double w, double h)
    {
        // First, search for exact or transposed predefined page size
        for (MetricTools.StandartSize x : MetricTools.StandartSize.values())
        {
            // Exact double comparison: sizes that drift through the scale division fall through to
            // custom. The first matching size in enum order wins, and a square page hits the
            // portrait branch first.
            if (x.getWidth() == w && x.getHeight() == h)
            {
                pageSizePredefinedButton.setSelected(true);
                pageSizePredefinedSelector.setSelectedItem(x);
                pageOrientPButton.setSelected(true);
                return;
            }
            else if (x.getWidth() == h && x.getHeight() == w)
            {
                pageSizePredefinedButton.setSelected(true);
                pageSizePredefinedSelector.setSelectedItem(x);
                pageOrientLButton.setSelected(true);
                return;
            }
        }

        // No predefined page size found. Set custom fields and set orientation
        double w1;
        double h1;
        boolean portrait;
        // The custom fields always show the shorter side first and the radio records which way
        // round; w = 300, h = 200 shows 200 x 300 landscape, and equal sides count as landscape.
        if (w < h)
        {
            w1 = w;
            h1 = h;
            portrait = true;
        }
        else
        {
            w1 = h;
            h1 = w;
            portrait = false;
        }
        pageSizeCustomButton.setSelected(true);
        pageSizeWidthField.setText(MetricTools.valueToString(w1, MetricTools.Unit.MM));
        pageSizeHeightField.setText(MetricTools.valueToString(h1, MetricTools.Unit.MM));
        if (portrait)
        {
            pageOrientPButton.setSelected(true);
        }
        else
        {
            pageOrientLButton.setSelected(true);
        }
    }

    /**
     * Selects appropriate scale option, updates predefined or custom scale combos
     * @param scale the floor scale to show
     */
    private void setScale(double scale)
    {
        // Try to find predefined scale
        ArrayList<PredefinedScale> psa = PredefinedScale.getPredefinedScales();
        for (PredefinedScale ps : psa)
        {
            // The scale is B divided by A, so 1:100 gives 100 and 2:1 gives 0.5; it is matched
            // with exact equality.
            double x = ps.getB() / ps.getA();
            if (x == scale)
            {
                scalePredefinedButton.setSelected(true);
                scalePredefinedCombo.setSelectedItem(ps);
                return;
            }
        }

        // No predefined scale found. Set custom scale
        scaleCustomButton.setSelected(true);
        // One of the values is always equal to 1
        if (scale >= 1.0)
        {
            scaleCustom1Field.setText("1");
            scaleCustom2Field.setText(Double.toString(scale));
        }
        else
        {
            scaleCustom1Field.setText(Double.toString(1.0 / scale));
            scaleCustom2Field.setText("1");
        }
    }

    /**
     * Lets the user pick an image file, refuses one that ImageHelper.canLoad4KImage rejects, and
     * otherwise replaces bgImage with a cache entry for the file's URL.
     */
    private void onBgImageSetClick()
    {
        File f = null;
        try
        {
            f = OpenImageDialog.execute(this);
        }
        catch (NativeWin32Exception ex)
        {
            // After a native dialog error, f stays null and the check below returns, keeping the
            // current image.
            Common.error(this, Common.getStr("FloorEditDialog.BgImage.NativeError", ex.getMessage()));
        }
        if (f == null)
        {
            return; // Canceled or failed
        }

        // Open the image and check if it fits the limitations
        try
        {
            // A refused image returns before bgImage or the controls change, so the previous image
            // stays.
            if (!ImageHelper.canLoad4KImage(f))
            {
                Common.warning(SwingUtilities.getWindowAncestor(this),
                        Common.getStr("FloorEditDialog.ImageSizeExceed.Warning"));
                return;
            }
            bgImage = new CachedData<>(RasterImage.class, f.toURI().toURL());
        }
        catch (Exception e)
        {
            Common.logException(e);
            Common.error(this, Common.getStr("FloorEditDialog.BgImage.ErrorReadingFile"));
            // A read failure here also drops any image set earlier.
            bgImage = null;
        }

        updateControlsState();
    }

    private void onBgImageDelClick()
    {
        // The controls are refreshed, so the delete button and keep-ratio check disable and the
        // status text changes.
        bgImage = null;
        updateControlsState();
    }

    /**
     * Checks the name, then the custom page size, then the custom scale. The first failure keeps
     * the dialog open, and only full success closes it with ok set.
     */
    private void onOkClick()
    {
        // Validate controls
        if (!nameValidator.validate())
        {
            return;
        }

        // Check width and height
        double pageWidth = 0;
        double pageHeight = 0;
        if (pageSizeCustomButton.isSelected())
        {
            if (!pageSizeWidthFieldValidator.validate() || !pageSizeHeightFieldValidator.validate())
            {
                Common.error(this, Common.getStr("FloorEditDialog.PageSize.Custom.SyntaxError"));
                return; // Incorrect values, cannot set value :(
            }
            try
            {
                pageWidth = MetricTools.stringToValue(pageSizeWidthField.getText(), MetricTools.Unit.MM);
                pageHeight = MetricTools.stringToValue(pageSizeHeightField.getText(), MetricTools.Unit.MM);
            }
            catch (Exception e)
            {
                // If parsing throws after the validators pass, the dimension stays 0, and the
                // range check below rejects it.
                Common.logException(e);
            }
            // Each side must be above 0 and at most 10 as returned by stringToValue.
            if (pageWidth <= 0 || pageWidth > 10 || pageHeight <= 0 || pageHeight > 10)
            {
                Common.error(this, Common.getStr("FloorEditDialog.PageSize.Custom.ValueError"));
                return; // Values are out of range
            }
        }

        // Check scale
        double scaleA = 1d;
        double scaleB = 1d;
        if (scaleCustomButton.isSelected())
        {
            if (!scaleCustom1FieldValidator.validate() || !scaleCustom2FieldValidator.validate())
            {
                Common.error(this, Common.getStr("FloorEditDialog.Scale.Custom.SyntaxError"));
                return; // Incorrect values, cannot set value :(
            }
            try
            {
                scaleA = Double.parseDouble(scaleCustom1Field.getText().trim());
                scaleB = Double.parseDouble(scaleCustom2Field.getText().trim());
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
            // Both parts must be positive and the ratio is capped at 1000 either way: 1:1000
            // passes, 1:1001 is refused.
            if (scaleA <= 0 || scaleB <= 0 || scaleA / scaleB > 1000 || scaleB / scaleA > 1000)
            {
                Common.error(this, Common.getStr("FloorEditDialog.Scale.Custom.ValueError"));
                return; // Non-positive values or a ratio over 1000
            }
        }

        // ok is set before dispose, so execute sees it once the dialog has closed.
        ok = true;
        dispose();
    }

    private void onCancelClick()
    {
        ok = false;
        dispose();
    }

    /**
     * Updates {@code floor} to actual values (which are located in controls).
     * @param floor the floor to update
     */
    private void panelToFloor(PlanFloor floor)
    {
        // Name
        floor.setName(nameField.getText());
        // Background color
        floor.setColor(bgColorField.getSelectedColor());
        // Background image
        floor.setBgImage(bgImage);
        floor.setKeepBgImageAr(bgImageKeepArCheck.isSelected()); // Keep the image aspect ratio

        // Scale first
        double scaleA = 1;
        double scaleB = 1;
        if (scalePredefinedButton.isSelected())
        {
            PredefinedScale ps = (PredefinedScale) scalePredefinedCombo.getSelectedItem();
            scaleA = ps.getA();
            scaleB = ps.getB();
        }
        else if (scaleCustomButton.isSelected())
        {
            try
            {
                scaleA = Double.parseDouble(scaleCustom1Field.getText().trim());
                scaleB = Double.parseDouble(scaleCustom2Field.getText().trim());
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
        // 1:100 gives scale 100, and 2:1 gives 0.5.
        double scale = scaleB / scaleA;
        floor.setScale(scale);

        // Width and Height
        double width = 1;
        double height = 1;
        if (pageSizePredefinedButton.isSelected())
        {
            // Predefined sizes come straight from the enum; custom ones are parsed from the
            // millimetre text.
            MetricTools.StandartSize ss = (MetricTools.StandartSize) pageSizePredefinedSelector.getSelectedItem();
            width = ss.getWidth();
            height = ss.getHeight();
        }
        else if (pageSizeCustomButton.isSelected())
        {
            try
            {
                width = MetricTools.stringToValue(pageSizeWidthField.getText(), MetricTools.Unit.MM);
                height = MetricTools.stringToValue(pageSizeHeightField.getText(), MetricTools.Unit.MM);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        // Either of dimensions can be bigger, it depends on orientation
        if (pageOrientPButton.isSelected())
        {
            floor.setWidth(width * scale);
            floor.setHeight(height * scale);
        }
        else
        {
            // Landscape swaps the sides: a size listed as 210 x 297 at scale 100 is stored 29700
            // wide and 21000 high, which setPageSizeAndOrient matches again through its transposed
            // branch.
            floor.setWidth(height * scale);
            floor.setHeight(width * scale);
        }

        // It may differ from the floor's original parent if onChangeDir picked a new catalog.
        floor.setParentId(parentId);
    }

    private void onChangeDir()
    {
        PlanDataHolder holder = Database.getPlanDataHolder();
        // The tree starts at the holder's root and its child lister keeps only catalogs, so plans
        // never appear as choices; the third argument is PlanFloor::isCatalog as well.
        MutableTreeNode root = TreeUtils.buildTree(holder.getRoot(), floor
                        -> holder.getChildren(floor).stream().filter(PlanFloor::isCatalog).collect(Collectors.toList()),
                PlanFloor::isCatalog);
        DefaultMutableTreeNode newParent;
        try
        {
            // NoSuchElementException means nothing was chosen, and the parent stays unchanged.
            newParent = SimpleObjectChooser.chooseSingle(Common.getStr("Common.Select"), root);
        }
        catch (NoSuchElementException e)
        {
            return;
        }

        // Is user allowed to edit that dir?
        try
        {
            // Refused moves have already shown their error inside checkMove.
            if (!checkMove(newParent))
            {
                return;
            }
        }
        catch (SQLException e)
        {
            // A database error also leaves the chosen parent unchanged.
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
            return;
        }

        // Set parent
        PlanFloor parentCatalog = (PlanFloor) newParent.getUserObject();
        // Only parentId and the shown name change here; the floor itself is updated in
        // panelToFloor after OK.
        parentId = parentCatalog.getCatalogId();
        catalogTextField.setText(parentCatalog.getName());
    }

    /**
     * Returns true only for a catalog node the user may edit, and shows an error for each refusal;
     * it is declared to throw SQLException, which onChangeDir reports as a database access error.
     */
    private boolean checkMove(DefaultMutableTreeNode newParent) throws SQLException
    {
        PlanFloor catalog = (PlanFloor) newParent.getUserObject();
        if (!catalog.isCatalog())
        {
            Common.error(this, Common.getStr("FloorEditDialog.Errors.SelectedPlan"));
            return false;
        }

        if (!ActiveUser.getUser().canEditPlanFloor(catalog.getId()))
        {
            Common.error(this, Common.getStr("FloorEditDialog.Errors.MoveUnavailableNoRights"));
            return false;
        }

        return true;
    }
}
