package com.jalmenia.common.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies command line parameters, their types, and help text for the {@link CommandParser}.
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Argument
{
    /**
     * The short command line option name, e.g. "-h".
     *
     * @return                      the short name, null or empty for no short name
     */
    String shortName() default "";

    /**
     * The long command line option name, e.g. "--host". If unspecified the hierarchical
     * name based on the field name will be used.
     *
     * @return                      the long name
     */
    String longName() default "";

    /**
     * The help text shown when the application help is printed.
     *
     * @return                      the help text
     */
    String description();

    /**
     * Specifies the default value.
     *
     * @return                      the default value
     */
    String defaultValue() default "";

    /**
     * Mutual exclusion group. Only one argument from the group may be specified.
     *
     * @return                      group name
     */
    String group() default "";

    /**
     * Specifies that this argument must be present at parse time.
     *
     * @return                      true if mandatory
     */
    boolean required() default false;

    /**
     * Specifies whether this argument has a value associated.
     *
     * @return                      true if argument has value
     */
    boolean hasArg() default true;
}
