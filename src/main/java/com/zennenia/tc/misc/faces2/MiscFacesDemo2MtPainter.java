/*
 * Draws recognition overlays onto a video frame. For each face in the JSON metadata, it scales the
 * box from the metadata's frame size to the target rectangle. It then picks the highest-scoring
 * candidate, optionally limited to one department via setDepId(). Finally it draws a green box
 * with the name and percentage below it. The caller's font and color are restored afterwards.
 */
package com.zennenia.tc.misc.faces2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.framesgrabber.FgMetadataPainter;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Locale;

public class MiscFacesDemo2MtPainter implements FgMetadataPainter {
    /**
     * A negative value means no department filter; paint() reads it for every person, so
     * setDepId() takes effect on the next paint.
     */
    private int depId = -1; // all deps

    public MiscFacesDemo2MtPainter() {
    }

    public void setDepId(int value) {
        depId = value;
    }

    @Override
    public void paint(Graphics graphics, Rectangle rectangle, String metadata) {
        // Null graphics is treated as a caller error, while the other missing inputs simply draw
        // nothing.
        if (graphics == null)
            throw new IllegalArgumentException();
        if (rectangle == null)
            return;
        if (rectangle.width < 1)
            return;
        if (rectangle.height < 1)
            return;
        if (metadata == null)
            return;

        Font font = graphics.getFont();
        Color color = graphics.getColor();

        float size = font.getSize();
        // The font is bold and capped at 24 points, so labels stay bounded when the current font
        // is large.
        Font f = font.deriveFont(Font.BOLD, size > 24f ? 24f : size);

        graphics.setFont(f);
        graphics.setColor(Color.GREEN);

        try {
            JSONObject object = new JSONObject(metadata);
            int width = object.getInt("width");
            int height = object.getInt("height");
            if (width < 1 || height < 1)
                return;

            // Scales from the metadata frame size to the rectangle; for example, a width of 640
            // drawn into a 320-wide rectangle gives 0.5, so x of 100 becomes 50.
            double sfx = (double) rectangle.width / width;
            double sfy = (double) rectangle.height / height;

            JSONArray faces = object.getJSONArray("faces");
            for (int facesI = 0; facesI < faces.length(); facesI++) {
                JSONObject face = faces.getJSONObject(facesI);
                if (face == null)
                    continue;

                int x = face.getInt("x");
                int y = face.getInt("y");
                int w = face.getInt("w");
                int h = face.getInt("h");

                x = (int) (x * sfx);
                y = (int) (y * sfy);
                w = (int) (w * sfx);
                h = (int) (h * sfy);

                String name = null;
                // Starts below any real score so the first accepted person wins, and the strict >
                // comparison keeps the earlier person on ties.
                double score = -1;
                JSONArray persons = face.getJSONArray("persons");
                for (int personsI = 0; personsI < persons.length(); personsI++) {
                    JSONObject person = persons.getJSONObject(personsI);
                    if (person == null) {
                        Common.log("FrMetadataPainter::paint(). got null person. i=" + personsI);
                        continue;
                    }

                    if (depId >= 0) {
                        int empId = person.getInt("id");
                        PersonalDataItem emp = Database.get().getPersonalDataHolder().getById(empId);
                        if (emp == null || emp.parentId != depId)
                            continue;
                    }
                    if (person.getDouble("score") > score) {
                        score = person.getDouble("score");
                        name = person.getString("name");
                    }
                }

                // A face is not drawn when no candidate passed the filter or when the best score
                // is not positive.
                if (score > 0) {
                    // A score of 0.873 becomes "(87 %)"; the doubled percent sign prints a literal
                    // %.
                    String s = String.format(Locale.US, "%s (%02d %%)",
                            (name == null ? "unknown" : name),
                            (int) Math.floor(100 * score));

                    // Offsets are added after scaling because the scaled box is relative to the
                    // rectangle's origin.
                    x += rectangle.x;
                    y += rectangle.y;
                    graphics.drawRect(x, y, w, h);
                    graphics.drawString(s, x, y + h + f.getSize());
                }
            }
        } catch (JSONException ex) {
            Common.logException(ex);
        } finally {
            // Restored even on early return or parse failure, so later drawing on the same
            // Graphics keeps the caller's font and color.
            graphics.setFont(font);
            graphics.setColor(color);
        }
    }
}
