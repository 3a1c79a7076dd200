package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.Base64;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * Вкладка управления проездами
 */
public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {
	private MiscAlgontPassesTablePanel passesTablePanel;
	private MiscAlgontMediaPanel mediaPanel;
	private MiscAlgontPass pass = null; // выбранный проезд
	private AlgontClient ac = null; // клиент для загрузки эталонных изображений и областей
	private int checkpointID = 0;
	
	
	// Класс для загрузки эталона и подозрительных областей (в фоновом потоке)
	private class EtalonDataLoader extends SwingWorker<Void, EtalonDataLoader.EventPair> {
		public static final int ETALON_LOAD_TIMEOUT_MS = 20000;
		public static final int COMPARISON_RESULT_TIMEOUT_MS = 30000; // 30 секунд
		private DataLoadingInfoDialog dlid;
		private String carUndersideId = null;
		
		public EtalonDataLoader(DataLoadingInfoDialog dlid, String carUndersideId) {
			super();
			this.dlid = dlid;
			this.carUndersideId = carUndersideId;
		}

		@Override
		protected Void doInBackground() throws Exception {
			byte fullsizeEtalonImage[];
			// Здесь обращение к методу синхронное. Ожидаем таймаут, удерживая текущий поток
			try {
				// Runs on the worker thread; the call blocks for up to 20 s, then up to 30 s more
				// for the comparison below.
				fullsizeEtalonImage = ac.getEtalonImage(carUndersideId, ETALON_LOAD_TIMEOUT_MS);
			} catch (TimeoutException e) {
				// On a timeout nothing is published, so the media panel keeps its previous etalon
				// and areas; done() still closes the dialog.
				Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.GetEtalonImageTimeoutDialog.Text"));
				return null;
			}
			if ( fullsizeEtalonImage != null ) {
				fullsizeEtalonImage = Base64.decode(fullsizeEtalonImage); // распакуем 
			}

			// Published first so process() shows the etalon and switches the dialog text before
			// the much longer comparison wait starts.
			publish(new EventPair(false, fullsizeEtalonImage));
			
			// Сделаем запрос на подсвечивание областей
			if ( pass.getUndersideImage()!=null ) {
				try {
					ArrayList<SuspectArea> suspectAreas = ac.getSuspectAreas(
							Base64.encodeToByte(fullsizeEtalonImage, false), 
							Base64.encodeToByte(pass.getUndersideImage(), false), 
							COMPARISON_RESULT_TIMEOUT_MS);
					
					// Areas are published to the UI before being sent to the server, so they show
					// even if the send fails.
					publish(new EventPair(true, suspectAreas));

					// Теперь всю структуру данных конвертируем в строку вида x,y,w,h;x,y,w,h...
					StringBuilder sb = new StringBuilder();
					if ( suspectAreas!=null ) {
						for(SuspectArea sa:suspectAreas) {
							sb.append(sa.x).append(",").append(sa.y).append(",").append(sa.width).append(",").append(sa.height).append(";");
						}
					}
					
					// Отправляем результат на сервер
					Message m = new Message();
					m.putAsyncHeader(256);
					m.putInt(9);
					// The pass id is read from the table at send time, not captured when the
					// worker started, so a selection changed during the comparison is what gets
					// sent.
					m.putInt(passesTablePanel.getSelectedPassId());
					m.putStr(sb.toString());
					m.putStr(this.carUndersideId);
					Server.get().sendAsync(m);
				} catch (TimeoutException e) {
					Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.SuspectAreasTimeoutDialog.Text"));
					return null;
				}
			} else {
				// Обнулим области для подсвечивания
				publish(new EventPair(true, null));
			}
			return null;
		}

		@Override
		protected void done() {
			super.done();
			// done() runs on the event thread after doInBackground ends in any way, including an
			// early return or an exception, so the modal dialog is always closed here.
			dlid.dispose();
		}

		@Override
		protected void process(List<EventPair> chunks) {
			super.process(chunks);
			
			for(EventPair ep:chunks) {
				if ( ep.isSuspectAreas ) {
					mediaPanel.scanResultAreaPanel.setSuspectAreas( ep.data==null ? null:(ArrayList<SuspectArea>)ep.data );
				} else {
					mediaPanel.scanResultAreaPanel.updateEtalonData( ep.data==null ? null:(byte[])ep.data );
					// Эталон загружен, теперь ждем результата сравнения
					dlid.setWaitingForComparisonResultText();
				}
				
			}
		}
		
		/**
		 * Tags a published value: isSuspectAreas true means data is a list of suspect areas or
		 * null, false means data is decoded etalon bytes or null.
		 */
		protected class EventPair {
			public final boolean isSuspectAreas;
			public final Object data;
			
			public EventPair(boolean isSuspectAreas, Object data) {
				this.isSuspectAreas = isSuspectAreas;
				this.data = data;
			}
		}
	}
	
	// Диалог, отображаемый на время загрузки данных
	private class DataLoadingInfoDialog extends TCDialog {
		public static final float FONT_SIZE=16f;
		private JLabel messageLabel;
		
		public DataLoadingInfoDialog() {
			super(MainWindow.get(), null);
			// Application-modal with no decoration and no close action, so the user cannot
			// interact with the window until the worker's done() disposes it.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setUndecorated(true);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			messageLabel = new JLabel();
			messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			setLayout(new BorderLayout());
			add(messageLabel, BorderLayout.CENTER);

			setSize(275,100);

			messageLabel.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 3));
			messageLabel.setFont(messageLabel.getFont().deriveFont(FONT_SIZE));
			
			center();
		}
		
		public void setEtalonLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.EtalonLoading.Text"));
		}
		
		public void setBestEtalonLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.BestEtalonLoading.Text"));
		}

		public void setWaitingForComparisonResultText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.DataLoadingInfoDialog.WaitingForComparisonResult.Text"));
		}
		
		public void setPassDataLoadingText() {
			messageLabel.setText(Common.getStr("MiscAlgontPasses.TabPanel.PassDataLoadingInfoDialog.Text"));
		}
	}
	

	
	// Панель отображения снимков камеры
	private class MiscAlgontGuestCameraImagePanel extends JPanel {
		private JLabel imageLabel;
		private Image anpr1image;
		
		public MiscAlgontGuestCameraImagePanel() {
			setLayout(new BorderLayout());
			
			imageLabel = new JLabel();
			imageLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click opens the full-size image only when the selected pass has an
					// ANPR image.
					if (e.getClickCount() == 2 && pass!=null && pass.getAnpr1Image()!=null) {
						super.mouseClicked(e);
						ImageViewDialog ivd = new ImageViewDialog(anpr1image);
						ivd.setVisible(true);
					}
				}
			});
			
			imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			
			add(imageLabel, BorderLayout.CENTER);
			setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.CameraImagePanel.Title")));
			
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// The image is rescaled on every resize from the unscaled original so quality
					// does not degrade with repeated resizes.
					if ( anpr1image!=null ) {
						super.componentResized(e);
						// Для масштабируемости - масштабируем по размерам imageLabel
						imageLabel.setIcon(new ImageIcon(getScaledImage(anpr1image, imageLabel.getWidth(), imageLabel.getHeight())));
					}
				}
			});
		}
		
		/**
		 * Null clears both the stored image and the icon; otherwise the image is scaled to the
		 * current label size, which may be zero before the panel is laid out.
		 */
		public void updateData(byte[] imageData) {
			if ( imageData!=null ) {
				anpr1image = new ImageIcon(imageData).getImage();
				imageLabel.setIcon(new ImageIcon(getScaledImage(anpr1image, imageLabel.getWidth(), imageLabel.getHeight())));
			} else {
				anpr1image = null;
				imageLabel.setIcon(null);
			}
		}
	}

	
	// Панель управления установки параметров фильтра
	private class MiscAlgontPassesFilterPanel extends JPanel {
		private JLabel dateRangeLabel;
		private DateRangePanel dateRangePanel;
		private JLabel stateLabel;
		private JComboBox stateComboBox;
		private JLabel lprLabel;
		private JTextField lprField;
		private JButton refreshButton;
		private JCheckBox skipFinishedCheckBox;
		
		private Date fromDateFilter = null;
		private Date tillDateFilter = null;
		private MiscAlgontPass.PASS_STATE passStateFilter = null; // null, если "все"
		private String lprFilter = null;
		private boolean skipFinishedFilter = false;
		
		public MiscAlgontPassesFilterPanel() {
			setLayout(new GridBagLayout());
			
			setBorder(BorderFactory.createTitledBorder(Common.getStr("MiscAlgontPasses.FilterPanel.Title")));

			GridBagConstraints gbc = new GridBagConstraints();

			dateRangeLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.DateRangeLabel.Text"));
			dateRangePanel = new DateRangePanel();
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 0;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			dateRangeLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			dateRangeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			add(dateRangeLabel, gbc);

			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets.left = 5;
			gbc.insets.top = 0;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(dateRangePanel, gbc);  
			
			stateLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.StateLabel.Text"));
			stateComboBox = new JComboBox();
			stateComboBox.addItem(Common.getStr("MiscAlgontPasses.FilterPanel.stateComboBox.Any"));
			
			// Ветвление по checkpointID
			if ( checkpointID==1 ) {
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_CHECK_GOOD"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_CHECK_BAD"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_FINISHED"));
			} else if ( checkpointID==2 ) {
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA"));
				stateComboBox.addItem(Common.getStr("MiscAlgontPass.PASS_STATE.S_FINISHED"));
			}
			stateComboBox.setPreferredSize(new Dimension(120, 20));
			
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(stateLabel, gbc);
			
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(stateComboBox, gbc); 
			
			skipFinishedCheckBox = new JCheckBox(Common.getStr("MiscAlgontPasses.FilterPanel.skipFinishedCheckBox.Text"));
			skipFinishedCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
			skipFinishedCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
			
			gbc.gridx = 0;
			gbc.gridy = 3;
			gbc.gridwidth = 3;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 0;
			gbc.insets.top = 5;
			gbc.insets.right = 10;
			gbc.insets.bottom = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.EAST;
			add(skipFinishedCheckBox, gbc);
			
			lprLabel = new JLabel(Common.getStr("MiscAlgontPasses.FilterPanel.LprLabel.Text"));
			lprField = new JTextField();
			
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.gridwidth = 2;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 0;
			gbc.insets.bottom = 5;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(lprLabel, gbc);
			
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 5;
			gbc.insets.bottom = 5;
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(lprField, gbc);
			
			refreshButton = new JButton("", Common.createImageIcon("icon-common-refresh.gif"));
			refreshButton.setFocusPainted(false);
			refreshButton.addActionListener( (e)->{
				Date begin = dateRangePanel.getFromDate();
				Date end = dateRangePanel.getTillDate();
				// An empty range or one whose start is not strictly before its end is rejected
				// before the filter is applied.
				if ( begin==null || end==null || begin.compareTo(end)>=0 ) {
					Common.info(MainWindow.get(), Common.getStr("GuestAppl.Tab.FilterPanel.Info.Period"));
					return;
				}
				onPassesTableFilterApplied();
			});
			
			gbc.gridx = 2;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 2;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.insets.left = 5;
			gbc.insets.top = 5;
			gbc.insets.right = 5;
			gbc.insets.bottom = 5;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;
			add(refreshButton, gbc);
			
			// Called at the end of construction, so every field and the combo box already exist
			// before the reset runs.
			resetFilterToDefault();
		}
		
		public void saveSession() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// format throws on null, so both period fields must be set; the constructor's reset
			// guarantees this.
			Session.setParam("MiscAlgontPassesTab.Filter.From", sdf.format(fromDateFilter));
			Session.setParam("MiscAlgontPassesTab.Filter.Till", sdf.format(tillDateFilter));
			Session.setParam("MiscAlgontPassesTab.Filter.stateCbIndex", stateComboBox.getSelectedIndex());
			
			// A null LPR filter is not written, so the previously saved value stays in the
			// session.
			if ( lprFilter!=null ) {
				Session.setParam("MiscAlgontPassesTab.Filter.Lpr", lprFilter);
			}
			Session.setParam("MiscAlgontPassesTab.Filter.skipFinished", skipFinishedCheckBox.isSelected() ? 1:0);
		}
		
		public void loadSession() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String from = Session.getParam("MiscAlgontPassesTab.Filter.From");
			String till = Session.getParam("MiscAlgontPassesTab.Filter.Till");
			if ( from!=null && till!=null ) {
				try {
					dateRangePanel.setFromDate( sdf.parse(from) );
					fromDateFilter = dateRangePanel.getFromDate();

					dateRangePanel.setTillDate( sdf.parse(till) );
					tillDateFilter = dateRangePanel.getTillDate();
				} catch (ParseException ex) {
					Common.logException(ex);
					// Any parse failure resets both ends of the period, so a valid "from" is not
					// kept with a default "till"; fromDateFilter may already hold the parsed
					// value, but resetPeriodToDefault overwrites it.
					resetPeriodToDefault();
				}
			} else {
				resetPeriodToDefault();
			}
			// A stored index is applied only if it fits the current item count, since the list
			// length depends on checkpointID (11 items for 1, 5 for 2, 1 otherwise).
			int stateIndex = Session.getParamI("MiscAlgontPassesTab.Filter.stateCbIndex");
			if ( stateIndex>=0 && stateIndex<stateComboBox.getItemCount() ) {
				stateComboBox.setSelectedIndex(stateIndex);
				
				// Only when the saved index is applied is passStateFilter recomputed; otherwise it
				// keeps its previous value.
				passStateFilter = getStateObject(checkpointID);
			}
			
			String lprNumber = Session.getParam("MiscAlgontPassesTab.Filter.Lpr");
			lprField.setText(lprNumber);
			lprFilter = lprNumber;
			
			// Any stored value other than 1 means the filter is off.
			skipFinishedFilter = ( Session.getParamI("MiscAlgontPassesTab.Filter.skipFinished") == 1 ) ? true:false;
			skipFinishedCheckBox.setSelected(skipFinishedFilter);
		}
		
		public void resetFilterToDefault() {
			resetPeriodToDefault();

			lprField.setText("");
			lprFilter = null;
			
			stateComboBox.setSelectedIndex(0);
			passStateFilter = null;
			
			// The checkbox itself is not cleared here, so it may still show the old state after a
			// reset.
			skipFinishedFilter = false;
		}
		
		private void resetPeriodToDefault() {
			Date now = new Date();
			Date defaultPeriodBegin = Common.truncDate(now);
			// 23:59:00
			Date defaultPeriodEnd = new Date(Common.truncDate( new Date(now.getTime()+1000*60*60*24) ).getTime()-60000); // следующий день - минута - 23:59

			fromDateFilter = defaultPeriodBegin;
			tillDateFilter = defaultPeriodEnd;
			
			dateRangePanel.setFromDate(defaultPeriodBegin);
			dateRangePanel.setTillDate(defaultPeriodEnd);
		}
		
		public Date getFromDateFilter() {
			return fromDateFilter;
		}
		
		public Date getTillDateFilter() {
			return tillDateFilter;
		}
		
		public MiscAlgontPass.PASS_STATE getPassStateFilter() {
			return passStateFilter;
		}
		
		public String getLprFilter() {
			return lprFilter;
		}

		// 0 - Все (null)
		// Остальные индексы списка зависят от checkpointID:
		// для 2-го КПП
		//		1 - G_ON_UNDERSIDE_SCANNER
		//		2 - G_EXIT_UNDERSIDE_SCANNER
		//		3 - G_ENTERED_MAIN_AREA
		//		4 - G_FINISHED
		private MiscAlgontPass.PASS_STATE getStateObject(int checkpointID) {
			int selected = stateComboBox.getSelectedIndex();
			
			if ( selected==0 ) {
				return null;
			}
			
			if ( checkpointID==1 ) {
				// Indices must match the order of addItem calls for checkpointID 1 in the
				// constructor; inserting or reordering items there shifts every mapping here and
				// in the saved stateCbIndex.
				if ( selected==1 ) {
					return MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA;
				} else if ( selected==2 ) {
					return MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER;
				} else if ( selected==3 ) {
					return MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER;
				} else if ( selected==4 ) {
					return MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER;
				} else if ( selected==5 ) {
					return MiscAlgontPass.PASS_STATE.S_CHECK_GOOD;
				} else if ( selected==6 ) {
					return MiscAlgontPass.PASS_STATE.S_CHECK_BAD;
				} else if ( selected==7 ) {
					return MiscAlgontPass.PASS_STATE.S_EXIT_INSPECTION_AREA;
				} else if ( selected==8 ) {
					return MiscAlgontPass.PASS_STATE.S_ENTERED_MAIN_AREA;
				} else if ( selected==9 ) {
					return MiscAlgontPass.PASS_STATE.S_EXITING_MAIN_AREA;
				} else if ( selected==10 ) {
					return MiscAlgontPass.PASS_STATE.S_FINISHED;
				}
			} else if ( checkpointID==2 ) {
				// For checkpointID 2 the combo box shows S_* labels, but the returned values are
				// the G_* states; indices 1..4 follow the four addItem calls in the constructor's
				// second branch.
				if ( selected==1 ) {
					return MiscAlgontPass.PASS_STATE.G_ON_UNDERSIDE_SCANNER;
				} else if ( selected==2 ) {
					return MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER;
				} else if ( selected==3 ) {
					return MiscAlgontPass.PASS_STATE.G_ENTERED_MAIN_AREA;
				} else if ( selected==4 ) {
					return MiscAlgontPass.PASS_STATE.G_FINISHED;
				}
			}
			
			// Reached for an index beyond the known items or for any other checkpointID; the
			// result is then the same as "any state".
			return null;
		}
		
		public boolean isSkipFinishedFilter() {
			return skipFinishedFilter;
		}
	}
}
