package jp.fensaria.diffuser.util;

import java.nio.ByteBuffer;

/**
 * Number to byte array conversion, big-endian (most significant byte first)
 */
public class ByteConverter
{
    //int -> 4 bytes
    public static byte[] fromInt( int value )
    {
        return ByteBuffer.allocate( 4 ).putInt( value ).array();
    }

    //long -> 8 bytes
    public static byte[] fromLong( long value )
    {
        return ByteBuffer.allocate( 8 ).putLong( value ).array();
    }
}
