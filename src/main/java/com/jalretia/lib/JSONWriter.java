/*
 * Writes a map as one JSON line to a file on a new thread, either adding to what the file holds
 * (append) or replacing it (rewrite). write starts an ASyncWriter, which builds a Container from
 * the map and writes its JSON plus a newline into a sibling '.tmp' file. It then copies that file
 * over the target and deletes it. The promise succeeds with the number of JSON bytes written, or
 * fails with a JSONWriterError sorted the same way as JSONReader's error. The one-record-per-line
 * output matches the line format that JSONReader parses.
 */
package com.jalretia.lib;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class JSONWriter
{
  /**
   * Wraps the single key and value in a one-entry map, so the file gets one JSON object holding
   * that key.
   */
  public <T> Future<WriteInfo, JSONWriterError> append( @NotNull File file, String key,
                                                        @NotNull T data )//插入单个键值
  {
    Map<String, T> updateMap = new HashMap<String, T>();//创建map

    updateMap.put( key, data );//写入数据
    return this.append( file, updateMap );
  }

  public <T> Future<WriteInfo, JSONWriterError> append( @NotNull File file, @NotNull Map<String, T>
                                                          data )//插入，返回异步值
  {
    return this.write( file, data, false );//写入数据到文件中
  }

  private <T> Future<WriteInfo, JSONWriterError> write( @NotNull File file, @NotNull Map<String, T>
          data, boolean rewrite )
  {
    Promise<WriteInfo, JSONWriterError> future = new Promise<WriteInfo, JSONWriterError>(
            JSONWriterError.class ); //创建凭证
    Thread writer = new Thread( new ASyncWriter<>( future, file, data, rewrite ) );//创建线程写入
    writer.start();//开始写入
    return future;
  }

  public <T> Future<WriteInfo, JSONWriterError> rewrite(File file, Map<String, T> objects)
  {
    return this.write( file, objects, true );//重写数据
  }

  class ASyncWriter<T> implements Runnable
  {
    private static final int                                 BUFFER_SIZE = 4 * 1024;
    private final        Promise<WriteInfo, JSONWriterError> mFuture;
    private final        File                                mFile;
    private final        Map<String, T>                      mData;//数据
    private final        boolean                             mRewrite;//是否重写

    ASyncWriter( Promise<WriteInfo, JSONWriterError> future, File file, Map<String, T> data,
                 boolean rewrite )
    {
      mFuture = future;
      mFile = file;
      mData = data;
      mRewrite = rewrite;
    }

    @Override
    public void run()
    {
      int count = 0;
      OutputStream outputStream = null;
      InputStream inputStream  = null;
      // The temp file sits in the same parent directory, named after the target with '.tmp' added,
      // e.g. data.json.tmp.
      File tmpFile = mFile.getParent().resolveFile( mFile.getName() + ".tmp" );//定义临时文件
      try
      {
        if( ! mFile.getParent().exists().syncAndGet() )//同步获得，没有就创建
          mFile.getParent().createRecursive().syncAndGet();//递归创建

        boolean alreadExists = mFile.exists().syncAndGet();//有文件存在
        // In append mode the temp file starts as a full copy of the target and is opened with the
        // target's size. In rewrite mode, or when no target exists, any existing target is removed
        // and the temp file is written from the start.
        if( alreadExists && ! mRewrite )//存在但系不重写
        {
          this.mFile.copy( tmpFile ).syncAndGet();//直接拷贝mFile到tmpFile
          //写输出流到tmpFile
          outputStream = tmpFile.openOutputStreamWrapper( this.mFile.size().syncAndGet() );
        }
        else
        {
          if( alreadExists )//存在删除
            this.mFile.remove().syncAndGet();//删除文件
          outputStream = tmpFile.openOutputStreamWrapper();//直接写到tmpFile
        }

        // An empty map gives an empty container: nothing is written, nothing is copied back, and
        // the promise still succeeds with a count of 0.
        Container container = ZEUtils.buildContainer( (Map) this.mData );//数据转container
        if( container.isEmpty() )
        {//判断是否为空
          ZELog.core.warn( "JSONWriter: Empty container" );//记录
        }
        else
        {//内容处理
          byte[] buffer = new byte[ASyncWriter.BUFFER_SIZE];
          int    read;
          //写入到byte[]中去处理
          inputStream = new ByteArrayInputStream( container.toJsonString().getBytes() );

          while( ( read = inputStream.read( buffer ) ) > - 1 )//每次读取字节数，直到inputStream结束
          {
            outputStream.write( buffer, 0, read );//读取的结果给outputStream
            // count covers only the JSON bytes and not the newline added next, e.g. {"a":1}
            // reports 7 while 8 bytes are written.
            count += read;
          }
          //尾部添加开始换行
          outputStream.write( "\n".getBytes() );
          // The stream is closed before the copy, so every byte is in the temp file when it
          // replaces the target.
          outputStream.close();
          //将临时文件处理后覆盖原文件
          tmpFile.copy( this.mFile ).syncAndGet();
                //删除临时文件
          tmpFile.remove().syncAndGet();
        }
      }
      catch( IOException e )//IO错误
      {
        // An IOException is wrapped in a VfsError, so callers see it through hasVfsError just like
        // a direct VfsError.
        this.mFuture.setFailure( new JSONWriterError( new VfsError( e ) ) );//设置错误
        return;
      }
      catch( VfsError err )
      {
        this.mFuture.setFailure( new JSONWriterError( err ) );
        return;
      }
      catch( Exception e )
      {
        // Any other exception, such as one from building or serializing the container, is reported
        // as a JSON error.
        this.mFuture.setFailure( //json内容错误
                new JSONWriterError( new JSONException( e ) ) );
        return;
      }
      finally
      {
        IOUtils.closeQuietly( outputStream );
        IOUtils.closeQuietly( inputStream );
      }
      //判断成功
      this.mFuture.setSuccess( new WriteInfoImpl( count ) );
    }
  }

  public class JSONWriterError extends Exception
  {
    private final VfsError      mVfsError;
    private final JSONException mJsonError;
    private final Throwable     mException;

    /**
     * Exactly one field is set, chosen by the cause's type, and getCause returns it; for an
     * IOException that is the VfsError wrapping it.
     */
    public JSONWriterError( Throwable t )
    {
      super( t );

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
      return this.mVfsError != null;
    }

    public boolean hasJsonError()
    {
      return this.mJsonError != null;//json转换错误
    }

    @Override
    public Throwable getCause()
    {
      if( this.hasVfsError() )
        return this.mVfsError;
      else if( this.hasJsonError() )
        return this.mJsonError;
      else
        return this.mException;
    }
  }
}
