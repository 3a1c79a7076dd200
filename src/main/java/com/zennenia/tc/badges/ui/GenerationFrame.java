/*
 * Shows a Swing dialog that collects a badge page setup (page size, four margins, one of three
 * layouts and a separator-lines option) and a set of personnel ids, then hands them to
 * PageGenerator to send badge images to the printer or to image files in a chosen directory. Start
 * values come from Globals (page size, margins, lines flag) and from the Session parameter
 * BADGE_LAYOUT. Every change to a page editor or to the lines checkbox runs updateLayoutButtons.
 * That method pushes the current values into all three layout objects, writes their
 * badges-per-page estimates into the radio labels and repairs the selection. The print and file
 * actions first persist the settings through saveParams, then require a server connection, a
 * non-empty selection and a layout that fits at least one badge before they generate and close the
 * dialog.
 */
package com.zennenia.tc.badges.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.CordEditor;
import com.zennenia.tc.CordValueChangeListener;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.badges.generator.GenerateMode;
import com.zennenia.tc.badges.generator.OptimizedPageLayout;
import com.zennenia.tc.badges.generator.PageGenerator;
import com.zennenia.tc.badges.generator.PageGeneratorProgressListener;
import com.zennenia.tc.badges.generator.PageLayout;
import com.zennenia.tc.badges.generator.SimplePageLayout;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.KeepPathFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * The three layout objects live as long as the dialog, so the one picked at generation time
 * already holds the margins and sizes from the latest updateLayoutButtons call.
 */
public class GenerationFrame extends TCDialog {
    protected CordEditor m_xWEditor;
    protected CordEditor m_xHEditor;
    protected CordEditor m_xLeftMarginEditor;
    protected CordEditor m_xRightMarginEditor;
    protected CordEditor m_xTopMarginEditor;
    protected CordEditor m_xBottomMarginEditor;
    protected JRadioButton m_xLayout1Button;
    protected JRadioButton m_xLayout2Button;
    protected JRadioButton m_xLayout3Button;
    /**
     * The first two layouts share one class and differ only in badge orientation; the third is the
     * optimized layout, offered only when it fits more badges than both of them.
     */
    protected SimplePageLayout m_xLayout1 = new SimplePageLayout( PageLayout.BadgeOrientation.NOTROTATED );
    protected SimplePageLayout m_xLayout2 = new SimplePageLayout( PageLayout.BadgeOrientation.ROTATED );
    protected OptimizedPageLayout m_xLayout3 = new OptimizedPageLayout();
    /**
     * When checked, updateLayoutButtons grows each badge dimension by 2 before fitting, and the
     * same flag is passed to PageGenerator.
     */
    JCheckBox m_xLinesCheck;
    /**
     * Holds integer ids; both setInitialPersonalSelection and the chooser replace the whole set,
     * and an empty set stops both generate actions.
     */
    HashSet<Integer> m_xPersonalSelection = new HashSet<Integer>();

    /**
     * Both constructors build the full UI at once, so the stored values are loaded and the
     * estimates are computed before the dialog is shown.
     */
    public GenerationFrame( JDialog xOwner ) {
        super( xOwner, Common.getStr( "Badges.Generator.Title" ) );
        initComponents();
    }

    public GenerationFrame( JFrame xOwner ) {
        super( xOwner, Common.getStr( "Badges.Generator.Title" ) );
        initComponents();
    }

