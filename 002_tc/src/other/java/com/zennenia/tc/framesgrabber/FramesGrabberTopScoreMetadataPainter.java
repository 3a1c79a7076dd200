/*
 * Draws face boxes from JSON frame metadata onto a scaled frame: each entry of the "faces" array
 * gives a rectangle in image pixels, and its best-scoring person picks the color and label. The
 * threshold and both colors come from the setters and default to 0.8, green and red.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

public class FramesGrabberTopScoreMetadataPainter implements FramessGrabberFramePanel.MetadataPainter {

	public FramesGrabberTopScoreMetadataPainter() {
		
	}
	
	public void setThr(double value) {
		this.thr = value;
	}
	
	public void setMatchColor(Color value) {
		this.matchColor = value;
	}
	
	public void setNoMatchColor(Color value) {
		this.noMatchColor = value;
	}
	
	@Override
	public void paint(Graphics graphics, Image frameImage, String metadata, int x0, int y0, double scale) {
		try {
			// A JSONException from bad metadata or a face lacking a required key stops the whole
			// loop, so faces after it are not drawn; the error is only logged.
			JSONObject object = new JSONObject(metadata);
			JSONArray faces = object.getJSONArray("faces");
			for (int i = 0; i < faces.length(); ++i) {
				
				JSONObject face = faces.getJSONObject(i);
				if (null == face) {
					continue;
				}
				int x = face.getInt("x");
				int y = face.getInt("y");
				int w = face.getInt("w");
				int h = face.getInt("h");
				// Boxes with a negative origin or a non-positive size are logged and skipped
				// before scaling.
				if (x < 0 || y < 0 || w < 1 || h < 1) {
					Common.log("FramesGrabberTopScoreMetadataPainter::paint(). got corrupted face. x=" + x + ". y=" + y + ". w=" + w + ". h=" + h);
					continue;
				}
				
				// Image pixels map to panel space as offset plus coordinate times scale,
				// truncated: x=100, scale 0.5, x0=10 gives 60.
				x = (int) (x0 + x * scale);
				y = (int) (y0 + y * scale);
				w =(int) (w * scale);
				h =(int) (h * scale);

				// A face with no persons keeps score -1 and a null comment, so it gets the
				// no-match color unless the threshold is -1 or lower.
				double score = -1;
				String comment = null;
				JSONArray persons = face.getJSONArray("persons");
				for (int j = 0; j < persons.length(); ++j) {
					JSONObject person = persons.getJSONObject(j);
					if (null == person) {
						continue;
					}
					if (person.getDouble("score") > score) {
						score = person.getDouble("score");
						comment = person.getString("comment");
					}
				}
				
				if (score >= this.thr) {
					graphics.setColor(this.matchColor);
					graphics.drawRect(x, y, w, h);
					if (null != comment) {
						// The text is cut at its first dot, so "abc.jpg" becomes "abc"; a dot at
						// index 0 leaves it whole.
						int dotIdx = comment.indexOf('.');
						if (dotIdx > 0) {
							comment = comment.substring(0, dotIdx);
						}
						// This rounds to a percentage: 0.876 gives 88, shown as "(88 %)".
						int scoreInt = (int)(score * 100 + 0.5);
						String text = String.format("%s (%02d %%)", comment, scoreInt);
						graphics.setFont(this.font);
						graphics.drawString(text, x, y + h + this.font.getSize());
					}
				} else {
					graphics.setColor(this.noMatchColor);
					graphics.drawRect(x, y, w, h);
				}
			}
		} catch (JSONException ex) {
			Common.logException(ex);
		}
	}

	private Font font = new Font("Courier", Font.PLAIN, 24);
	private double thr = 0.8;
	private Color matchColor = Color.GREEN;
	private Color noMatchColor = Color.RED;
}
