/*
 * Opens each URL routed to this handler as a JarConnection wrapping that URL.
 */
package com.jalmenia.jarjar;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JarURLStreamHandler extends URLStreamHandler
{

  @Override
  protected URLConnection openConnection(URL url)
  {
    return new JarConnection(url);
  }
}
