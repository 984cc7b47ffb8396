/*
 * Turns annotated bean classes into a commons-cli option set and fills a fresh instance of the
 * bean from parsed arguments. build() must run before parse() or printHelp(). It walks the bean's
 * fields, recursing into fields whose type carries ArgumentSet, wraps each Argument field in an
 * ArgumentOption keyed by its dotted field path, and adds the options and mutual-exclusion groups
 * to a LinkedOptions. parse() runs a LenientPosixParser over that set, then walks the same fields
 * again with the same dotted paths. It converts each value through the TypeParser registered for
 * the field's type, or by enum constant matching, and assigns it by reflection.
 */
package com.jalmenia.common.cli;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Helper for parsing commands and populating a class with parameter values.
 *
 *
 */
public class CommandParser
{
    /**
     * Root bean class; build() requires ArgumentSet on it and parse() instantiates it.
     */
    private Class<?> argumentClass;
    /**
     * Keyed by the field's generic Type, so a parameterized field such as List<String> only finds
     * a parser registered under an equal Type, not under the raw List class.
     */
    private Map<Type, TypeParser> typeParsers;
    /**
     * Null until build() runs, which is how parse() detects calls made too early; it also serves
     * as the help comparator, ordering options as they were added.
     */
    private LinkedOptions options;
    /**
     * Every short-or-fallback name and every "--"-prefixed long name seen during one build, used
     * to detect duplicates across all nested sets.
     */
    private Set<String> registeredNames;
    /**
     * Maps each dotted field path, e.g. "server.port", to its option; insertion order follows the
     * collection walk and decides the order options are added in build().
     */
    private Map<String, ArgumentOption> argumentsByName;
    /**
     * Group name to its OptionGroup; filled while collecting and emptied again as build() adds
     * each group.
     */
    private Map<String, OptionGroup> optionGroups;
    private boolean ignoreUnrecognized;
    private boolean printDefaults;

    /**
     * Constructor.
     *
     * @param cmdLineClass          the annotated bean describing the parameters
     */
    public CommandParser(Class<?> cmdLineClass)
    {
        this(cmdLineClass, false, false);
    }

    /**
     * Constructor.
     *
     * @param cmdLineClass          the annotated bean describing the parameters
     * @param ignoreUnrecognizedOption ignore unrecognized command line options
     */
    public CommandParser(Class<?> cmdLineClass, boolean ignoreUnrecognizedOption)
    {
        this(cmdLineClass, ignoreUnrecognizedOption, false);
    }

    /**
     * Constructor.
     *
     * @param cmdLineClass          the annotated bean describing the parameters
     * @param ignoreUnrecognizedOption ignore unrecognized command line options
     * @param printDefaultValue     True to include default values in the usage text
     */
    public CommandParser(Class<?> cmdLineClass, boolean ignoreUnrecognizedOption,
            boolean printDefaultValue)
    {
        argumentClass = cmdLineClass;
        ignoreUnrecognized = ignoreUnrecognizedOption;
        printDefaults = printDefaultValue;
        typeParsers = new HashMap<Type, TypeParser>();

        // register standard type parsers
        typeParsers.put(int.class, new TypeParsers.IntegerParser());
        typeParsers.put(short.class, new TypeParsers.ShortParser());
        typeParsers.put(long.class, new TypeParsers.LongParser());
        typeParsers.put(double.class, new TypeParsers.DoubleParser());
        typeParsers.put(float.class, new TypeParsers.FloatParser());
        typeParsers.put(boolean.class, new TypeParsers.BooleanParser());
        typeParsers.put(String.class, new TypeParsers.StringParser());

        // Boxed types need their own entries because a field declared Integer reports
        // Integer.class, which is a different map key from int.class.
        typeParsers.put(Integer.class, new TypeParsers.IntegerParser());
        typeParsers.put(Short.class, new TypeParsers.ShortParser());
        typeParsers.put(Long.class, new TypeParsers.LongParser());
        typeParsers.put(Double.class, new TypeParsers.DoubleParser());
        typeParsers.put(Float.class, new TypeParsers.FloatParser());
        typeParsers.put(Boolean.class, new TypeParsers.BooleanParser());
    }

    /**
     * Registers a custom parser for the specified type.
     *
     * @param type                  the type to be handled
     * @param parser                the parser
     */
    public final void registerType(Type type, TypeParser parser)
    {
        // Replaces any existing entry, so registering String.class overrides the default parser.
        // Parsers are only consulted in parse(), so registration must precede parse() but may
        // follow build().
        typeParsers.put(type, parser);
    }

