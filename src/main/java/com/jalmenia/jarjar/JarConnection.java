package com.jalmenia.jarjar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens a <code>jarjar:PATH</code> URL as the resource PATH of the class path, so that
 * <code>jar:jarjar:lib/x.jar!/</code> reads a jar held inside the running jar.
 */
public class JarConnection extends URLConnection
{
  private InputStream in;

  public JarConnection(URL url)
  {
    super(url);
  }

  @Override
  public void connect() throws IOException
  {
    if (connected)
    {
      return;
    }
    String path = url.getPath();
    // Class loader resource names take no leading slash, so "jarjar:/lib/x.jar" and
    // "jarjar:lib/x.jar" find the same entry.
    while (path.startsWith("/"))
    {
      path = path.substring(1);
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The context class loader may be null, so this class's loader is used instead.
    if (loader == null)
    {
      loader = JarConnection.class.getClassLoader();
    }
    in = loader.getResourceAsStream(path);
    if (in == null)
    {
      throw new FileNotFoundException(url.toString());
    }
    // This is set only once a stream was found, so a failed connect can be tried again.
    connected = true;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    connect();
    return in;
  }
}
