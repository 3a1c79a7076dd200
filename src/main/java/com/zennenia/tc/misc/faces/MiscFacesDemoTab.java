/*
 * A tab that plays a video stream and lists, in a table beside it, the persons recognised in each
 * frame's metadata. Each frame from the video panel goes to onFrame. onFrame parses the metadata
 * with MiscFaceResult, keeps the persons at or above the configured threshold and gives them to
 * the table, best score first. Playback starts when the tab gains focus and stops when it loses
 * it. The two overlay painters go both to the video panel and to the parameter panel, so the two
 * panels refer to the same painter objects.
 */
package com.zennenia.tc.misc.faces;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.framesgrabber.FgFrame;
import com.zennenia.tc.framesgrabber.FramesGrabberRectMetadataPainter;
import com.zennenia.tc.framesgrabber.FramesGrabberTopScoreMetadataPainter;
import com.zennenia.tc.framesgrabber.FramesGrabberVideoPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MiscFacesDemoTab extends MainWindowTab {
	public static String ICON_NAME="icon-tab-face.png";
	public static String ICON_TEXT=Common.getStr("MiscFaceTab.IconText");
	public static String TOOLTIP_TEXT=Common.getStr("MiscFaceTab.IconTooltip");
	
	private FramesGrabberVideoPanel videoPanel;

	private JPanel rightPanel;
	private JScrollPane tableScroll;
	private MiscFaceTable table;
	private MiscFaceParamPanel paramPanel;

	public MiscFacesDemoTab() {
		setLayout(new BorderLayout());
		FramesGrabberTopScoreMetadataPainter mtPainter=new FramesGrabberTopScoreMetadataPainter();
		mtPainter.setMatchColor(Color.RED);
		mtPainter.setNoMatchColor(Color.YELLOW);
		FramesGrabberRectMetadataPainter rectPainter=new FramesGrabberRectMetadataPainter();
		rectPainter.setColor(Color.BLUE);
		// Face rectangles start hidden; the parameter panel also holds this painter.
		rectPainter.setVisible(false);
		videoPanel=new FramesGrabberVideoPanel(null, null);
		videoPanel.setShowTimestamp(false);
		videoPanel.addMetadataPainter(mtPainter);
		videoPanel.addMetadataPainter(rectPainter);
		// Routes each grabbed frame to onFrame, which rebuilds the table.
		videoPanel.addFrameConsumer((FgFrame f)->onFrame(f));
		add(videoPanel, BorderLayout.CENTER);

		rightPanel=new JPanel();
		rightPanel.setPreferredSize(new Dimension(600, 500));
		rightPanel.setLayout(new BorderLayout());
		add(rightPanel, BorderLayout.EAST);

		table=new MiscFaceTable();
		tableScroll=new JScrollPane(table);
		rightPanel.add(tableScroll, BorderLayout.CENTER);
		{
			paramPanel=new MiscFaceParamPanel();
			paramPanel.setMtPainter(mtPainter);
			paramPanel.setRectPainter(rectPainter);
			rightPanel.add(paramPanel, BorderLayout.SOUTH);
		}
	}
	
	@Override
	public JPanel getTabPanel() {
		return this;
	}

	@Override
	public void onFocusGet() {
		VideoChannel c=new VideoChannel();
		// A new channel is built on each focus gain, with server id -1 and nothing else set.
		c.setServerId(-1);
		videoPanel.setPlayParams(c, null);
		videoPanel.play();
	}

	@Override
	public void onFocusLost() {
		videoPanel.stop();
	}

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
	}

	public void onFrame(FgFrame frame) {
		MiscFaceResult r=MiscFaceResult.fromJson(frame.getMetadata());
		// A frame whose metadata doesn't parse leaves the table showing the previous list.
		if(r==null) return;
		
		// The setting is a percentage, so 75 becomes 0.75; dividing by 100.0 keeps the fraction,
		// where integer division would give 0.
		ArrayList<MiscFaceResult.Person> persons=r.getPersons(Globals.get().getInt("MISC_FACEDEMO_THR")/100.0);
		table.setData(persons);
	}
}
