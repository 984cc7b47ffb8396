package com.jalmenia.common.logging;

import com.jalmenia.common.io.ProxyInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that logs it's contents 
 *
 */
public class LogInputStream extends ProxyInputStream
	{
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * The previous byte lets "\r\n" count as one line end: the '\n' that follows a '\r' logs
	 * nothing.
	 */
	private int lastByte;
	
	public LogInputStream(InputStream is)
		{
		super(is);
		}

	@Override
	public int read() throws IOException
		{
		int value;
		boolean newLine = false;
		switch ((value = super.read()))
			{
			case '\r':
				newLine = true;
				break;
			case '\n':
				if (this.lastByte != '\r')
					{
					newLine = true;
					}
				break;
			case -1:
				// End of stream logs a last line that has no line end.
				newLine = this.buffer.length() > 0;
				break;
			default:
				// Each byte is appended as one char, so a multi-byte character shows up as several
				// separate chars.
				this.buffer.append((char) value);
			}
		if (newLine)
			{
			Logger.debug(this.buffer.toString());
			this.buffer.setLength(0);
			}
		this.lastByte = value;
		return value;
		}
	}
