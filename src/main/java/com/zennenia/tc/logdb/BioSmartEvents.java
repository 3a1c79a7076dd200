/*
 * Loads BioSmart event definitions once from an XML resource and answers lookups about them. get
 * lazily builds the single instance, and the constructor parses the resource. The events element
 * supplies the resource-key prefix for event texts, and each of its children supplies one id/alert
 * entry. Descriptions and hints are then built from localized strings through Common.getStr.
 */
package com.zennenia.tc.logdb;

import com.zennenia.tc.Common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BioSmartEvents
{
	private static final String SCHEMA_RESOURCE_NAME = "/resources/event_schema/biosmart_event_schema.xml";
	/**
	 * Resolved once when the class is initialized; getEventHint returns this same text for every
	 * id.
	 */
	private static final String HINT_RESOURCES_PREFIX = Common.getStr("logdb.formatter.bioSmartEvent.Hint");
	private static final String EVENT_TEXT_PREFIX = "[BioSmart]";

	private static BioSmartEvents instance = null;

	private final Map<Integer, BioSmartEvent> eventMap = new HashMap<>();
	private final String eventResourcePrefix;
	private final String temperatureString = Common.getStr("logdb.formatter.temperature");
	private final String celsiusString = Common.getStr("logdb.formatter.celsius");

	// constructor ---------------------------------------------------------------------------------

	private BioSmartEvents()
	{
		try
		{
			// Any failure here (missing resource, parse error, wrong root, missing attribute,
			// non-numeric id) is logged and rethrown as a RuntimeException.
			try (final InputStream is = getClass().getResourceAsStream(SCHEMA_RESOURCE_NAME))
			{
				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				final DocumentBuilder builder = factory.newDocumentBuilder();
				final Document document = builder.parse(is);

				final Node configuration = document.getFirstChild();
				if(!"configuration".equals(configuration.getNodeName()))
				{
					throw new IllegalStateException("Wrong root node name: " + configuration.getNodeName());
				}

				// The first child of the root is taken as the events element, and its children are
				// treated as the individual event entries.
				final Node events = configuration.getFirstChild();
				final NamedNodeMap eventsAttributes = events.getAttributes();

				eventResourcePrefix = eventsAttributes.getNamedItem("resources_event_prefix").getNodeValue();

				final NodeList eventList = events.getChildNodes();

				for(int i = 0; i < eventList.getLength(); i++)
				{
					final Node eventNode = eventList.item(i);
					final NamedNodeMap eventAttributesMap = eventNode.getAttributes();
					final int id = Integer.parseInt(eventAttributesMap.getNamedItem("id").getNodeValue());
					// Only the exact text true marks an alert; any other value means the event is
					// not an alert.
					final boolean isAlert = "true".equals(eventAttributesMap.getNamedItem("alert").getNodeValue());
					final BioSmartEvent bioSmartEvent = new BioSmartEvent(id, isAlert);

					// A repeated id replaces the earlier entry.
					eventMap.put(bioSmartEvent.id,  bioSmartEvent);
				}
			}
		}
		catch(Exception ex)
		{
			Common.logException(ex);
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	// get -----------------------------------------------------------------------------------------

	public static synchronized BioSmartEvents get()
	{
		// Synchronized so that concurrent first calls build a single instance. If the constructor
		// throws, instance stays null and the next call tries again.
		if(instance == null)
		{
			instance = new BioSmartEvents();
		}
		return instance;
	}

	// isKnownEvent --------------------------------------------------------------------------------

	public boolean isKnownEvent(int eventId)
	{
		return eventMap.containsKey(eventId);
	}

	// isAlertEvent --------------------------------------------------------------------------------

	public boolean isAlertEvent(int eventId)
	{
		// Meant for ids where isKnownEvent is true; for any other id the map lookup returns null.
		return eventMap.get(eventId).isAlert;
	}

	// getEventDescription -------------------------------------------------------------------------

	public String getEventDescription(int eventId, int temperature)
	{
		// Temperature arrives in tenths of a degree: 365 is formatted as 36.5, followed by the
		// celsius text. A value of zero or below leaves out the temperature part. %.1f uses the
		// default locale's decimal separator.
		if(temperature > 0)
		{
			return String.format("%s %s %s %.1f %s.", EVENT_TEXT_PREFIX, Common.getStr(eventResourcePrefix + eventId),
				temperatureString, temperature / 10f, celsiusString);
		}
		return EVENT_TEXT_PREFIX + ' ' + Common.getStr(eventResourcePrefix + eventId);
	}

	// getEventHint --------------------------------------------------------------------------------

	public String getEventHint(int eventId)
	{
		return HINT_RESOURCES_PREFIX;
	}

	// inner class BioSmartEvent -------------------------------------------------------------------

	private static class BioSmartEvent
	{
		final int id;
		final boolean isAlert;

		BioSmartEvent(int id, boolean isAlert)
		{
			this.id = id;
			this.isAlert = isAlert;
		}
	}
}
