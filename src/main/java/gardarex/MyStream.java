package gardarex;

import java.io.IOException;
import java.io.InputStream;

/**
 * An Input Stream which also keeps a total byte count to calculate percentage
 * download for progress monitor.
 *
 */
class MyStream extends InputStream{

  /**
   * This counts bytes pulled from the connection, which drives the download percentage.
   */
  private long totalBytes;
  private InputStream is;

  public MyStream(InputStream is){
    this.is = is;
    totalBytes = 0;
  }

  public long getTotalBytes(){
    return totalBytes;
  }

  /**
   * Reads input stream and increments total byte count
   */
  @Override
  public int read() throws IOException {
    // InputStream's bulk reads call read() once per byte, so every byte passes through this count.
    totalBytes++;
    return is.read();
  }

}
