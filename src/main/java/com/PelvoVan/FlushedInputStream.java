package com.PelvoVan;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream for BitmapFactory.decodeStream over the network. The decoder skips over parts of the
 * image, and a network stream's skip() may skip fewer bytes than asked, or none while the data
 * has not arrived yet, which makes the decoder fail. Here skip() skips all the bytes asked for,
 * reading them when it must, and stops short only at the end of the stream.
 */
class FlushedInputStream extends FilterInputStream
{
	FlushedInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public long skip(long n) throws IOException
	{
		long totalSkipped = 0;
		while (totalSkipped < n)
		{
			long skipped = in.skip(n - totalSkipped);
			if (skipped == 0)
			{
				// Nothing was skipped: read one byte, which also tells whether the stream has ended
				if (read() < 0)
					break;
				skipped = 1;
			}
			totalSkipped += skipped;
		}
		return totalSkipped;
	}
}