    /**
     * Build the parser.
     *
     * @throws ParseException       on error parsing arguments
     */
    public void build() throws ParseException
    {
        String groupName;

        // Only the root class is checked here; nested classes are only entered when their field
        // type carries the annotation.
        if (!argumentClass.isAnnotationPresent(ArgumentSet.class))
        {
            throw new ParseException("No argument set annotation found for " +
                    argumentClass.getName());
        }

        // Fresh collections on each call, so build() can be repeated without carrying over names
        // from a previous run.
        options = new LinkedOptions();
        registeredNames = new HashSet<String>();
        argumentsByName = new LinkedHashMap<String, ArgumentOption>();
        optionGroups = new LinkedHashMap<String, OptionGroup>();

        // A null prefix makes top-level long names equal to the plain field name.
        collectArguments(null, argumentClass);

        // Walks options in collection order, which follows getDeclaredFields, an order the JDK
        // does not guarantee to match source order.
        for (ArgumentOption argument : argumentsByName.values())
        {
            groupName = argument.getAnnotation().group();
            if (!groupName.isEmpty())
            {
                // A group is added at the position of its first member, and adding it registers
                // all of its members; later members of the same group find it already removed and
                // add nothing.
                OptionGroup group = optionGroups.remove(groupName);    // remove so only added once
                if (group != null)
                {
                    options.addOptionGroup(group);
                }
            }
            else
            {
                options.addOption(argument.getOption());
            }
        }
    }

    /**
     * Parse the arguments and return an initialized argument bean.
     *
     * @param args                  the command line parameters
     * @return                      an instance of the annotated argument bean class
     * @throws ParseException       on error parsing arguments
     */
    public Object parse(String[] args) throws ParseException
    {
        if (options == null)
        {
            throw new IllegalStateException("Call build() first.");
        }

        CommandLine line;
        PosixParser parser;

        // A new parser per call; it differs from PosixParser only in how tokens missing from the
        // option set are handled.
        parser = new LenientPosixParser(ignoreUnrecognized);

        line = parser.parse(options, args);
        // Top-level fields carry no prefix, matching how collectArguments keyed them.
        return populateInstance(null, argumentClass, line);
    }

    /**
     * Prints command line usage information.
     *
     * @param syntax                the syntax section of the usage messages
     */
    public void printHelp(String syntax)
    {
        HelpFormatter formatter;

        formatter = new HelpFormatter();
        formatter.setLeftPadding(1);
        formatter.setWidth(120);
        // Using the LinkedOptions as comparator lists options in the order build() added them,
        // rather than HelpFormatter's default alphabetical order.
        formatter.setOptionComparator(options);

        formatter.printHelp(syntax, options);
    }

