package app.parse;

import app.error.ErrorCode;
import app.error.ThreeDSException;

import java.lang.reflect.Field;

import ru.lorvimex.tds.sdk.common.Range;
import ru.lorvimex.tds.sdk.common.Sensitive;

/**
 * Checks a parsed message against its fields' {@link Sensitive} and {@link Range} annotations.
 */
public final class FieldRules {

    /**
     * Every {@link Sensitive} field must be non-null (else 201), and every non-null
     * {@link Range} string's length must lie in min..max (else 203).
     */
    public static void check(Object message) throws ThreeDSException {
        Field[] fields = message.getClass().getFields();

        // Missing elements are reported before badly formatted ones.
        for (Field field : fields) {
            if (field.isAnnotationPresent(Sensitive.class) && valueOf(field, message) == null) {
                throw new ThreeDSException(ErrorCode.REQUIRED_DATA_ELEMENT_MISSING, field.getName() + " is missing");
            }
        }

        for (Field field : fields) {
            Range range = field.getAnnotation(Range.class);
            Object value = valueOf(field, message);
            if (range != null && value instanceof String) {
                int length = ((String) value).length();
                if (length < range.min() || length > range.max()) {
                    throw new ThreeDSException(ErrorCode.DATA_FORMAT_INVALID,
                            field.getName() + " length " + length + " is outside " + range.min() + ".." + range.max());
                }
            }
        }
    }

    private static Object valueOf(Field field, Object message) {
        try {
            return field.get(message);
        } catch (IllegalAccessException e) {
            // getFields returns public fields only.
            throw new IllegalStateException(e);
        }
    }
}
