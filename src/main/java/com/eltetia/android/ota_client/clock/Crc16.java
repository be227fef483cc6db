/*
 * Computes a 16-bit CRC with polynomial 0x8005 and initial value 0, walking each byte's bits from
 * most significant down.
 */
package com.eltetia.android.ota_client.clock;

public class Crc16 {
    public static byte[] crc16( byte[] bytes_data )
    {
        int crc16_polynomial = 0x8005;
        int crc16 = 0x0000;
        for( int b = 0; b < bytes_data.length; b++ )
       	    for( int i = 0x80; i != 0; i >>= 1 )
            {
                int i_bit = ( crc16 & 0x8000 );
                crc16 <<= 1;
                if( i_bit != 0 )	crc16 ^= crc16_polynomial;
                if( ( bytes_data[b] & i )  != 0 ) crc16 ^= crc16_polynomial;
            }
        // Only the low 16 bits are returned, low byte first.
        return new byte[] {(byte)( crc16 & 0xFF ), (byte) (( crc16 & 0xFF00 ) >>> 8 ) };
    }
}