    /**
     * Everything uses absolute pixel bounds inside a null layout, so resizing a panel means
     * editing these coordinates by hand.
     */
    protected void initComponents() {
        setSize( 700, 285 );
        center();
        setLayout( null );
        JPanel xPersonalPanel = new JPanel();
        xPersonalPanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Badges.Generator.Personal.Title" ) ) );
        xPersonalPanel.setBounds( 10, 10, 390, 70 );
        xPersonalPanel.setLayout( null );
        add( xPersonalPanel );
        JButton xPersonalButton = new JButton( Common.getStr( "Badges.Generator.Personal.Edit" ), Common.createImageIcon( "icon-badges-personal.gif" ) );
        xPersonalPanel.add( xPersonalButton );
        xPersonalButton.setBounds( 15, 20, 360, 40 );
        xPersonalButton.setHorizontalAlignment( SwingConstants.LEFT );
        xPersonalButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent ) {
                onPersonalClick();
            }
        } );
        JPanel xPagePanel = new JPanel();
        xPagePanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Badges.Generator.Page.Title" ) ) );
        xPagePanel.setBounds( 405, 10, 280, 70 );
        xPagePanel.setLayout( null );
        add( xPagePanel );
        JLabel xWLabel = new JLabel( Common.getStr( "Badges.Generator.Page.Width" ) );
        xWLabel.setBounds( 10, 20, 110, 20 );
        xPagePanel.add( xWLabel );
        m_xWEditor = new CordEditor();
        m_xWEditor.setBounds( 120, 20, 150, 20 );
        xPagePanel.add( m_xWEditor );
        JLabel xHLabel = new JLabel( Common.getStr( "Badges.Generator.Page.Height" ) );
        xHLabel.setBounds( 10, 40, 110, 20 );
        xPagePanel.add( xHLabel );
        m_xHEditor = new CordEditor();
        m_xHEditor.setBounds( 120, 40, 150, 20 );
        xPagePanel.add( m_xHEditor );
        JPanel xPageMargins = new JPanel();
        xPageMargins.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Badges.Generator.Print.MarginTitle" ) ) );
        xPageMargins.setBounds( 405, 87, 280, 125 );
        xPageMargins.setLayout( null );
        add( xPageMargins );
        JLabel xLeftMarginLabel = new JLabel( Common.getStr( "Badges.Generator.Print.LeftMargin" ) );
        xLeftMarginLabel.setBounds( 10, 20, 110, 20 );
        xPageMargins.add( xLeftMarginLabel );
        m_xLeftMarginEditor = new CordEditor();
        m_xLeftMarginEditor.setBounds( 120, 20, 150, 20 );
        xPageMargins.add( m_xLeftMarginEditor );
        JLabel xRightMarginLabel = new JLabel( Common.getStr( "Badges.Generator.Print.RightMargin" ) );
        xRightMarginLabel.setBounds( 10, 40, 110, 20 );
        xPageMargins.add( xRightMarginLabel );
        m_xRightMarginEditor = new CordEditor();
        m_xRightMarginEditor.setBounds( 120, 40, 150, 20 );
        xPageMargins.add( m_xRightMarginEditor );
        JLabel xTopMarginLabel = new JLabel( Common.getStr( "Badges.Generator.Print.TopMargin" ) );
        xTopMarginLabel.setBounds( 10, 60, 110, 20 );
        xPageMargins.add( xTopMarginLabel );
        m_xTopMarginEditor = new CordEditor();
        m_xTopMarginEditor.setBounds( 120, 60, 150, 20 );
        xPageMargins.add( m_xTopMarginEditor );
        JLabel xBottomMarginLabel = new JLabel( Common.getStr( "Badges.Generator.Print.BottomMargin" ) );
        xBottomMarginLabel.setBounds( 10, 80, 110, 20 );
        xPageMargins.add( xBottomMarginLabel );
        m_xBottomMarginEditor = new CordEditor();
        m_xBottomMarginEditor.setBounds( 120, 80, 150, 20 );
        xPageMargins.add( m_xBottomMarginEditor );
        // The stored values are set before any change listener is attached, and
        // updateLayoutButtons also reads m_xLinesCheck and the radio buttons, which are created
        // further down; the first full update is therefore the explicit call near the end of this
        // method.
        m_xWEditor.setValue( Globals.get().getInt( "BADGE_PAGE_WIDTH" ) );
        m_xHEditor.setValue( Globals.get().getInt( "BADGE_PAGE_HEIGHT" ) );
        m_xLeftMarginEditor.setValue( Globals.get().getInt( "BADGE_PAGE_LMARGIN" ) );
        m_xRightMarginEditor.setValue( Globals.get().getInt( "BADGE_PAGE_RMARGIN" ) );
        m_xTopMarginEditor.setValue( Globals.get().getInt( "BADGE_PAGE_TMARGIN" ) );
        m_xBottomMarginEditor.setValue( Globals.get().getInt( "BADGE_PAGE_BMARGIN" ) );
        // One listener instance serves all six editors, so a change to any page size or margin
        // re-runs the whole estimate and selection logic.
        CordValueChangeListener pageDimChangeListener = new CordValueChangeListener() {
            @Override
            public void onValueChange( CordEditor source, int iNewValue ) {
                updateLayoutButtons();
            }
        };
        m_xWEditor.addChangeListener( pageDimChangeListener );
        m_xHEditor.addChangeListener( pageDimChangeListener );
        m_xLeftMarginEditor.addChangeListener( pageDimChangeListener );
        m_xRightMarginEditor.addChangeListener( pageDimChangeListener );
        m_xTopMarginEditor.addChangeListener( pageDimChangeListener );
        m_xBottomMarginEditor.addChangeListener( pageDimChangeListener );
        JPanel xLayoutPanel = new JPanel();
        xLayoutPanel.setBorder( new TitledBorder( new EtchedBorder(), Common.getStr( "Badges.Generator.Layout.Title" ) ) );
        xLayoutPanel.setBounds( 10, 87, 390, 125 );
        xLayoutPanel.setLayout( null );
        add( xLayoutPanel );
        m_xLayout1Button = new JRadioButton();
        m_xLayout2Button = new JRadioButton();
        m_xLayout3Button = new JRadioButton();
        m_xLayout1Button.setBounds( 10, 20, 360, 20 );
        m_xLayout2Button.setBounds( 10, 40, 360, 20 );
        m_xLayout3Button.setBounds( 10, 60, 360, 20 );
        xLayoutPanel.add( m_xLayout1Button );
        xLayoutPanel.add( m_xLayout2Button );
        xLayoutPanel.add( m_xLayout3Button );
        ButtonGroup xLayoutGroup = new ButtonGroup();
        xLayoutGroup.add( m_xLayout1Button );
        xLayoutGroup.add( m_xLayout2Button );
        xLayoutGroup.add( m_xLayout3Button );
        m_xLinesCheck = new JCheckBox( Common.getStr( "Badges.Generator.Layout.addLines" ) );
        m_xLinesCheck.setBounds( 10, 90, 360, 20 );
        // Any non-zero stored value counts as checked; saveParams writes back only 1 or 0.
        m_xLinesCheck.setSelected( Globals.get().getInt( "BADGE_LINE_SEP" ) != 0 );
        xLayoutPanel.add( m_xLinesCheck );
        m_xLinesCheck.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent ) {
                updateLayoutButtons();
            }
        } );
        // Print, file and cancel sit side by side along the bottom; only the first two save
        // settings before they act.
        JButton xPrintButton = new JButton( Common.getStr( "Badges.Generator.Print" ), Common.createImageIcon( "icon-printer.gif" ) );
        add( xPrintButton );
        xPrintButton.setBounds( 205, 216, 155, 30 );
        xPrintButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent ) {
                onPrintClick();
            }
        } );
        JButton xOkButton = new JButton( Common.getStr( "Badges.Generator.File" ), Common.createImageIcon( "icon-bmp.gif" ) );
        add( xOkButton );
        xOkButton.setBounds( 365, 216, 155, 30 );
        xOkButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent ) {
                onOkClick();
            }
        } );
        JButton xCancelButton = new JButton( Common.getStr( "Badges.Editor.Cancel" ), Common.createImageIcon( "icon-common-cancel.gif" ) );
        add( xCancelButton );
        xCancelButton.setBounds( 525, 216, 155, 30 );
        xCancelButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent xEvent ) {
                onCancelClick();
            }
        } );
        // This update must run first so that the third button's visibility is known before the
        // stored layout is restored. A stored 3 is honoured only if that button is visible. Any
        // other stored value keeps the selection updateLayoutButtons chose. A restored layout 1 or
        // 2 is not checked against its estimate here; a zero estimate is caught later by the
        // handlers' badges-per-page check.
        updateLayoutButtons();
        if( Session.getParamI( "BADGE_LAYOUT" ) == 3 && m_xLayout3Button.isVisible() )
            m_xLayout3Button.setSelected( true );
        else if( Session.getParamI( "BADGE_LAYOUT" ) == 1 )
            m_xLayout1Button.setSelected( true );
        else if( Session.getParamI( "BADGE_LAYOUT" ) == 2 )
            m_xLayout2Button.setSelected( true );
    }

    /**
     * Keeps a reference to the caller's set rather than a copy; a confirmed chooser result later
     * swaps in another set.
     */
    public void setInitialPersonalSelection( HashSet<Integer> set ) {
        m_xPersonalSelection = set;
    }

    /**
     * Only shows the dialog; all further work happens in the button handlers.
     */
    public void execute() {
        setVisible( true );
    }

    /**
     * Подгоняет размеры страницы, и корректирует варианты раскладки сообразно
     * бейджам и прочим параметрам
     */
    protected void updateLayoutButtons() {
        // Margins, badge size and page size go to all three layouts before any estimate is read,
        // so each getItemsPerPage sees one consistent set of values.
        m_xLayout1.setPageMargins( m_xLeftMarginEditor.getValue(), m_xRightMarginEditor.getValue(), m_xTopMarginEditor.getValue(),
                m_xBottomMarginEditor.getValue() );
        m_xLayout2.setPageMargins( m_xLeftMarginEditor.getValue(), m_xRightMarginEditor.getValue(), m_xTopMarginEditor.getValue(),
                m_xBottomMarginEditor.getValue() );
        m_xLayout3.setPageMargins( m_xLeftMarginEditor.getValue(), m_xRightMarginEditor.getValue(), m_xTopMarginEditor.getValue(),
                m_xBottomMarginEditor.getValue() );
        int iBadgeWidth = Globals.get().getInt( "BADGE_WIDTH" );
        int iBadgeHeight = Globals.get().getInt( "BADGE_HEIGHT" );
        // Example: a stored 90 by 55 badge is fitted as 92 by 57 when lines are on, which can
        // lower the estimates.
        if( m_xLinesCheck.isSelected() ) {
            iBadgeWidth += 2;
            iBadgeHeight += 2;
        }
        int iPageWidth = m_xWEditor.getValue();
        int iPageHeight = m_xHEditor.getValue();
        m_xLayout1.setBadgeWidth( iBadgeWidth );
        m_xLayout1.setBadgeHeight( iBadgeHeight );
        m_xLayout1.setPageWidth( iPageWidth );
        m_xLayout1.setPageHeight( iPageHeight );
        m_xLayout2.setBadgeWidth( iBadgeWidth );
        m_xLayout2.setBadgeHeight( iBadgeHeight );
        m_xLayout2.setPageWidth( iPageWidth );
        m_xLayout2.setPageHeight( iPageHeight );
        m_xLayout3.setBadgeWidth( iBadgeWidth );
        m_xLayout3.setBadgeHeight( iBadgeHeight );
        m_xLayout3.setPageWidth( iPageWidth );
        m_xLayout3.setPageHeight( iPageHeight );
        // The estimates feed both the label texts and the visibility and selection rules below.
        int iEst1 = m_xLayout1.getItemsPerPage();
        int iEst2 = m_xLayout2.getItemsPerPage();
        int iEst3 = m_xLayout3.getItemsPerPage();
        m_xLayout1Button.setText( Common.getStr( "Badges.Generator.Layout.1" )
                + " (" + Common.getStr( "Badges.Generator.Layout.estPrefix" ) + " " + iEst1 + " " 
                + Common.getStr( "Badges.Generator.Layout.estPostfix" ) + ")" );
        m_xLayout2Button.setText( Common.getStr( "Badges.Generator.Layout.2" )
                + " (" + Common.getStr( "Badges.Generator.Layout.estPrefix" ) + " " + iEst2 + " " 
                + Common.getStr( "Badges.Generator.Layout.estPostfix" ) + ")" );
        m_xLayout3Button.setText( Common.getStr( "Badges.Generator.Layout.3" )
                + " (" + Common.getStr( "Badges.Generator.Layout.estPrefix" ) + " " + iEst3 + " " 
                + Common.getStr( "Badges.Generator.Layout.estPostfix" ) + ")" );
        // Strictly greater than both: estimates of 8, 10 and 10 hide the third option because 10
        // does not beat 10.
        m_xLayout3Button.setVisible( iEst3 > iEst1 && iEst3 > iEst2 );
        // A hidden but selected third option falls back to whichever simple layout fits more, and
        // a tie goes to layout 1; for example, estimates of 6 and 6 select layout 1.
        if( !m_xLayout3Button.isVisible() && m_xLayout3Button.isSelected() )
            if( iEst1 >= iEst2 ) m_xLayout1Button.setSelected( true );
            else m_xLayout2Button.setSelected( true );
        // Since && binds tighter than ||, this reads as iEst1 > 0 || (iEst2 == 0 && third button
        // hidden). The selection is recomputed only when nothing is selected or the selected
        // layout fits no badge, so an edit of a page field or of the lines checkbox keeps it.
        if( !( m_xLayout1Button.isSelected() && iEst1 > 0 || m_xLayout2Button.isSelected() && iEst2 > 0
                || m_xLayout3Button.isSelected() && iEst3 > 0 ) ) {
            // Traces: estimates 0, 6 with the third hidden select layout 2. Estimates 0, 0 with
            // the third hidden select layout 1. Estimates 0, 0, 4 make the third visible, both
            // earlier tests fail, and layout 3 is selected.
            if( iEst1 > 0 || iEst2 == 0 && !m_xLayout3Button.isVisible() )
                m_xLayout1Button.setSelected( true );
            else if( iEst2 > 0 || iEst1 == 0 && !m_xLayout3Button.isVisible() )
                m_xLayout2Button.setSelected( true );
            else if( m_xLayout3Button.isVisible() ) {
                // neither simple layout fits a badge here
                if( iEst3 > 0 )
                    m_xLayout3Button.setSelected( true );
                else if( iEst1 != 0 ) m_xLayout1Button.setSelected( true );
                else if( iEst2 != 0 ) m_xLayout2Button.setSelected( true );
                else m_xLayout1Button.setSelected( true );
            }
        }
    }

    /**
     * The chooser opens on the current set. The returned set is cast to HashSet and stored only
     * when execute returns true; otherwise the previous selection stays.
     */
    protected void onPersonalClick() {
        PersonalChooserFrame2 xChooser = new PersonalChooserFrame2( this );
        xChooser.setTitle( Common.getStr( "Badges.Generator.SelectPersonal.Title" ) );
        xChooser.setSet( m_xPersonalSelection );
        if( xChooser.execute() )
            m_xPersonalSelection = (HashSet<Integer>) xChooser.getSet();
    }

    /**
     * Сохранение всех установленных значений в глобальную конфу
     */
    protected void saveParams() {
        // Page size, lines flag and margins go to Globals, while the layout goes to Session. If no
        // radio button is selected, BADGE_LAYOUT is left unchanged. Both generate handlers call
        // this first, so the values are stored even when a later check refuses to generate.
        int iPageWidth = m_xWEditor.getValue();
        int iPageHeight = m_xHEditor.getValue();
        boolean bLineSep = m_xLinesCheck.isSelected();
        Globals.get().setInt( "BADGE_PAGE_WIDTH", iPageWidth );
        Globals.get().setInt( "BADGE_PAGE_HEIGHT", iPageHeight );
        Globals.get().setInt( "BADGE_LINE_SEP", bLineSep ? 1 : 0 );
        Globals.get().setInt( "BADGE_PAGE_LMARGIN", m_xLeftMarginEditor.getValue() );
        Globals.get().setInt( "BADGE_PAGE_RMARGIN", m_xRightMarginEditor.getValue() );
        Globals.get().setInt( "BADGE_PAGE_TMARGIN", m_xTopMarginEditor.getValue() );
        Globals.get().setInt( "BADGE_PAGE_BMARGIN", m_xBottomMarginEditor.getValue() );
        if( m_xLayout1Button.isSelected() ) {
            Session.setParam( "BADGE_LAYOUT", 1 );
        } else if( m_xLayout2Button.isSelected() ) {
            Session.setParam( "BADGE_LAYOUT", 2 );
        } else if( m_xLayout3Button.isSelected() ) {
            Session.setParam( "BADGE_LAYOUT", 3 );
        }
    }

    /**
     * Order: save settings, require a connection, resolve the layout, require a non-empty
     * selection, require a layout that fits at least one badge. Each failed check shows a message
     * and keeps the dialog open.
     */
    protected void onPrintClick() {
        saveParams();
        if( !Server.get().isConnected() ) {
            Common.info( this, Common.getStr( "Common.noSphinxd" ) );
            return;
        }
        // Layout 1 is the default, so it is also used when no radio button is selected.
        PageLayout xLayout = m_xLayout1;
        if( m_xLayout2Button.isSelected() )
            xLayout = m_xLayout2;
        else if( m_xLayout3Button.isSelected() )
            xLayout = m_xLayout3;
        if( m_xPersonalSelection.size() <= 0 ) {
            Common.info( this, Common.getStr( "Badges.Editor.NoPersonal" ) );
            return;
        }
        if( xLayout.getItemsPerPage() <= 0 ) {
            Common.info( this, Common.getStr( "Badges.Editor.NoBadgesOnPage" ) );
            return;
        }
        // Printer output needs no file, so null is passed where onOkClick passes the chosen
        // directory. The dialog closes once generate returns.
        PageGenerator xGenerator = new PageGenerator( this, null, null, m_xPersonalSelection, xLayout, m_xLinesCheck.isSelected() );
        xGenerator.generate( GenerateMode.IMAGE_TO_PRINTER );
        dispose();
    }

    /**
     * Performs the same checks as onPrintClick, then asks for an output directory and checks the
     * connection again. A connection lost while the chooser was open therefore stops the action
     * before generation starts.
     */
    protected void onOkClick() {
        saveParams();
        if( !Server.get().isConnected() ) {
            Common.info( this, Common.getStr( "Common.noSphinxd" ) );
            return;
        }
        if( m_xPersonalSelection.size() <= 0 ) {
            Common.info( this, Common.getStr( "Badges.Editor.NoPersonal" ) );
            return;
        }
        PageLayout xLayout = m_xLayout1;
        if( m_xLayout2Button.isSelected() )
            xLayout = m_xLayout2;
        else if( m_xLayout3Button.isSelected() )
            xLayout = m_xLayout3;
        if( xLayout.getItemsPerPage() <= 0 ) {
            Common.info( this, Common.getStr( "Badges.Editor.NoBadgesOnPage" ) );
            return;
        }
        // Only directories can be picked; closing or cancelling the chooser returns without
        // generating and leaves the dialog open.
        KeepPathFileChooser xFileChooser = new KeepPathFileChooser( "GenerationFrame.okClick.LastDir" );
        xFileChooser.setDialogTitle( Common.getStr( "Badges.Generator.SelectOutputDir" ) );
        xFileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        int iResult = xFileChooser.showSaveDialog( this );
        if( iResult != JFileChooser.APPROVE_OPTION )
            return;
        File xFile = xFileChooser.getSelectedFile();
        if( !Server.get().isConnected() ) {
            Common.info( this, Common.getStr( "Common.noSphinxd" ) );
            return;
        }
        PageGenerator xGenerator = new PageGenerator( this, xFile, null, m_xPersonalSelection, xLayout, m_xLinesCheck.isSelected() );
        // Each progress callback writes a processed/total count into the dialog title, for example
        // a progress label followed by 12/40.
        xGenerator.addProgressListener( new PageGeneratorProgressListener() {
            @Override
            public void onProgress( int iBadgesProcessed, int iBadgesInTotal ) {
                setTitle( Common.getStr( "Badges.Generator.TitleInProgress" ) + " " + iBadgesProcessed + "/" + iBadgesInTotal );
            }
        } );
        xGenerator.generate( GenerateMode.IMAGE_TO_FILE );
        dispose();
    }

    /**
     * Closes the dialog without calling saveParams, so edits made here are not persisted.
     */
    protected void onCancelClick() {
        dispose();
    }

}
