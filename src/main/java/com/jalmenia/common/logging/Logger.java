/*
 * Provides a static logging facade and level-filtered logger instances that write either to
 * System.out or to java.util.logging. The static error/warning/info/debug/verbose calls go through
 * a default logger, which is created lazily as a System.out logger unless one is set.
 * getLogger(name) creates and caches JDK-backed loggers by name. Every instance turns its message
 * parts into one string in getMessage, adding a tag that is remembered per thread.
 * updateConfiguration points JDK logging at a logging.properties file and copies one from the
 * classpath when none is found on disk.
 */
package com.jalmenia.common.logging;

import com.jalmenia.common.codec.Hex;
import com.jalmenia.common.io.IoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * This is a helper class to help us to be able to use either console or JDK
 * logging
 * 
 */
public abstract class Logger
    {
    public final static int LEVEL_E = 0;

    public final static int LEVEL_W = 1;

    public final static int LEVEL_I = 2;

    public final static int LEVEL_D = 3;

    public final static int LEVEL_V = 4;

    private static HashMap<String, Logger> loggers = new HashMap<String, Logger>();

    /**
     * Holds the last non-null tag passed on this thread. Threads created afterwards start with
     * their parent's value.
     */
    private static InheritableThreadLocal<String> tagHolder = new InheritableThreadLocal<String>();

    private static String defaultTag = "";

    private static Logger defaultLogger;

    protected int logLevel = Integer.getInteger("loglevel", LEVEL_I);

    /**
     * Synchronized so that concurrent first calls share a single lazily created System.out logger.
     */
    public static synchronized Logger getLogger()
	{
	if (defaultLogger == null)
	    defaultLogger = new SystemOutLogger();
	return defaultLogger;
	}

    /**
     * Returns the same instance for a name until it is unregistered. Names set through
     * registerLogger are returned as registered, instead of a new JDK wrapper.
     */
    public static synchronized Logger getLogger(String name)
	{
	Logger logger = loggers.get(name);
	if (logger == null)
	    {
	    logger = new JavaUtilLogger(name);
	    loggers.put(name, logger);
	    }
	return logger;
	}

    /**
     * The file is searched for in path, or in the working directory when path is null. Failing
     * that, the resource is looked up relative to clazz and copied to that location, or to a temp
     * file deleted on exit when path is null. A copy failure is logged and leaves filePath null,
     * so no reload happens.
     */
    public static synchronized void updateConfiguration(Class<?> clazz, File path)
	{
	// Already setup. Keep what is there
	if (System.getProperty("java.util.logging.config.file") != null)
	    return;

	// Try loading the config file
	File file = path == null ? new File("logging.properties") : new File(path, "logging.properties");
	String filePath = null;
	if (file.exists())
	    {
	    filePath = file.getAbsolutePath();
	    }
	else
	    {
	    // Not found. Try loading from classpath
	    InputStream stream = null;
	    FileOutputStream out = null;
	    try
		{
		stream = clazz.getResourceAsStream("logging.properties");
		// Not on the class path either: nothing to copy or load
		if (stream == null)
		    return;
		// Copy to the file system
		if (path == null)
		    {
		    file = File.createTempFile(clazz.getPackage().getName(), ".properties");
		    file.deleteOnExit();
		    }
		out = new FileOutputStream(file);
		IoHelper.transferData(stream, out);
		// Closing here lets a failed flush surface as an IOException. Nulling the field stops the
		// finally block from closing the stream again.
		out.close();
		out = null;
		filePath = file.getAbsolutePath();
		}
	    catch (IOException ex)
		{
		error(ex);
		}
	    finally
		{
		IoHelper.closeQuietly(out);
		IoHelper.closeQuietly(stream);
		}
	    }
	// Reload the config file
	if (filePath != null)
	    {
	    try
		{
		// readConfiguration() reads the file named by this property, so the property must be set
		// first.
		System.setProperty("java.util.logging.config.file", filePath);
		LogManager manager = LogManager.getLogManager();
		manager.readConfiguration();
		}
	    catch (IOException ex)
		{
		// We can't recover. Silently fail
		return;
		}
	    }
	}

    /**
     * The new logger becomes the default only; it is not added to the name registry.
     */
    public static synchronized void setDefaultLogger(String name)
	{
	defaultLogger = new JavaUtilLogger(name);
	}

    public static synchronized void setDefaultLogger(Logger logger)
	{
	defaultLogger = logger;
	}

    public static synchronized void setDefaultTag(String tag)
	{
	defaultTag = tag;
	}

    /**
     * Registers a logger under the given name.
     * 
     * @param log
     */
    public static synchronized void registerLogger(String name, Logger log)
	{
	loggers.put(name, log);
	}

    public static synchronized Logger unRegisterLogger(String name)
	{
	return loggers.remove(name);
	}

    /**
     * The static methods pass a null tag, so the thread's remembered tag is used, or else the
     * default tag.
     */
    public static void error(Throwable e, Object... message)
	{
	getLogger().e(null, e, message);
	}

    public static void error(Object... message)
	{
	getLogger().e(null, message);
	}

    public static void warning(Throwable e, Object... message)
	{
	getLogger().w(null, e, message);
	}

    public static void warning(Object... message)
	{
	getLogger().w(null, message);
	}

    public static void info(Throwable e, Object... message)
	{
	getLogger().i(null, e, message);
	}

    public static void info(Object... message)
	{
	getLogger().i(null, message);
	}

    public static void debug(Throwable e, Object... message)
	{
	getLogger().d(null, e, message);
	}

    public static void debug(Object... message)
	{
	getLogger().d(null, message);
	}

    public static void verbose(Throwable e, Object... message)
	{
	getLogger().v(null, e, message);
	}

    public static void verbose(Object... message)
	{
	getLogger().v(null, message);
	}

    public void e(String tag, Object... message)
	{
	log(tag, LEVEL_E, null, message);
	}

    public void e(String tag, Throwable e, Object... message)
	{
	log(tag, LEVEL_E, e, message);
	}

    public void w(String tag, Object... message)
	{
	log(tag, LEVEL_W, null, message);
	}

    public void w(String tag, Throwable e, Object... message)
	{
	log(tag, LEVEL_W, e, message);
	}

    public void i(String tag, Object... message)
	{
	log(tag, LEVEL_I, null, message);
	}

    public void i(String tag, Throwable e, Object... message)
	{
	log(tag, LEVEL_I, e, message);
	}

    public void d(String tag, Object... message)
	{
	log(tag, LEVEL_D, null, message);
	}

    public void d(String tag, Throwable e, Object... message)
	{
	log(tag, LEVEL_D, e, message);
	}

    public void v(String tag, Object... message)
	{
	log(tag, LEVEL_V, null, message);
	}

    public void v(String tag, Throwable e, Object... message)
	{
	log(tag, LEVEL_V, e, message);
	}

    public boolean isLoggable(int level)
	{
	// For example, with logLevel 3 (debug), level 4 (verbose) is rejected and level 2 (info) is
	// accepted.
	if (logLevel >= level) return true;
	return false;
	}

    public void setLogLevel(int logLevel)
	{
	this.logLevel = logLevel;
	}

    public void log(String tag, int level, Object... message)
	{
	log(tag, level, null, message);
	}

    public abstract void log(String tag, int level, Throwable e, Object... message);

    /**
     * Flattens nested arrays. Every plain part, null included, gets a leading space, so ("a", new
     * Object[]{"b"}) gives " a b". Byte arrays are appended as hex with no space before them.
     */
    protected String getMessage(Object... message)
	{
	StringBuilder out = new StringBuilder(64);
	for (Object s : message)
	    {
	    if (s instanceof byte[])
		{
		out.append(Hex.toHexString((byte[]) s));
		}
	    else if (s instanceof Object[])
		{
		out.append(getMessage((Object[]) s));
		}
	    else
		{
		out.append(' ').append(s);
		}
	    }
	return out.toString();
	}

    protected String getMessage(Throwable e, Object... message)
	{
	return getMessage(null, e, message);
	}

    /**
     * Builds "tag: " followed by the parts, joined by single spaces. Null parts add nothing but
     * still get their separator, and a nested array brings its own leading space, so ("x", new
     * Object[]{"y"}) gives "x  y". A throwable adds a line break and its full stack trace.
     */
    protected String getMessage(String tag, Throwable e, Object... message)
	{
	final StringWriter writer = new StringWriter();
	final PrintWriter printWriter = new PrintWriter(writer);

	tag = getTag(tag);
	if (tag != null && tag.length() > 0)
	    printWriter.append(tag).append(": ");

	boolean first = true;
	for (Object o : message)
	    {
	    if (first)
		first = false;
	    else
		printWriter.append(' ');

	    if (o instanceof Object[])
		printWriter.append(getMessage((Object[]) o));
	    else if (o != null)
		printWriter.append(o.toString());
	    }

	if (e != null)
	    {
	    printWriter.append(System.getProperty("line.separator"));
	    e.printStackTrace(printWriter);
	    }
	return writer.toString();
	}

    /**
     * A non-null tag is stored as this thread's tag as a side effect, so later null-tag calls on
     * the thread reuse it. An empty result leaves the prefix out.
     */
    protected String getTag(String tag)
	{
	final String threadTag = tagHolder.get();
	if (tag == null)
	    {
	    if (threadTag == null)
		{
		return defaultTag;
		}
	    else
		{
		return threadTag;
		}
	    }
	else
	    {
	    // Set the tag
	    tagHolder.set(tag);
	    return tag;
	    }
	}

    private final static class JavaUtilLogger extends Logger
	{
	private java.util.logging.Logger delegate;

	/**
	 * Maps the delegate's own level onto the integer scale. A null level, meaning it is inherited
	 * from a parent, counts as ALL and so gives verbose. CONFIG (700) sits between FINE and INFO
	 * and maps to info, while SEVERE and OFF map to error.
	 */
	public JavaUtilLogger(String name)
	    {
	    delegate = java.util.logging.Logger.getLogger(name);
	    // Set proper log level
	    Level level = delegate.getLevel();
	    if (level == null)
		level = Level.ALL;
	    int javaLevel = level.intValue();

	    if (javaLevel <= Level.FINER.intValue())
		{
		this.logLevel = LEVEL_V;
		}
	    else if (javaLevel <= Level.FINE.intValue())
		{
		this.logLevel = LEVEL_D;
		}
	    else if (javaLevel <= Level.INFO.intValue())
		{
		this.logLevel = LEVEL_I;
		}
	    else if (javaLevel <= Level.WARNING.intValue())
		{
		this.logLevel = LEVEL_W;
		}
	    else
		{
		this.logLevel = LEVEL_E;
		}
	    }

	@Override
	public final void log(String tag, int level, Throwable e, Object... message)
	    {
	    if (isLoggable(level))
		{
		delegate.log(toJavaLevel(level), getMessage(tag, e, message));
		}
	    }

	@Override
	public final boolean isLoggable(int level)
	    {
	    // A message must pass both this logger's integer threshold and the delegate's own JDK
	    // level check.
	    return super.isLoggable(level) && delegate.isLoggable(toJavaLevel(level));
	    }

	private final static Level toJavaLevel(int logLevel)
	    {
	    Level level;
	    // Any value outside 0 to 4 is logged at INFO.
	    switch (logLevel)
		{
		case LEVEL_E:
		    level = Level.SEVERE;
		    break;
		case LEVEL_W:
		    level = Level.WARNING;
		    break;
		case LEVEL_I:
		    level = Level.INFO;
		    break;
		case LEVEL_D:
		    level = Level.FINE;
		    break;
		case LEVEL_V:
		    level = Level.FINEST;
		    break;
		default:
		    level = Level.INFO;
		}
	    return level;
	    }
	}

    /**
     * Simple {@link System#out} based logger
     *
     */
    private final static class SystemOutLogger extends Logger
	{
	public SystemOutLogger()
	    {
	    }

	@Override
	public final void log(String tag, int level, Throwable e, Object... message)
	    {
	    if (isLoggable(level))
		{
		// Filtering relies only on the base integer threshold, because System.out has no level of
		// its own.
		System.out.println(getMessage(tag, e, message));
		}
	    }
	}

    /**
     * Handles uncaught exceptions and logs them
     */
    public final static class ExceptionHandler implements Thread.UncaughtExceptionHandler
	{
	@Override
	public final void uncaughtException(Thread t, Throwable e)
	    {
	    // Logs at error level through the default logger, with the thread's toString appended
	    // after the text.
	    error(e, "UncaughtException caught in thread:", t);
	    }
	}
    }
