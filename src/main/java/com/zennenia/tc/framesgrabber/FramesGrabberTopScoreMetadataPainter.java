/*
 * Draws face boxes from a frame's JSON metadata over the scaled image and labels a box with its
 * best-scoring person when that score reaches a threshold. paint() maps each face's x, y, w and h
 * into panel coordinates and scans its persons for the highest score. The box is then drawn in
 * matchColor with a name and percentage, or in noMatchColor with no text. The setters change the
 * threshold and colors.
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

/**
 * Best matched person metadata painter
 */
public class FramesGrabberTopScoreMetadataPainter implements FramessGrabberFramePanel.MetadataPainter {

    private Font font;
    /**
     * Default 0.8; a best score equal to it still counts as a match.
     */
    private double thr;
    private Color matchColor;
    private Color noMatchColor;

    public FramesGrabberTopScoreMetadataPainter() {
        font = Common.getDefaultFont().deriveFont(24.0f);
        thr = 0.8;
        matchColor = Color.GREEN;
        noMatchColor = Color.RED;
    }

    public void setThr(double value) {
        thr = value;
    }

    public void setMatchColor(Color value) {
        matchColor = value;
    }

    public void setNoMatchColor(Color value) {
        noMatchColor = value;
    }

    @Override
    public void paint(Graphics graphics, Image frameImage, String metadata, int x0, int y0, double scale, int imageWidth, int imageHeight) {
        try {
            // Empty or non-JSON metadata, or a face missing any of its keys, throws JSONException,
            // which is logged and stops drawing the remaining faces of this frame.
            JSONObject object = new JSONObject(metadata);
            JSONArray faces = object.getJSONArray("faces");
            for (int i = 0; i < faces.length(); i++) {
                JSONObject face = faces.getJSONObject(i);
                if (face != null) {
                    int x = face.getInt("x");
                    int y = face.getInt("y");
                    int w = face.getInt("w");
                    int h = face.getInt("h");

                    // Boxes with a negative origin or a zero size are logged and skipped.
                    if (x >= 0 && y >= 0 && w >= 1 && h >= 1) {
                        // Example: x=100 with scale 0.5 and x0=20 maps to 70, and width 80 becomes
                        // 40.
                        x = (int) (x0 + x * scale);
                        y = (int) (y0 + y * scale);
                        w = (int) (w * scale);
                        h = (int) (h * scale);

                        // Starts at -1, so a face with no persons stays below the default
                        // threshold and is drawn as a non-match.
                        double score = -1;
                        String comment = null;

                        JSONArray persons = face.getJSONArray("persons");
                        for (int j = 0; j < persons.length(); j++) {
                            JSONObject person = persons.getJSONObject(j);
                            if (person == null)
                                continue;

                            // Strict greater-than keeps the first person on ties.
                            if (person.getDouble("score") > score) {
                                score = person.getDouble("score");
                                comment = person.getString("comment");
                            }
                        }

                        if (score >= thr) {
                            graphics.setColor(matchColor);
                            graphics.drawRect(x, y, w, h);
                            if (comment != null) {
                                // Keeps the text before the first dot; a dot at index 0 leaves the
                                // comment whole.
                                int dotIdx = comment.indexOf('.');

                                if (dotIdx > 0)
                                    comment = comment.substring(0, dotIdx);

                                // Rounds to a whole percent: 0.874 gives 87.9, truncated to 87 and
                                // shown as "name (87 %)".
                                int scoreInt = (int) (score * 100.0 + 0.5);
                                String text = String.format("%s (%02d %%)", comment, scoreInt);
                                graphics.setFont(font);
                                // Drawn below the box, with the baseline one font size (24 points)
                                // under its bottom edge.
                                graphics.drawString(text, x, y + h + font.getSize());
                            }
                        } else {
                            graphics.setColor(noMatchColor);
                            graphics.drawRect(x, y, w, h);
                        }
                    } else Common.log("FramesGrabberTopScoreMetadataPainter::paint(). got corrupted face. x=" + x + ". y=" + y + ". w=" + w + ". h=" + h);
                }
            }
        } catch (JSONException ex) {
            Common.logException(ex);
        }
    }
}