    /**
     * Checks if the help flag was specified before attempting to parse the command line.
     *
     * @param args                  the command line parameters
     * @return                      true if help was specified
     */
    public static boolean hasHelp(String[] args)
    {
        // A raw token scan that needs no build(); it matches only the exact tokens "-h" and
        // "--help", whatever options the bean defines, so "--help=x" or a bundled "-vh" do not
        // count.
        for (String arg : args)
        {
            if ("-h".equals(arg) || "--help".equals(arg))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Recursive walk over one class's declared fields, passing the dotted path of enclosing set
     * fields as prefix. Fields neither annotated with Argument nor typed with an ArgumentSet class
     * are ignored, and inherited fields are not visited because getDeclaredFields covers only cls
     * itself.
     */
    private void collectArguments(String prefix, Class<?> cls) throws ParseException
    {
        Argument annotation;
        ArgumentOption argument;
        String groupName;
        OptionGroup group;

        for (Field field : cls.getDeclaredFields())
        {
            if (field.isAnnotationPresent(Argument.class))
            {
                annotation = field.getAnnotation(Argument.class);
                argument = new ArgumentOption(prefix, annotation, field, printDefaults);

                // Names are checked for uniqueness by short name when one exists, and by long
                // name; a clash anywhere in the nested sets fails the build.
                if (!registeredNames.add(argument.getOptName()) ||
                        !registeredNames.add("--" + argument.getLongName()))
                {
                    // For example, if two nested sets both declare shortName "v", the second one
                    // reaches here and the whole build fails.
                    throw new ParseException("Duplicate command line argument " +
                            argument.getOptName() + " --" + argument.getLongName());
                }
                
                // Keyed by qualifiedName, the name populateInstance looks fields up by.
                argumentsByName.put(ArgumentOption.qualifiedName(prefix, field), argument);

                // Grouped options are held back here and only enter the option set through their
                // group in build().
                groupName = annotation.group();
                if (!groupName.isEmpty())
                {
                    group = optionGroups.get(groupName);
                    if (group == null)
                    {
                        group = new OptionGroup();
                        optionGroups.put(groupName, group);
                    }
                    group.addOption(argument.getOption());
                }
            }
            else if (field.getType().isAnnotationPresent(ArgumentSet.class))
            {
                // A nested set field "server" under prefix "app" yields prefix "app.server", so
                // its field "port" gets long name "app.server.port" unless longName is given.
                collectArguments(prefix == null ? field.getName() :
                    prefix + '.' + field.getName(), field.getType());
            }
        }
    }

    /**
     * Creates a fresh cls instance and assigns converted values to it; cls needs a no-argument
     * constructor accessible to this class, otherwise the reflection failure surfaces as a
     * ParseException.
     */
    private Object populateInstance(String prefix, Class<?> cls, CommandLine line)
            throws ParseException
    {
        Object instance;
        Object fieldValue;
        String name;

        try
        {
            instance = cls.newInstance();

        } catch (InstantiationException impossible)
        {
            throw new ParseException("Failed to create new instance of " +
                    cls.getName());

        } catch (IllegalAccessException impossible)
        {
            throw new ParseException("Access levels not specified correctly for " +
                     cls.getName());
        }

        // Names must be built exactly as collectArguments built them, or the argumentsByName
        // lookup cannot find the option.
        for (Field field : cls.getDeclaredFields())
        {
            fieldValue = null;
            name = null;

            if (field.isAnnotationPresent(Argument.class))
            {
                name = ArgumentOption.qualifiedName(prefix, field);
                fieldValue = parseArgumentValue(argumentsByName.get(name), line);
            }
            else if (field.getType().isAnnotationPresent(ArgumentSet.class))
            {
                StringBuilder builder = new StringBuilder();

                if (prefix != null)
                {
                    builder.append(prefix);
                    builder.append(".");
                }
                
                builder.append(field.getName());

                name = builder.toString();
                // Nested sets always receive a new instance, even when none of their options were
                // given.
                fieldValue = populateInstance(name, field.getType(), line);
            }

            try
            {
                // Null means no value, so the field keeps whatever its constructor or initializer
                // set; unannotated fields also take this path.
                if (fieldValue != null)
                {
                    // Needed so private fields can be assigned.
                    field.setAccessible(true);
                    field.set(instance, fieldValue);
                }
            }
            catch (IllegalArgumentException e)
            {
                // Reached, for instance, when a custom parser returns an object the field's type
                // cannot hold.
                throw new ParseException("Unable to set value for " + name + ". " +
                        e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                throw new ParseException("Unable to set value for " + name + ". " +
                        e.getMessage());
            }
        }

        return instance;
    }

    /**
     * Returns the converted value for one option, or null when the option takes an argument that
     * was neither given nor defaulted.
     */
    private Object parseArgumentValue(ArgumentOption option, CommandLine line) throws ParseException
    {
        Object value;
        String longName;
        String optValue;

        if (option.getAnnotation().hasArg())
        {
            String defaultValue = option.getAnnotation().defaultValue();
            longName = option.getLongName();
            // When the option is absent the annotation default is used; with no default the
            // value is null and the field keeps its initial value.
            optValue = line.getOptionValue(longName, defaultValue.isEmpty() ? null : defaultValue);
        }
        else
        {
            longName = option.getLongName();
            // Flags always yield "true" or "false", so a flag field is always assigned, and an
            // absent flag overwrites its initializer with false; a boolean field reads this text
            // through BooleanParser.
            optValue = String.valueOf(line.hasOption(longName));
        }
        
        if (optValue == null)
        {
            return null;
        }

        // A parser registered for the exact type is tried before the enum handling, so an enum
        // type can be given its own parser.
        Type type = option.getField().getGenericType();
        TypeParser parser = typeParsers.get(type);

        if (parser != null)
        {
            value = parser.parse(optValue);
        }
        else
        {
            Class cls = option.getField().getType();
            // Enum fields without a registered parser match the value case-sensitively against
            // each constant's name or ordinal. With enum {LOW, HIGH}, "HIGH" and "1" both give
            // HIGH, while "high" or "2" fail.
            if (Enum.class.isAssignableFrom(cls))
            {
                value = null;

                // allow textual value or ordinal integer number (0-based index)
                for (Object cst : cls.getEnumConstants())
                {
                    Enum e = (Enum)cst;
                    if (optValue.equals(e.name()) ||
                        optValue.equals(String.valueOf(e.ordinal())))
                    {
                        value = cst;
                        break;
                    }
                }

                if (value == null)
                {
                    // The message lists every constant as "ordinal = name" so the user can pick
                    // either form.
                    StringBuilder builder = new StringBuilder();
                    builder.append("Invalid --").append(option.getLongName());
                    builder.append(" value: ").append(optValue);
                    builder.append(". Possible values:\n");
                    
                    for (Object cst : cls.getEnumConstants())
                    {
                        Enum e = (Enum)cst;
                        builder.append('\t').append(e.ordinal()).append(" = ");
                        builder.append(e.name()).append("\n");
                    }

                    throw new ParseException(builder.toString());
                }

            }
            else
            {
                throw new ParseException("No parser found for type: " + type);
            }
        }

        return value;
    }

    /**
     * Pairs a field and its annotation with the commons-cli Option built from them; the Option's
     * names are what parsing, lookup and duplicate checks rely on.
     */
    private static final class ArgumentOption
    {
        private Argument annotation;
        private Field field;
        private boolean printDefault;
        private Option option;

        public ArgumentOption(String prefix, Argument annotation, Field field, boolean printDefaults)
        {
            String longName;
            String shortName;

            this.annotation = annotation;
            this.field = field;
            printDefault = printDefaults;

            // The default long name is the dotted field path, e.g. "server.port".
            if (annotation.longName().isEmpty())
            {
                longName = qualifiedName(prefix, field);
            }
            else
            {
                longName = annotation.longName();
            }
            
            shortName = annotation.shortName();

            // OptionBuilder keeps these settings in static state until create() consumes and
            // resets them, so this sequence must not interleave with other OptionBuilder use,
            // including from another thread.
            OptionBuilder.withLongOpt(longName);
            OptionBuilder.hasArg(annotation.hasArg());
            if (annotation.hasArg())
            {
                // The field name becomes the value placeholder in help, e.g. "--port <port>".
                OptionBuilder.withArgName(field.getName());
            }
            OptionBuilder.isRequired(annotation.required());
            // With printing enabled, a default of "8080" turns the description "Port" into "Port,
            // default: 8080".
            if (printDefault && !annotation.defaultValue().isEmpty())
            {
                OptionBuilder.withDescription(annotation.description() + ", default: " +
                        annotation.defaultValue());
            }
            else
            {
                OptionBuilder.withDescription(annotation.description());
            }

            // Without a short name the option is created from the long name alone.
            if (shortName == null || shortName.isEmpty())
            {
                option = OptionBuilder.create();
            }
            else
            {
                option = OptionBuilder.create(shortName);
            }
        }

        public final String getLongName()
        {
            return option.getLongOpt();
        }

        /**
         * Returns the short name, or the long name when none exists; the duplicate check registers
         * this text without a "--" prefix, so it shares one namespace with other options' fallback
         * long names.
         */
        public final String getOptName()
        {
            String optName = option.getOpt();
            if (optName == null)
            {
                optName = option.getLongOpt();
            }
            return optName;
        }

        public final Argument getAnnotation()
        {
            return annotation;
        }

        public final Option getOption()
        {
            return option;
        }

        public final Field getField()
        {
            return field;
        }

        /**
         * Used by both walks so the map keys and the default long names agree.
         */
        public static String qualifiedName(String prefix, Field field)
        {
            if (prefix == null)
            {
                return field.getName();
            }
            else
            {
                return prefix + '.' + field.getName();
            }
        }
    }

    /**
     * PosixParser that, when told to ignore unrecognized options, skips option tokens missing from
     * the set instead of failing.
     */
    private static final class LenientPosixParser extends PosixParser
    {
        private boolean ignoreUnrecognized;

        public LenientPosixParser(boolean ignoreUnrecognizedOption)
        {
            ignoreUnrecognized = ignoreUnrecognizedOption;
        }
        
        @Override
        @SuppressWarnings("unchecked")
        protected final void processOption(String arg, ListIterator iter) throws ParseException
        {
            // Known options, or any option when not ignoring, go to the standard handling, which
            // throws for an unrecognized option. Otherwise the token is dropped, and a value
            // following it is not consumed here.
            if (getOptions().hasOption(arg) || !ignoreUnrecognized)
            {
                super.processOption(arg, iter);
            }
        }
    }
}
