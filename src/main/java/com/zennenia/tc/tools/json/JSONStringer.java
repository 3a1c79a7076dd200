package com.zennenia.tc.tools.json;

import org.json.JSONWriter;
import java.io.StringWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text.
 * The texts produced strictly conform to JSON syntax rules. No whitespace is
 * added, so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce one JSON text.
 * <p>
 * A JSONStringer instance provides a value method for appending values to the
 * text, and a key method for adding keys before values in objects. There are
 * array and endArray methods that make and bound array values, and object and
 * endObject methods which make and bound object values. All of these methods
 * return the JSONWriter instance, permitting a cascade style. For example,
 * 
 * <pre>
 * myString = new JSONStringer().object().key(&quot;JSON&quot;).value(&quot;Hello, World!&quot;).endObject().toString();
 * </pre>
 * 
 * which produces the string
 * 
 * <pre>
 * {"JSON":"Hello, World!"}
 * </pre>
 * <p>
 * The first method called must be array or object. There are no methods for
 * adding commas or colons. JSONStringer adds them if needed.
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Everything is written to an in-memory StringWriter, whose text toString returns.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	public String toString() {
		// Returns null until the outermost array or object is closed, which is when mode becomes
		// 'd'; a half-built text is never returned.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
