/*
 * A marker annotation for fields, with no members, kept at run time so reflection can detect it.
 */
package com.fensaza.plugins.vdj.javafx.tables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IgnoreTable {
}
