/*
 * Implements the frame panel's metadata painter. It parses face JSON in the same layout as above
 * and scales each box from the metadata frame size to imageWidth by imageHeight. Each box is
 * offset by imageX and imageY, then drawn as a green rectangle with a name and percentage label.
 * JSON errors are logged and end the drawing.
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
import java.util.Locale;

public class FrMetadataPainter
	implements FramessGrabberFramePanel.MetadataPainter
{
	@Override
	public void paint(Graphics graphics, Image frameImage, String metadata, int imageX, int imageY, double scale, int imageWidth, int imageHeight)
	{
		try
		{
			JSONObject j = new JSONObject(metadata);
			int width = j.getInt("width");
			int height = j.getInt("height");
			
			// Width and height are each checked and logged before they are used as divisors.
			if (width < 1)
			{
				Common.log("FrMetadataPainter::paint(). got invalid JSON. width=" + width + ". height=" + height);
				return;
			}
			if (height < 1)
			{
				Common.log("FrMetadataPainter::paint(). got invalid JSON. width=" + width + ". height=" + height);
				return;
			}
			
			// For example, a 1920-wide metadata frame shown 960 wide gives sfx 0.5, and the int
			// compound assignments below truncate the scaled values.
			double sfx = (double)imageWidth / width;
			double sfy = (double)imageHeight / height;
			
			JSONArray faces = j.getJSONArray("faces");
			for (int i = 0; i < faces.length(); ++i)
			{
				JSONObject jFace = faces.getJSONObject(i);
				if (jFace == null)
				{
					Common.log("FrMetadataPainter::paint(). got null face. i=" + i);
					continue;
				}
				
				int x = jFace.getInt("x");
				int y = jFace.getInt("y");
				int w = jFace.getInt("w");
				int h = jFace.getInt("h");
				
				x *= sfx; y *= sfy; w *= sfx; h *= sfy;
				
				String name = null;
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
					
					// The strict greater-than keeps the first person among equal top scores.
					if (jPerson.getDouble("score") > score)
					{
						score = jPerson.getDouble("score");
						name = jPerson.getString("name");
					}
				}
				
				// Only faces whose best score is positive are drawn.
				if (score > 0.)
				{
					String text = String.format(Locale.US, "%s (%02d %%)", name == null ? "unknown" : name, 
							(int)Math.floor(100. * score));
					
					// The font is re-derived for each labelled face from the one the graphics
					// holds, bold and capped at 24 points. Once set, deriving again yields the
					// same font.
					Font font = graphics.getFont();
					float size = font.getSize();
					float newSize = size > 24.f ? 24.f : size;
					font = font.deriveFont(Font.BOLD, newSize);
					graphics.setFont(font);
					
					x += imageX; y += imageY;
					graphics.setColor(Color.GREEN);
					graphics.drawRect(x, y, w, h);
					// The label baseline is placed one font size below the box.
					graphics.drawString(text, x, y + h + font.getSize());
				}
			}
		}
		catch (JSONException exception)
		{
			Common.logException(exception);
		}
	}
}
