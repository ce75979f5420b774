/*
 * Turns a Map into text and back by running Java object serialization and Base64-encoding the
 * bytes. deserialize decodes the Base64 and reads the object through a custom ObjectInputStream.
 * It always returns a HashMap, which is empty when the input holds no bytes or a null object. The
 * custom stream lets data load even when the stored class versions differ from the local ones, by
 * swapping in the local class descriptor when serialVersionUID values differ. It also maps the
 * class name com.jalretia.mobile.ItemStatus onto org.openzal.zal.ItemStatus.
 */
package com.jalretia.utils;

import com.jalretia.lib.log.ZELog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.openzal.zal.ItemStatus;

/**
 *         Generic Map objects Serialization helper for OpenZAL entities.
 */
public class MapSerializer<T, K>
{
    /**
     * Transforms a Map in a Base64-encoded String representation
     *
     * @param map Map to serialize
     *
     * @return Serialized Map
     *
     * @throws IOException
     */
    public String serialize(final Map<T, K> map) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream bos = new ObjectOutputStream(baos);
        bos.writeObject(map);
        // Base64 output contains only ASCII characters, so decoding it as UTF-8 gives the same
        // text.
        final String serialString = new String(Base64.encodeBase64(baos.toByteArray()),
                                               "UTF-8");

        return serialString;
    }

    private static class DecompressibleInputStream extends ObjectInputStream
    {
        DecompressibleInputStream(final InputStream in) throws IOException
        {
            super(in);
        }

        @Override
        protected ObjectStreamClass readClassDescriptor()
                throws IOException, ClassNotFoundException
        {
          // Starts from the descriptor read from the stream and returns it unchanged unless a
          // local class with a different serialVersionUID is found.
          ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

          try
          {
            Class localClass = Class.forName( resultClassDescriptor.getName() );
            ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup( localClass );

            if ( localClassDescriptor != null )
            {
              // only if class implements serializable
              final long localSUID = localClassDescriptor.getSerialVersionUID();
              final long streamSUID = resultClassDescriptor.getSerialVersionUID();

              if ( streamSUID != localSUID )
              {
                // check for serialVersionUID mismatch.
                resultClassDescriptor = localClassDescriptor;
                // Replacing the descriptor makes the stream match fields against the local class
                // layout instead of failing with InvalidClassException; the switch is logged at
                // debug level only.
                ZELog.core.debug("Deserializing " + resultClassDescriptor.getName() +
                                              " class with different UID, it may break...");
              }
            }
          }
          catch (ClassNotFoundException e)
          {
            // When the named class cannot be loaded here, as with com.jalretia.mobile.ItemStatus,
            // the stream descriptor is kept and resolveClass decides what it maps to.
            return resultClassDescriptor;
          }

          return resultClassDescriptor;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException
        {
          // Only this exact name is redirected; every other descriptor resolves normally through
          // ObjectInputStream.
          if( desc.getName().equals("com.jalretia.mobile.ItemStatus") )
          {
            return ItemStatus.class;
          }
          else
          {
            return super.resolveClass(desc);
          }
        }
    }

    /**
     * Transforms a String in Map representation
     *
     * @param data Serialized Map data
     *
     * @return Map
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public HashMap<T, K> deserialize(final String data) throws IOException, ClassNotFoundException
    {
        byte[] rawData = Base64.decodeBase64(data);
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        HashMap<T, K> map = null;
        // With no decoded bytes, no stream is opened, because ObjectInputStream reads a header in
        // its constructor and would throw on empty input.
        if(rawData.length > 0)
        {
          final ObjectInputStream ois = new DecompressibleInputStream(bais);
          // Unchecked cast: a stored object that is not a HashMap raises ClassCastException here,
          // and the generic key and value types are not checked at all.
          map = (HashMap<T, K>) ois.readObject();
        }
        if( map == null )
          map = new HashMap<T, K>();

        return map;
    }
}
