/*
 * Returns a JarURLStreamHandler only for the "jarjar" protocol; null for any other lets the JVM
 * use its default handler.
 */
package com.jalmenia.jarjar;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class JarURLStreamHandlerFactory implements URLStreamHandlerFactory
{

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if ("jarjar".equals(protocol))
    {
      return new JarURLStreamHandler();
    }

    return null;
  }
}
