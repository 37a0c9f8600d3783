package com.zaldalio.libs;

/**
 * Control Tables Auxiliary Class
 */
final class ControlTables{

    /**
     * Integer codes
     */
    static final int code010100 =    0x010100,
            code010101 =    0x010101,
            code010102 =    0x010102,
            code010103 =    0x010103,
            code020110 =    0x020110,
            code030120 =    0x030120,
            code030121 =    0x030121,
            code030122 =    0x030122,
            code030123 =    0x030123,
            code030124 =    0x030124,
            code030125 =    0x030125,
            code040131 =    0x040131,
            code050140 =    0x050140,
            code050142 =    0x050142,
            code060150 =    0x060150,
            code080201 =    0x080201,
            code080202 =    0x080202,
            code080203 =    0x080203,
            code080204 =    0x080204,
            code080205 =    0x080205,
            code080206 =    0x080206,
            code080207 =    0x080207,
            code080208 =    0x080208,
            code080209 =    0x080209,
            code08020A =  0x08020A,
            code08020B =  0x08020B,
            code08020C =  0x08020C,
            code090300 =  0x090300,
            code090301 =  0x090301,
            code090302 =  0x090302,
            code090303 =  0x090303,
            code090304 =  0x090304,
            code07A000 =  0x07A000,
            code07A003 =  0x07A003,
            code07A005 =  0x07A005,
            code07A007 =  0x07A007,
            code7FFF0001 =  0x7FFF0001,
            code7FFF0002 =  0x7FFF0002,
            code7FFF0003 =  0x7FFF0003,
            code7FFF0004 =  0x7FFF0004,
            code7FFF0007 =  0x7FFF0007,
            code7FFE0001 =  0x7FFE0001,
            code7FFE0002 =  0x7FFE0002,
            code7FFE0003 =  0x7FFE0003;


    /**
     * Encoded control codes
     */
    static final long controlCode0001 =     encodeControlCode(0x0001),
            controlCode0002 =     encodeControlCode(0x0002),
            controlCode0003 =     encodeControlCode(0x0003),
            controlCode0004 =     encodeControlCode(0x0004),
            controlCode0005 =     encodeControlCode(0x0005),
            controlCode0006 =     encodeControlCode(0x0006),
            controlCode0007 =     encodeControlCode(0x0007),
            controlCode000A =     encodeControlCode(0x000A),
            controlCode000B =     encodeControlCode(0x000B),
            controlCode000C =     encodeControlCode(0x000C),
            controlCode000E =     encodeControlCode(0x000E),
            controlCode000F =     encodeControlCode(0x000F),
            controlCode0010 =     encodeControlCode(0x0010);



    /**
     * Returns the first 8 bits (LSB/LowByte) for value.
     *
     * @param value Integer value.
     * @return First 8 bits (LSB/LowByte) for value (Integer).
     */
    static int lowByte(int value) {
        // Keeps only bits 0 to 7, giving 0 to 255. For example, 0x1234 gives 0x34 and -1 gives
        // 0xFF.
        return (value & 0xFF);
    }



    /**
     * Returns the value shifted right by 8 bits (the high byte of a 16-bit value).
     *
     * @param value Value.
     * @return Value shifted right by 8 bits (Integer).
     */
    static int highByte(int value) {
        // Arithmetic shift with no mask. 0x1234 gives 0x12, but 0x123456 gives 0x1234 and -1 stays
        // -1. Callers must pass 16-bit values to get a single byte.
        return (value >> 8);
    }

    /**
     * Encodes the Control Code.
     *
     * @param value Control code value
     * @return Encoded Control Code
     */
    static final long encodeControlCode(int value) {
        //Return the encoded control code value
        return ((value << 2) | (0x31) << 16 | (0));

    }



    /**
     * Further encoded control codes
     *
     */
    static final class ControlCodes {


        /**
         * (2073 << 2) is 8292, or 0x2064. ORed with 0x31 << 16 this gives 0x312064, which is
         * 3219556. Values above 0x3FFF would shift into the 0x31 bits.
         */
        static final long controlCode2073 = encodeControlCode(2073);


        /**
         * (3500 << 2) is 14000, or 0x36B0. ORed with 0x310000 this gives 0x3136B0, which is
         * 3225264. The value is computed as an int and then widened to long.
         */
        static final long controlCode3500 = encodeControlCode(3500);

    }


    /**
     * Di (baud rate adjustment) factors by ATR index, as {D, divisor}
     */
    static long[][] diTable = {{0, 0},
            {1, 1},
            {2, 1},
            {4, 1},
            {8, 1},
            {16, 1},
            {32, 1},
            {64, 1},
            {12, 1},
            {20, 1},
            {20, 1},
            {20, 1},
            {20, 1},
            {20, 1},
            {20, 1}};



    /**
     * Fi (clock rate conversion) factors by ATR index, as {Fi, highest clock in Hz}
     */
    static long[][] fiTable = {{372, 4000000},
            {372, 5000000},
            {558, 6000000},
            {744, 8000000},
            {1116, 12000000},
            {1488, 16000000},
            {1860, 20000000},
            {372, 4000000},
            {372, 4000000},
            {512, 5000000},
            {768, 7500000},
            {1024, 10000000},
            {1536, 15000000},
            {2048, 20000000},
            {372, 4000000},
            {372, 4000000}};



}
