/*
 * Formats each java.util.logging record as a timestamp, a colon and the message on one line,
 * followed by any attached throwable's stack trace. One Date and one SimpleDateFormat per instance
 * are reused by every call, so format must stay synchronized.
 */
package com.jalmenia.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleLogFormatter extends Formatter
{

   /**
    * Milliseconds follow the seconds after a colon rather than a dot.
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
   private static final String lineSeparator = System.getProperty("line.separator");

   private Date date;

   public SimpleLogFormatter()
   {
      date = new Date();
   }

   @Override
   public synchronized String format(LogRecord logRecord)
   {
      StringBuilder builder = new StringBuilder();

      // This instance's Date and SimpleDateFormat are both mutable and not thread-safe, so
      // their reuse relies on format being synchronized.
      date.setTime(logRecord.getMillis());

      builder.append(dateFormat.format(date));
      builder.append(": ");
      // formatMessage localizes the message and fills in the record's parameters.
      builder.append(formatMessage(logRecord));

      // Ends the line with the OS-specific separator.
      builder.append(lineSeparator);

      // The trace starts after the separator, so it begins on its own line.
      if (logRecord.getThrown() != null)
      {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);
         logRecord.getThrown().printStackTrace(printWriter);
         // Closing flushes the PrintWriter into the StringWriter before its text is read.
         printWriter.close();
         builder.append(stringWriter.toString());
      }

      return builder.toString();
   }
}
