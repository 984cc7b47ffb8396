/*
 * Supplies the TypeParser implementations that CommandParser registers for String, the numeric
 * types and booleans, each turning one option string into a value. The numeric parsers use the
 * standard valueOf methods and rethrow NumberFormatException as a commons-cli ParseException, so a
 * bad number ends parsing like any other command line error. The string and boolean parsers never
 * throw.
 */
package com.jalmenia.common.cli;

import org.apache.commons.cli.ParseException;

/**
 * Common type parsers.
 *
 *
 */
public final class TypeParsers
{
    /**
     * Returns the text unchanged, including an empty string.
     */
    public static class StringParser implements TypeParser<String>
    {
        @Override
        public String parse(String value) throws ParseException
        {
            return value;
        }
    }

    public static class IntegerParser implements TypeParser<Integer>
    {
        @Override
        public Integer parse(String value) throws ParseException
        {
            try
            {
                // Accepts only decimal digits with an optional sign: "42" and "-7" parse, while
                // "0x10", "4.0" and "2147483648" (one past the int range) fail.
                return Integer.valueOf(value);
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Not a properly formatted number: " + value);
            }
        }
    }

    public static class ShortParser implements TypeParser<Short>
    {
        @Override
        public Short parse(String value) throws ParseException
        {
            try
            {
                // The range is -32768 to 32767, so "40000" fails here rather than wrapping.
                return Short.valueOf(value);
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Not a properly formatted number: " + value);
            }
        }
    }

    public static class LongParser implements TypeParser<Long>
    {
        @Override
        public Long parse(String argument) throws ParseException
        {
            try
            {
                // Decimal only; a suffixed literal such as "5L" is rejected.
                return Long.valueOf(argument);
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }
    
    public static class DoubleParser implements TypeParser<Double>
    {
        @Override
        public Double parse(String argument) throws ParseException
        {
            try
            {
                // Accepts forms like "1e3" and "NaN"; out-of-range magnitudes such as "1e999"
                // become Infinity instead of failing.
                return Double.valueOf(argument);
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    public static class FloatParser implements TypeParser<Float>
    {
        @Override
        public Float parse(String argument) throws ParseException
        {
            try
            {
                // Likewise, "1e39" exceeds the float range and becomes Infinity rather than an
                // error.
                return Float.valueOf(argument);
            }
            catch (NumberFormatException nfe)
            {
                throw new ParseException("Not a properly formatted number: " + argument);
            }
        }
    }

    public static class BooleanParser implements TypeParser<Boolean>
    {
        @Override
        public Boolean parse(String argument) throws ParseException
        {
            // Treats "1" as true. Otherwise Boolean.valueOf gives true only for "true" in any
            // letter case, so "yes", "0" or a typo all become false without an error.
            if ("1".equals(argument))
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.valueOf(argument);
            }
        }
    }
}
