// Stand-in for the Flutter embedding (an engine; no registry serves it): the standard message codec,
// in memory. transfer() gives a value as the other side receives it (the documented Android forms) and
// rejects, as encoding does, any type the codec cannot carry.
package io.flutter.plugin.common;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /** Throws IllegalArgumentException for an unsupported type (e.g. BigDecimal, Character, Object[]). */
    public Object transfer(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof byte[]
                || value instanceof int[] || value instanceof long[] || value instanceof float[]
                || value instanceof double[]) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Long) {
            // A Dart int comes back as Integer when it fits in 32 bits.
            long v = (Long) value;
            return v == (int) v ? (Object) (int) v : value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).toString(16);
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(transfer(item));
            }
            return list;
        }
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(transfer(entry.getKey()), transfer(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
