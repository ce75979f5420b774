/*
 * Marks a VfsError as a remote service failure, wrapping any non-IOException cause in an
 * IOException first.
 */
package com.jalretia.lib.vfs.s3;

import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;

public class S3Error extends VfsError
{
   public S3Error( final IOException ex )
   {
      super( ex );
   }

   public S3Error( final Throwable error )
   {
      this( new IOException( error ) );
   }

   @Override
   public boolean isRemoteServiceError()
   {
      return true;
   }
}
