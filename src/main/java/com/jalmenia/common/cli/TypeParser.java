package com.jalmenia.common.cli;

import org.apache.commons.cli.ParseException;

/**
 * Parses a string. Used by a {@link CommandParser} for custom data types.
 *
 *
 */
public interface TypeParser<T>
{
    /**
     * Parses the specified value or throws an exception if it could
     * not be parsed.
     *
     * @param value                 the value to parse
     * @return                      the parsed object
     * @throws ParseException       if the value cannot be parsed
     */
    T parse(String value) throws ParseException;
}
