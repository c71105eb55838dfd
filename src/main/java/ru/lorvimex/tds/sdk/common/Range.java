/*
 * Marks a field with the range of values it may hold, read at runtime; min defaults to 0 and max
 * to Integer.MAX_VALUE.
 */
package ru.lorvimex.tds.sdk.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Обозначение диапазона разрешенных значений поля класса
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Range {
    int min() default 0;

    int max() default Integer.MAX_VALUE;
}
