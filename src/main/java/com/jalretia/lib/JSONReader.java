/*
 * Reads a newline-separated JSON file into a list of Container objects on a new thread and returns
 * a Promise at once. read starts an ASyncReader, which checks that the file exists and streams it
 * in 4 KB chunks. parseContainer cuts the chunks into lines, and each line becomes one Container
 * through JsonUtils and ZEUtils. Failures reach the caller through the promise as a
 * JSONReaderError, which sorts the cause as a VFS, JSON or other error.
 */
package com.jalretia.lib;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.InputStreamFileReaderWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.JsonUtils;

import org.apache.commons.io.IOUtils;

/**
 * Manage request to read to a file the informations it contains
 */
public class JSONReader
{
  /**
   *
   * @param file file from which read the informations
   */
  public Future<ContainerList<Container>,JSONReaderError> read( File file )
  {
    Promise<ContainerList<Container>, JSONReaderError> future = new Promise<>( JSONReaderError.class );//凭证
    Thread reader = new Thread( new ASyncReader( future, file ) );//创建一个线程，执行run()方法
    reader.start();
    return future;
  }

  class ASyncReader implements Runnable
  {
    private static final int                                       BUFFER_SIZE = 4 * 1024;
    private final        Promise<ContainerList<Container>, JSONReaderError> mFuture;//同步
    private final        File                                      mFile;

    public ASyncReader(Promise<ContainerList<Container>, JSONReaderError> future, File file)
    {
      mFuture = future;
      mFile = file;
    }

    @Override
    public void run()
    {
      try
      {
        // A missing file, or a VfsError while checking for it, succeeds with an empty list rather
        // than failing.
        if( ! mFile.exists().syncAndGet() )
        {
          mFuture.setSuccess( new ContainerListContainer() );
          return;
        }
      }
      catch ( VfsError ignore )
      {
        mFuture.setSuccess( new ContainerListContainer() );
        return;
      }
      byte[] buffer = new byte[BUFFER_SIZE];//4k空间
      int read;
      ContainerList<Container> data = new ContainerListContainer();
      StringBuilder sb = new StringBuilder(BUFFER_SIZE);
      InputStreamFileReaderWrapper inputStream = null;
      try
      {
        inputStream = mFile.openInputStreamWrapper();
        while( ( read = inputStream.read( buffer ) ) > - 1 )
        {//逐块读取，调用parseContainer按行解析
          parseContainer( buffer, data, read, sb );
        }

        // A last line without a trailing newline is parsed here, and unlike lines handled inside
        // the loop, a parse error here fails the whole read. E.g. the chunks '{"a":1}\n{"b"' and
        // ':2}' give one container at the newline and the second one here.
        if( sb.length() > 0 )
        {
          Container container = ZEUtils.buildContainer( JsonUtils.readJSONObject(
                  sb.toString().getBytes( "ISO-8859-1" ) ) );
          data.add( container );
        }
      }
      catch( Exception e )
      {
        mFuture.setFailure( new JSONReaderError( e ) );
        return;
      }
      finally
      {
        IOUtils.closeQuietly( inputStream );
      }
      mFuture.setSuccess( data );
    }

    private void parseContainer( byte[] buffer, ContainerList<Container> data, int read, StringBuilder sb )//buffer:4k空间，read读到buffer大小，
    //sb:尾部传进来的StringBuilder
    {
      // sb carries a partial line from one call to the next, so the same builder must be passed
      // for every chunk of one file.
      for( int i = 0; i < read; i++ )
      {
        if( buffer[i] == '\n' )
        {
          try
          {
            Container container = ZEUtils.buildContainer(
                    JsonUtils.readJSONObject( sb.toString().getBytes( "ISO-8859-1" ) ) );
            //将sb中以\n之前转为bytes.最后在以jsonObject,最后在转成container
            data.add( container );

            sb.setLength( 0 );//将sb清空，从0重新开始处理
            continue;
          }
          catch( Exception e )
          {
            // After a parse failure the line is dropped and parsing resumes with the next line.
            ZELog.core.warn(
                    "Unable to parse json file: " + mFile.getPath().toString() );//异常处理
            sb.setLength( 0 );
            continue;
          }
        }
        // Each byte maps to one char by its unsigned value, and getBytes("ISO-8859-1") maps it
        // back to the same byte. A multi-byte character split across two 4 KB chunks therefore
        // still reaches the JSON parser intact.
        sb.append( (char) ( buffer[i] & 0xFF ) );//读取内容写入
      }
    }
  }


  public class JSONReaderError extends Exception//异常分类
  {
    private final VfsError      mVfsError;
    private final JSONException mJsonError;
    private final Throwable     mException;

    public JSONReaderError( Throwable t )
    {
      super( t );

      // Exactly one of the three fields is set, chosen by the cause's type, and getCause and the
      // has methods read it back.
      if( t instanceof VfsError )
      {
        mVfsError = (VfsError) t;
        mJsonError = null;
        mException = null;
      }
      else if( t instanceof JSONException )
      {
        mVfsError = null;
        mJsonError = (JSONException) t;
        mException = null;
      }
      else
      {
        mVfsError = null;
        mJsonError = null;
        mException = t;
      }
    }

    public boolean hasVfsError()//文件系统错误
    {
      return mVfsError != null;
    }

    public boolean hasJsonError()//JSON错误
    {
      return mJsonError != null;
    }

    @Override
    public Throwable getCause()
    {
      if( hasVfsError() )
        return mVfsError;
      else if( hasJsonError() )
        return mJsonError;
      else
        return mException;
    }
  }
}
