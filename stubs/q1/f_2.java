// Stand-in for Media3's TtmlStyle, under its R8 name q1.f_2: the style properties of a TTML
// subtitle element. a chain(ancestor): a property not set here is taken from the ancestor.
package q1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class f_2 {
    // Property name (fontFamily, color, backgroundColor, fontSize, fontWeight, fontStyle,
    // textDecoration, textAlign, ...) to its value.
    public final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public f_2 set(String property, Object value) {
        properties.put(property, value);
        return this;
    }

    public Object get(String property) {
        return properties.get(property);
    }

    // chain
    public f_2 a(f_2 ancestor) {
        if (ancestor != null) {
            for (Map.Entry<String, Object> entry : ancestor.properties.entrySet()) {
                properties.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }
}
