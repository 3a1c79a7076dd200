package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.SpnxDateChooser;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

@SuppressWarnings("serial")
public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
  private MiscAlgontPassesTablePanel passesTablePanel;
  private MiscAlgontMediaPanel mediaPanel;
  private MiscAlgontPassActionsPanel passActionsPanel;
  private MiscAlgontRelatedEmpsTable relatedEmpsTable;
  private MiscAlgontRelatedEmpsTableButtons relatedEmpsTableButtons;
  private MiscAlgontRelatedEmpInfoPanel relatedEmpInfoPanel;
  private MiscAlgontStatesTablePanel statesTablePanel;
  private MiscAlgontGuestCameraImagePanel guestCameraImagePanel = null;
  private MiscAlgontPassCommentariesPanel commentariesPanel;

  private MiscAlgontPass pass = null;
  private AlgontClient ac = null;
  private int checkpointID = 0;
  // single worker thread: etalon loads run one after another
  private ExecutorService passEtalonsLoadersPool = Executors.newFixedThreadPool(1);

  private class MiscAlgontPassesFilterPanel extends JPanel {
    private DateRangePanel dateRangePanel;
    private JTextField lprField;
    private JCheckBox skipFinishedCheckBox;
    private Date fromDateFilter = null;
    private Date tillDateFilter = null;
    private MiscAlgontPass.PASS_STATE passStateFilter = null;
    private String lprFilter = null;
    private boolean skipFinishedFilter = false;

    private void onPassesTableFilterApplied() {
      // Without a server connection the table is emptied and an info message is shown. The stored
      // filter values are left unchanged.
      if (!Server.get().isConnected()) {
        MiscAlgontPassesTabPanel.this.passesTablePanel.clearData();
        MiscAlgontPassesTabPanel.this.resetPassData();
        Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
        return;
      }

      fromDateFilter = dateRangePanel.getFromDate();
      tillDateFilter = dateRangePanel.getTillDate();
      // The state filter is derived from the checkpoint id, not from a control on this panel.
      passStateFilter = MiscAlgontPassesTabPanel.this.getStateObject(checkpointID);
      // An empty field gives an empty string here, never null.
      lprFilter = lprField.getText().trim();
      skipFinishedFilter = skipFinishedCheckBox.isSelected();

      // Deferred to a later event-queue turn, so the reload runs after the current event has
      // finished.
      SwingUtilities.invokeLater(() -> MiscAlgontPassesTabPanel.this.reloadAll(false));
    }

    private class DateRangePanel extends JPanel {
      private JLabel fromLabel;
      private JDateChooser fromDate;
      private FlexibleTextField fromTime;
      private JLabel tillLabel;
      private JDateChooser tillDate;
      private FlexibleTextField tillTime;

      public DateRangePanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        MaskFormatter timeFormatter = null;

        try {
          // Times are entered as two digits, a colon and two digits. Unfilled positions show as 0,
          // so a blank field reads as 00:00.
          timeFormatter = new MaskFormatter("##:##");
          timeFormatter.setPlaceholderCharacter('0');
        } catch (ParseException e) {
          // A bad mask here stops the application. Otherwise both time fields would be built with
          // a null formatter.
          Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + e);
        }

        fromLabel = new JLabel(Common.getStr("MiscAlgontPasses.DateRangePanel.fromLabel.Text"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 20;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromLabel, gbc);

        fromDate = SpnxDateChooser.create();
        // refresh the panel when the date changes
        fromDate.addPropertyChangeListener(evt -> {
          if (evt.getPropertyName().equals("date")) {
            updateUI();
          }
        });
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromDate, gbc);

        // The minimum size is pinned to the preferred size, so GridBagLayout never squeezes the
        // time field below its full width.
        fromTime = new FlexibleTextField(timeFormatter) {
          @Override
          public Dimension getMinimumSize() {
            return getPreferredSize();
          }
        };
        fromTime.setCycleSelectionMode(true);
        fromTime.setGainedFocusSelectionMode(true);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 3;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(fromTime, gbc);

        tillLabel = new JLabel(Common.getStr("MiscAlgontPasses.DateRangePanel.tillLabel.Text"));
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 20;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillLabel, gbc);

        tillDate = SpnxDateChooser.create();
        // refresh the panel when the date changes
        tillDate.addPropertyChangeListener(evt -> {
          if (evt.getPropertyName().equals("date")) {
            updateUI();
          }
        });
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillDate, gbc);

        tillTime = new FlexibleTextField(timeFormatter) {
          @Override
          public Dimension getMinimumSize() {
            return getPreferredSize();
          }
        };
        tillTime.setCycleSelectionMode(true);
        tillTime.setGainedFocusSelectionMode(true);
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 0;
        gbc.insets.top = 0;
        gbc.insets.right = 0;
        gbc.insets.bottom = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(tillTime, gbc);

        fromDate.setMinimumSize(new Dimension(100, 20));
        tillDate.setMinimumSize(new Dimension(100, 20));
      }

      public Date getFromDate() {
        // The date part comes from the chooser and the time of day from the HH:mm text field.
        return Common.createDate(fromDate.getDate(), fromTime.getText(), false);
      }

      public Date getTillDate() {
        return Common.createDate(tillDate.getDate(), tillTime.getText(), false);
      }

      /**
       * The HH:mm text matches the field's ##:## mask. A null date would fail in format.
       */
      public void setFromDate(Date date) {
        fromDate.setDate(date);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        fromTime.setValue(sdf.format(date));
      }

      public void setTillDate(Date date) {
        tillDate.setDate(date);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        tillTime.setValue(sdf.format(date));
      }
    }
  }

  private class MiscAlgontPassCommentariesPanel extends JPanel {
    public static final float BORDER_TITLE_FONT_SIZE = 12f;
    public static final float FONT_SIZE = 14f;

    private JTextArea taCommentary = new JTextArea();
    private JTextArea taManualFinishCommentary;

    public MiscAlgontPassCommentariesPanel() {
      taCommentary.setEditable(false);
      taCommentary.setLineWrap(true);
      taCommentary.setWrapStyleWord(true);

      taManualFinishCommentary = new JTextArea();
      taManualFinishCommentary.setEditable(false);
      taManualFinishCommentary.setLineWrap(true);
      taManualFinishCommentary.setWrapStyleWord(true);

      TitledBorder tb = BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taCommentary.Title"));
      tb.setTitleFont(tb.getTitleFont().deriveFont(Font.BOLD, BORDER_TITLE_FONT_SIZE));
      taCommentary.setBorder(tb);

      TitledBorder tb2 = BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taManualFinishCommentary.Title"));
      tb2.setTitleFont(tb2.getTitleFont().deriveFont(Font.BOLD, BORDER_TITLE_FONT_SIZE));
      taManualFinishCommentary.setBorder(tb2);

      // The height is capped at 300 pixels, so in the vertical BoxLayout the text areas do not
      // stretch to fill all the spare space.
      taCommentary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));
      taManualFinishCommentary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(taCommentary);
      add(Box.createRigidArea(new Dimension(0, 5)));
      add(taManualFinishCommentary);

      taCommentary.setFont(taCommentary.getFont().deriveFont(FONT_SIZE));
      taManualFinishCommentary.setFont(taManualFinishCommentary.getFont().deriveFont(FONT_SIZE));
    }

    /**
     * The operator ids are accepted but not shown. This overload also does not reset the border
     * titles.
     */
    public void updateData(String commentary, String manualFinishCommentary, int commentaryOpId, int manualFinishOpId) {
      taCommentary.setText(commentary);
      taManualFinishCommentary.setText(manualFinishCommentary);
      repaint();
    }

    /**
     * Unlike the four-argument overload, this one also sets both border titles again.
     */
    public void updateData(String commentary, String manualFinishCommentary) {
      taCommentary.setText(commentary);
      ((TitledBorder) (TitledBorder) taCommentary.getBorder())
          .setTitle(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taCommentary.Title"));
      taManualFinishCommentary.setText(manualFinishCommentary);
      ((TitledBorder) (TitledBorder) taManualFinishCommentary.getBorder())
          .setTitle(Common.getStr("MiscAlgontPasses.PassCommentariesPanel.taManualFinishCommentary.Title"));
    }
  }

  private class ImageViewDialog extends TCDialog {
    private JScrollPane scrollPane;
    private JPanel scrollPaneContent;
    private ArrayList<SuspectArea> suspectAreas = null;

    public ImageViewDialog(Image image) {
      super(MainWindow.get(), null);
      // Application-modal, so the rest of the application is blocked until the image view is
      // closed.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setResizable(true);
      setLayout(new BorderLayout());

      scrollPaneContent = new JPanel();
      scrollPaneContent.setLayout(new BorderLayout());
      scrollPaneContent.add(new JLabel(new ImageIcon(image)) {
        @Override
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          // Suspect rectangles are drawn in image coordinates over the unscaled icon. The second
          // constructor sets them after construction, so they are still null during the first
          // layout.
          if (suspectAreas != null) {
            g.setColor(Color.RED);
            for (SuspectArea sa : suspectAreas) {
              g.drawRect(sa.x, sa.y, sa.width, sa.height);
            }
          }
        }
      });

      scrollPane = new JScrollPane(scrollPaneContent);
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      add(scrollPane, BorderLayout.CENTER);

      // The dialog opens at the size of the usable screen area, and the scroll pane handles images
      // larger than that.
      setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
      scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(20, 0));
      scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 20));

      center();
    }

    public ImageViewDialog(Image image, ArrayList<SuspectArea> suspectAreas) {
      this(image);
      this.suspectAreas = suspectAreas;
    }
  }

  /**
   * Fetches the etalon icons for a pass's lpr off the event thread. Results belong to one pass id
   * and are dropped if that pass is no longer current when the work starts or ends.
   */
  private class PassEtalonsLoader extends SwingWorker<Void, Void> {
    public final int passID;
    private final String lpr;
    private ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons;
    private boolean ignore = false;

    public PassEtalonsLoader(int passID, String lpr) {
      this.passID = passID;
      this.lpr = lpr;
    }

    @Override
    protected Void doInBackground() throws Exception {
      // Runs on the pool thread, so it reads the shared pass field without synchronization. If the
      // selection has already moved to another pass, the fetch is skipped and done() applies
      // nothing.
      if (Server.get().isConnected() && passID == pass.getPassID()) {
        etalonsIcons = ac.getEtalonsIconsForLpr(lpr);
      } else {
        ignore = true;
      }

      return null;
    }

    @Override
    protected void done() {
      super.done();

      // Checked again on the event thread because the selection may have changed while the icons
      // were being fetched. Only the loader whose pass is still selected writes its etalons into
      // the pass and the media panel.
      if (!ignore && passID == pass.getPassID()) {
        pass.setEtalonsIconsList(etalonsIcons);
        mediaPanel.updateEtalonsList(etalonsIcons);
        // Clears the etalon view in the scan result area, so the new etalon list is not shown next
        // to data from an earlier selection.
        mediaPanel.scanResultAreaPanel.updateEtalonData(null);
      }
    }
  }  // class PassEtalonsLoader

  /**
   * Scales src to exactly w by h using bilinear interpolation, and the result has an alpha
   * channel. When both are 0 the source is returned unscaled. If only one of them is 0, the
   * BufferedImage constructor throws, because its width and height must both be positive. For
   * example, 0 by 0 returns src, and 200 by 0 throws.
   */
  public static Image getScaledImage(Image src, int w, int h) {
    if (w == 0 && h == 0)
      return src;
    int finalw = w;
    int finalh = h;
    // The type is ARGB, so transparent areas of the source stay transparent.
    BufferedImage resizedImg = new BufferedImage(finalw, finalh, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = resizedImg.createGraphics();

    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(src, 0, 0, finalw, finalh, null);
    g2.dispose();

    return resizedImg;
  }

  private void reloadAll(boolean skipAlgontUpdates) {
    passesTablePanel.updateDataFromDB();
    updatePassData(passesTablePanel.getSelectedPassId(), skipAlgontUpdates);
  }

  private void updatePassData(int passID, boolean skipAlgontUpdates) {
    // A negative id means nothing is selected. In that case every panel keeps showing the previous
    // pass.
    if (passID >= 0) {
      // Suspect areas are cleared before the query, so that a missing row or a SQL error does not
      // leave the old pass's rectangles drawn.
      mediaPanel.scanResultAreaPanel.setSuspectAreas(null);
      String query = "SELECT * FROM MISC_ALGONT_PASSES WHERE ID=" + passID;
      SqlConnection connection = SqlPool.alloc();
      try {
        ResultSet resultSet = connection.query(query);
        // If no row matches the id, the pass field and all panels keep their previous contents.
        if (resultSet.next()) {
          pass = new MiscAlgontPass(passID);
          pass.load(resultSet);
          passActionsPanel.updateData(pass);
          commentariesPanel.updateData(pass.getCommentary(), pass.getManualFinishCommentary(),
                                       pass.getCommentaryOpId(), pass.getManualFinishOpId());
          statesTablePanel.updateData(pass.getStates());
          // Checkpoint 1 shows the related-employee table and buttons. Every other checkpoint
          // shows the guest camera panel instead. resetPassData makes the same split.
          if (checkpointID == 1) {
            statesTablePanel.setCheckGoodOpId(pass.getCheckGoodOpId());
            statesTablePanel.setCheckBadOpId(pass.getCheckBadOpId());
            MiscAlgontPass.PASS_STATE state = pass.getState();
            // A pass with no state, a pass checked good, or a pass that has already entered the
            // main area shows only the pass's own employee info. Otherwise the related employees
            // for its lpr are listed, and the info panel follows the table.
            if (state == null || state == MiscAlgontPass.PASS_STATE.S_CHECK_GOOD || state.hasEnteredMainArea()) {
              relatedEmpsTable.setVisible(false);
              relatedEmpInfoPanel.updateDataFromPass(pass);
            } else {
              relatedEmpsTable.updateData(pass.getLpr());
              relatedEmpsTable.setVisible(true);
              relatedEmpInfoPanel.updateDataFromRelatedEmpsTable();
            }
            relatedEmpsTableButtons.updateData(pass);
          } else {
            statesTablePanel.setEnteredMainAreaOpId(pass.getEnteredMainAreaOpId());
            guestCameraImagePanel.updateData(pass == null ? null : pass.getAnpr1Image());
          }
          mediaPanel.scanResultAreaPanel.updateUndersideImageData(pass.getUndersideImage());
          mediaPanel.scanResultAreaPanel.setSuspectAreas(pass.getSuspectAreas());
          mediaPanel.updateButtons(pass);
        }
      } catch (SQLException ex) {
        Common.logException(ex);
      } finally {
        // The connection always goes back to the pool, even when the query or loading throws.
        SqlPool.release(connection);
        connection = null;
      }

      // Etalons are loaded only after the connection has been released. They are skipped when the
      // caller asks for no Algont updates, or when no pass has ever been loaded. Because of the
      // single-thread pool, a later selection's loader always runs after an earlier one.
      if (!skipAlgontUpdates && pass != null) {
        PassEtalonsLoader pel = new PassEtalonsLoader(passID, pass.getLpr());
        passEtalonsLoadersPool.submit(pel); // pass the work into thread pool
      }
    }
  }

  /**
   * Clears the current pass and empties every panel. It is used when the server is not connected,
   * so stale pass data is not shown.
   */
  private void resetPassData() {
    pass = null;
    mediaPanel.updateEtalonsList(null);
    mediaPanel.scanResultAreaPanel.setSuspectAreas(null);
    mediaPanel.updateImageLabels(null, null);
    passActionsPanel.updateData(null);
    statesTablePanel.updateData(null);
    commentariesPanel.updateData(null, null, 0, 0);
    if (checkpointID == 1) {
      relatedEmpInfoPanel.updateDataFromPass(null);
      relatedEmpsTable.updateData(null);
      relatedEmpsTable.setVisible(false);
      relatedEmpsTableButtons.updateData(null);
    } else {
      guestCameraImagePanel.updateData(null);
    }
    mediaPanel.updateButtons(null);
  }

}
