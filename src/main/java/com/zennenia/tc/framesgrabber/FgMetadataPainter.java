/*
 * Draws a box and a best-match label for each face listed in a JSON metadata string, scaling face
 * coordinates from the frame size given in that JSON to the size of bounds. The JSON needs integer
 * width and height, plus a faces array whose entries carry x, y, w, h and a persons array of
 * objects with score and name. While drawing, the graphics holds a bold green font capped at 24
 * points. The finally block puts back the caller's font and colour after normal completion, early
 * returns and JSON errors alike.
 */
package com.zennenia.tc.framesgrabber;

import com.zennenia.tc.Common;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Locale;

public interface FgMetadataPainter
{
    public default void paint(Graphics graphics, Rectangle bounds, String metadata)
    {
        if (graphics == null) throw new IllegalArgumentException();
        if (bounds == null) return;
        if (bounds.width < 1) return;
        if (bounds.height < 1) return;
        if (metadata == null) return;
        
        Font oldFont = graphics.getFont();
        Color oldColor = graphics.getColor();
        
        float size = oldFont.getSize();
        float newSize = size > 24.f ? 24.f : size;
        Font font = oldFont.deriveFont(Font.BOLD, newSize);
        graphics.setFont(font);
        graphics.setColor(Color.GREEN);
        
        try
        {
			JSONObject j = new JSONObject(metadata);
			int width = j.getInt("width");
			int height = j.getInt("height");
			
			// Both sizes are checked before they are used as divisors below.
			if (width < 1) return;
			if (height < 1) return;
			
			// Scale factors map metadata pixels to bounds pixels, for example a 640-wide bounds
			// over a 1280-wide frame gives sfx 0.5.
			double sfx = (double)bounds.width / width;
			double sfy = (double)bounds.height / height;
			
			JSONArray faces = j.getJSONArray("faces");
			for (int i = 0; i < faces.length(); ++i)
			{
				JSONObject jFace = faces.getJSONObject(i);
				if (jFace == null) continue;

				int x = jFace.getInt("x");
				int y = jFace.getInt("y");
				int w = jFace.getInt("w");
				int h = jFace.getInt("h");
				System.out.println("x=" + x + ". y=" + y + ". w=" + w + ". h=" + h);
				
				// Compound assignment casts each product back to int and truncates it, so with sfx
				// 0.5 an x of 301 becomes 150.
				x *= sfx; y *= sfy; w *= sfx; h *= sfy;
				System.out.println("x=" + x + ". y=" + y + ". w=" + w + ". h=" + h);
				
				String name = null;
				// Starting at -1 lets any real score replace it; the strict comparison below keeps
				// the earlier person on ties.
				double score = -1.;
				JSONArray persons = jFace.getJSONArray("persons");
				for (int j2 = 0; j2 < persons.length(); ++j2)
				{
					JSONObject jPerson = persons.getJSONObject(j2);
					if (jPerson == null)
					{
						Common.log("FrMetadataPainter::paint(). got null person. i=" + j2);
						continue;
					}
					
					if (jPerson.getDouble("score") > score)
					{
						score = jPerson.getDouble("score");
						name = jPerson.getString("name");
					}
				}
				
				// Faces with no persons, or whose best score is not above zero, get neither box
				// nor label.
				if (score > 0.)
				{
					// A null name prints as unknown, and a score of 0.873 yields "unknown (87 %)".
					String text = String.format(Locale.US, "%s (%02d %%)", name == null ? "unknown" : name, 
					        (int)Math.floor(100. * score));
					
					// The bounds origin is added only after scaling, so it shifts the drawing
					// without affecting the scale factors.
					x += bounds.x;
                    y += bounds.y;
					graphics.drawRect(x, y, w, h);
					// drawString takes a baseline, so the label sits one font size below the
					// bottom edge of the box.
					graphics.drawString(text, x, y + h + font.getSize());
				}
			}
		}
        catch (JSONException exception)
        {
            // A missing key, a wrong type or malformed text stops drawing here, and faces already
            // drawn stay on the graphics.
            Common.logException(exception);
        }
        finally
        {
            graphics.setFont(oldFont);
            graphics.setColor(oldColor);
        }
    }
}
